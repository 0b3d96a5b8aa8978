package com.brareno.ui.widget.image;

/**
 * Also hears when loading the image at the url timed out.
 */
public abstract class PPImageCallbackTimeOut implements PPImageCallback {
    protected abstract void onTimeOut(String url);
}
