package com.linecorp.game.commons.android;

import android.content.Context;

/** JNI binding to the game's native key library; the keys are made in native code only. */
class Lspg {
    static native byte[] gk(Context context, int seed);

    static native byte[] g16bk(String seed);
}
