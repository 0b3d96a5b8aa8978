/*
 * Stores the first activity passed to init and hands it to native code once; later init calls are
 * ignored, and getActivity returns null until init has run.
 */
package com.linecorp.lgcorelite.interop;

import android.app.Activity;
import android.content.Context;

public class LGCoreLiteHelper {
    private static boolean sInited = false;
    private static Activity sActivity = null;
    public static void init(Activity activity) {
        if (!LGCoreLiteHelper.sInited) {
            LGCoreLiteHelper.sInited = true;
            LGCoreLiteHelper.sActivity = activity;
            LGCoreLiteHelper.nativeSetContext(activity);
        }
    }
    public static Activity getActivity() {
        return LGCoreLiteHelper.sActivity;
    }
    private static native void nativeSetContext(Context context);
}
