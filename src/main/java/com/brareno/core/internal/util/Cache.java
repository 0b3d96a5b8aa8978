package com.brareno.core.internal.util;

import com.brareno.core.internal.PPCore;

import java.io.File;

public class Cache {
    private Cache() {}

    /**
     * The SDK's temp folder under the app's cache dir.
     */
    public static File getTmpDir() {
        File dir = new File(PPCore.getInstance().getCtx().getCacheDir(), "pp_tmp");
        dir.mkdirs();
        return dir;
    }
}
