/*
 * Loads the certification page in a plain WebView and waits for a ppapprove: navigation, then asks
 * PPCore to approve the member. The state extra, read once at creation, decides who hears the
 * outcome. In pay state the caller learns it only through the activity result.
 */
package com.brareno.ui.activity.login;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

/**
 * The member's certification page (extra certUrl, else the service's). The page ends at ppapprove:done,
 * then the server marks the member certified. state "pay" answers PPPurchaseActivity (RESULT_OK, or
 * 1123899 for the user's cancel), "custom" the delegate's onMemberApproved, else the login goes on.
 */
public class PPMemberApprove extends PPBaseActivity {
    private String state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Utility.checkValidInstance(true)) {
            finish();
            return;
        }
        // A missing state is null and takes the login branch, like any value other than custom or
        // pay.
        state = getIntent().getStringExtra("state");
        String certUrl = getIntent().getStringExtra("certUrl");
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any url with this prefix counts, whatever follows the colon. Returning true
                // stops the WebView from loading it.
                if (url.startsWith("ppapprove:")) {
                    approved();
                    return true;
                }
                // Other urls load inside this WebView rather than an outside browser.
                return false;
            }
        });
        webView.loadUrl(certUrl != null ? certUrl : PPCore.getInstance().getApiUrl("/web/cert"));
    }

    private void approved() {
        PPCore.getInstance().approveMember(new ApiCallbackAdapter<Member>() {
            @Override
            public void onSuccess(Member member) {
                // RESULT_OK is set in every state. Only a caller that started this screen for a
                // result reads it.
                setResult(RESULT_OK);
                finish();
                if ("custom".equals(state)) {
                    ((PPImpl) PPImpl.getInstanceIfValid()).getDelegate().onMemberApproved(
                            JSONManager.composeDelegateMsgWithValue(0, PPCore.getInstance().getJsonLoginResult()));
                } else if (!"pay".equals(state)) {
                    // In pay state nothing further runs here.
                    UIHelper.loginMemberAuthFlow();
                }
            }

            @Override
            public void onError(Throwable t) {
                // No result is set on failure, so a caller waiting for a result gets Activity's
                // default RESULT_CANCELED.
                finish();
                if ("custom".equals(state)) {
                    ((PPImpl) PPImpl.getInstanceIfValid()).getDelegate().onMemberApprovedFail(JSONManager.composeDelegateMsg(t, null));
                } else if (!"pay".equals(state)) {
                    // In the login branch, the error becomes the login failure message, with its
                    // code taken from the exception.
                    JSONManager.invokeOnLoginFail(t);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back sets PPImpl.RESULT_OK_ALREADY_PURCHASED in every state. Only the custom and login
        // branches also send a canceled message.
        setResult(PPImpl.RESULT_OK_ALREADY_PURCHASED);
        finish();
        String canceled = JSONManager.composeDelegateMsg(JSONManager.CODE_CANCELED, null);
        if ("custom".equals(state)) {
            ((PPImpl) PPImpl.getInstanceIfValid()).getDelegate().onMemberApprovedFail(canceled);
        } else if (!"pay".equals(state)) {
            JSONManager.invokeOnLoginFail(canceled);
        }
    }
}
