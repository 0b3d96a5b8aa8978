/*
 * Reuses the login form, with its guest entry hidden, to move the logged-in guest member to an id
 * and password. PPCore.mergeMember receives the auth info passed in the intent along with the
 * typed credentials. Success clears the stored guest provider, closes the screen and publishes the
 * new login result. Errors stay on the form, and back ends the login as canceled.
 */
package com.brareno.ui.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.AuthInfo;
import com.brareno.core.model.Member;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

/**
 * Merges the logged-in guest member into an id and password (extra merge_auth_info); the new login
 * result goes to onLogin.
 */
public class PPMemberMerge extends PPBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checks with true, as PPMemberApprove does, where PPLogin passes false.
        if (!Utility.checkValidInstance(true)) {
            finish();
            return;
        }
        setContentView(R.layout.pp_login);
        // Null when the extra is missing. It is handed to mergeMember unchanged.
        final AuthInfo authInfo = (AuthInfo) getIntent().getSerializableExtra("merge_auth_info");
        final TextView message = (TextView) findViewById(R.id.pp_login_message);
        final EditText id = (EditText) findViewById(R.id.pp_login_id);
        final EditText password = (EditText) findViewById(R.id.pp_login_password);
        findViewById(R.id.pp_login_guest).setVisibility(View.GONE);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PPCore.getInstance().mergeMember(new ApiCallbackAdapter<Member>() {
                    @Override
                    public void onSuccess(Member member) {
                        // The member is no longer a guest, so the guest provider that PPLogin
                        // stored is cleared.
                        Utility.removeSnsOAuthProvider("snsOAuthProvider");
                        finish();
                        // invokeOnLogin reads PPCore's current login result, so it runs only after
                        // the merge succeeded.
                        JSONManager.invokeOnLogin();
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Same error text choice as PPLogin: the mapped login error when there is
                        // one, else the exception's message.
                        String detail = t instanceof ApiFailException ? Utility.getLoginErrorString(PPMemberMerge.this, (ApiFailException) t) : null;
                        message.setText(detail != null ? detail : t.getMessage());
                    }
                }, authInfo, id.getText().toString(), password.getText().toString());
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        // Back reports {"code":1,"message":"canceled"} as a login failure.
        JSONManager.invokeOnLoginFail(JSONManager.composeDelegateMsg(JSONManager.CODE_CANCELED, null));
    }
}
