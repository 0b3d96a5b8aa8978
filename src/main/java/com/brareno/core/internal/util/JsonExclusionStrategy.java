/*
 * Gson exclusion rule that skips Bitmap and every subclass of it by type.
 */
package com.brareno.core.internal.util;

import android.graphics.Bitmap;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Keeps bitmaps out of JSON.
 */
public class JsonExclusionStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // No field is skipped for itself; only a Bitmap type excludes it.
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return Bitmap.class.isAssignableFrom(clazz);
    }
}
