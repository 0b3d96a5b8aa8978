/*
 * Base class of the SDK's activities. Each one takes UIHelper's orientation on creation, and a
 * subclass may replace it afterwards.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.brareno.ui.internal.UIHelper;

/**
 * The SDK's screens, in the configured orientation.
 */
public class PPBaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(UIHelper.getScreenOrientation());
    }
}
