/*
 * Single-method contract that receives an image's drawable once it has finished loading.
 */
package com.brareno.ui.widget.image;

import android.graphics.drawable.BitmapDrawable;

public interface PPImageCallback {
    void onImageLoaded(BitmapDrawable bitmap);
}
