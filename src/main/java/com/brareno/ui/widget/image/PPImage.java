package com.brareno.ui.widget.image;

import android.graphics.drawable.BitmapDrawable;

public interface PPImage {
    /** The icon as it is now; the callback hears when the loaded one is there. */
    BitmapDrawable getIcon(PPImageCallback callback);
}
