/*
 * Gives LGCoreLite the activity, taken from LGCoreLiteHelper, on whose UI thread the friend-list
 * results are delivered.
 */
package com.linecorp.lgcorelite.util;

import android.app.Activity;

import com.linecorp.lgcorelite.interop.LGCoreLiteHelper;

public class LGResourceUtil {
    private LGResourceUtil() {}

    /**
     * The activity given to LGCoreLiteHelper.init.
     */
    public static Activity getActivity() {
        return LGCoreLiteHelper.getActivity();
    }
}
