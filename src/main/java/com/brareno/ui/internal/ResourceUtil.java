package com.brareno.ui.internal;

import android.content.Context;
import android.content.res.Resources;

/**
 * The SDK's resources, for code that runs before PPImpl is initialized (a push message).
 */
public class ResourceUtil {
    private static Resources resources = null;

    private ResourceUtil() {}

    public static void init(Context ctx) {
        resources = ctx.getResources();
    }

    public static Resources getResource() {
        return resources;
    }
}
