/*
 * Shows the login form with any auto-login error passed in. Both the id and password button and
 * the guest button hand PPCore the same kind of result handler. On success the handler records a
 * guest provider for anonymous members and marks the device used. It then closes the screen and
 * continues with UIHelper.loginMemberAuthFlow, or with the policy screen when not every agreement
 * is accepted. Errors stay on the form as text, and back ends the login as canceled.
 */
package com.brareno.ui.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.YN;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

/**
 * Login with an id and password, or sign-up as a guest when the server allows it. Then the policy
 * agreement when not all is agreed, then the member's certification check.
 */
public class PPLogin extends PPBaseActivity {
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no valid instance the screen closes before any layout is set.
        if (!Utility.checkValidInstance(false)) {
            finish();
            return;
        }
        setContentView(R.layout.pp_login);
        message = (TextView) findViewById(R.id.pp_login_message);
        // A missing extra gives null, and setText(null) shows an empty message.
        message.setText(getIntent().getStringExtra("auto_login_error_str"));
        final EditText id = (EditText) findViewById(R.id.pp_login_id);
        final EditText password = (EditText) findViewById(R.id.pp_login_password);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a fresh handler and reads the fields as they are at that moment.
                PPCore.getInstance().loginById(loggedIn(), id.getText().toString(), password.getText().toString());
            }
        });
        View guest = findViewById(R.id.pp_login_guest);
        // The guest entry is shown only when PPCore allows anonymous members.
        guest.setVisibility(PPCore.getInstance().isAllowAnonymous() ? View.VISIBLE : View.GONE);
        guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest sign-up goes through SNS registration with the guest provider name, two
                // null arguments and the locally stored agreement flags.
                PPCore.getInstance().registerWithSNS(loggedIn(), UIHelper.getSDKVersion(), SnsService.guest.name(), null, null,
                        Utility.isAgreeMobileServiceEula(), Utility.isAgreePrivacyEula(), Utility.isAdvertiseTerm(),
                        Utility.isAdvertiseNightTerm());
            }
        });
    }

    private ApiCallbackAdapter<Member> loggedIn() {
        return new ApiCallbackAdapter<Member>() {
            @Override
            public void onSuccess(Member member) {
                // Only anonymous members store the guest provider. Other logins leave any stored
                // provider as it was.
                if (member.getAnonymousYn() == YN.Y) {
                    Utility.setSnsOAuthProvider("snsOAuthProvider", SnsService.guest.name());
                }
                Utility.setDeviceUsed(true);
                // This activity finishes first, so the policy flow below is started from the saved
                // caller activity instead.
                finish();
                if (Utility.isAgreeAllEula()) {
                    UIHelper.loginMemberAuthFlow();
                } else {
                    UIHelper.requirePolicyFlow(LoginControllerDataStore.getLoginCallerActivity());
                }
            }

            @Override
            public void onError(Throwable t) {
                // Only an ApiFailException can map to a login error text. When it maps to none, or
                // for other errors, the exception's own message is shown.
                String detail = t instanceof ApiFailException ? Utility.getLoginErrorString(PPLogin.this, (ApiFailException) t) : null;
                message.setText(detail != null ? detail : t.getMessage());
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Back counts as a cancel: the login callback or delegate receives
        // {"code":1,"message":"canceled"}.
        finish();
        JSONManager.invokeOnLoginFail(JSONManager.composeDelegateMsg(JSONManager.CODE_CANCELED, null));
    }
}
