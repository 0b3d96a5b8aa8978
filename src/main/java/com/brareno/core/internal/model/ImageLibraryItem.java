package com.brareno.core.internal.model;

import android.graphics.Bitmap;

/**
 * Immutable triple of a bitmap, a path and an integer type; the constructor stores them unchecked,
 * so bitmap or path may be null.
 */
public class ImageLibraryItem {
    public final Bitmap bitmap;
    public final String path;
    public final int type;

    public ImageLibraryItem(Bitmap bitmap, String path, int type) {
        this.bitmap = bitmap;
        this.path = path;
        this.type = type;
    }
}
