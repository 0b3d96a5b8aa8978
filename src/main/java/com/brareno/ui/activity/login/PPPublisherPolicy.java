/*
 * One screen serves two flows, chosen once from the intent at creation. The terms box must be
 * checked before anything is sent. The marketing choice is read at tap time and given to
 * PPCore.agreePolicy, and local flags are stored only after that call succeeds. Close and back
 * share one cancel path. Outside the login flow, either answer takes the CHECK_TERM_AND_POLICY
 * callback out of CallbackManager, so it fires at most once.
 */
package com.brareno.ui.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

/**
 * The service's agreements: the terms (required) and marketing (optional). In the login flow
 * (PREV_ACTIVITY login) agreeing goes on with the login; otherwise the answer goes to the
 * CHECK_TERM_AND_POLICY callback and, as the activity's result, to request 1124005.
 */
public class PPPublisherPolicy extends PPBaseActivity {
    private boolean loginFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Utility.checkValidInstance(false)) {
            finish();
            return;
        }
        setContentView(R.layout.pp_publisher_policy);
        // A missing or different PREV_ACTIVITY means the standalone check, answered through
        // CallbackManager.
        loginFlow = "login".equals(getIntent().getStringExtra("PREV_ACTIVITY"));
        final CheckBox terms = (CheckBox) findViewById(R.id.pp_policy_terms);
        final CheckBox marketing = (CheckBox) findViewById(R.id.pp_policy_marketing);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unchecked terms box stops here with an alert. Nothing is sent and the screen
                // stays open.
                if (!terms.isChecked()) {
                    UIHelper.showAlertDialog(PPPublisherPolicy.this, getString(R.string.pp_policy_required));
                    return;
                }
                // Captured before the request, so the stored flags match what was sent even if the
                // box changes meanwhile.
                final boolean agreeMarketing = marketing.isChecked();
                PPCore.getInstance().agreePolicy(new ApiCallbackAdapter<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Utility.setAgreePublisherPolicy(true);
                        Utility.setAgreeMarketing(agreeMarketing, agreeMarketing);
                        // RESULT_OK reaches a caller that started this screen for a result, in
                        // either flow.
                        setResult(RESULT_OK);
                        finish();
                        if (loginFlow) {
                            UIHelper.loginMemberAuthFlow();
                        } else {
                            // With no callback registered, the agreement is still stored locally
                            // but nobody is told.
                            PPCallback callback = CallbackManager.getAndRemove(CallbackManager.CHECK_TERM_AND_POLICY);
                            if (callback != null) {
                                // Sends {"code":0,"message":"success","value":"true"}. The value
                                // stays a string because it does not start with a brace or
                                // bracket.
                                callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, "true"));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // On error the screen stays open, so the user can tap again.
                        UIHelper.showAlertDialog(PPPublisherPolicy.this, t.getMessage());
                    }
                }, agreeMarketing, agreeMarketing);
            }
        });
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close goes through the same cancel path as the back key.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        String canceled = JSONManager.composeDelegateMsg(JSONManager.CODE_CANCELED, null);
        if (loginFlow) {
            // In the login flow, a cancel ends the whole login with code 1.
            JSONManager.invokeOnLoginFail(canceled);
        } else {
            PPCallback callback = CallbackManager.getAndRemove(CallbackManager.CHECK_TERM_AND_POLICY);
            if (callback != null) {
                // The standalone check receives the same canceled message through onError.
                callback.onError(canceled);
            }
        }
    }
}
