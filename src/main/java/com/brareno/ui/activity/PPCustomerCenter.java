/*
 * Opens the customer center page in the in-link web view, then swaps in the orientation configured
 * for the customer-center board.
 */
package com.brareno.ui.activity;

import android.os.Bundle;

import com.brareno.core.internal.PPCore;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

/**
 * The service's customer center page, in the customer-center orientation.
 */
public class PPCustomerCenter extends PPInLinkWebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The url extra goes in before super.onCreate runs. Without a valid instance nothing is
        // added, and the parent starts with whatever the intent already held.
        if (Utility.checkValidInstance(false)) {
            getIntent().putExtra("url", PPCore.getInstance().getApiUrl("/web/customer_center"));
        }
        super.onCreate(savedInstanceState);
        if (Utility.checkValidInstance(false)) {
            // Runs after super.onCreate, so it replaces any orientation set during the parent's
            // creation.
            setRequestedOrientation(UIHelper.toActivityOrientation(PPCore.getInstance().getConfig().optionalConfig.csboardOrientation));
        }
    }
}
