package com.brareno.core.internal.model;

import android.graphics.Bitmap;

/**
 * Both callbacks do nothing, so a subclass overrides only the ones it needs.
 */
public class ImageCallbackAdapter {
    public void onLoad(Bitmap bitmap) {
    }

    public void onError(Throwable cause) {
    }
}
