/*
 * Immutable holder for one toast: an image resource id, an image URL, the message text and a
 * welcome flag.
 */
package com.brareno.ui.internal;

public class ExtendedToastInfo {
    public final int imgRes;
    public final String msg;
    public final String imgUrl;
    public final boolean isWelcome;

    public ExtendedToastInfo(int imgRes, String msg, String imgUrl, boolean isWelcome) {
        this.imgRes = imgRes;
        this.msg = msg;
        this.imgUrl = imgUrl;
        this.isWelcome = isWelcome;
    }
}
