/*
 * Opens the service's terms page in the in-link web view. The url extra is added before the
 * parent's creation, and only when Utility reports a valid instance.
 */
package com.brareno.ui.activity;

import android.os.Bundle;

import com.brareno.core.internal.PPCore;
import com.brareno.ui.internal.Utility;

/**
 * The service's terms and policies page.
 */
public class PPTermsAndPolicy extends PPInLinkWebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Utility.checkValidInstance(false)) {
            getIntent().putExtra("url", PPCore.getInstance().getApiUrl("/web/terms"));
        }
        super.onCreate(savedInstanceState);
    }
}
