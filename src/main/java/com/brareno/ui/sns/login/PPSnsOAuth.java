/*
 * An activity that shows the provider's sign-in page in a WebView, loaded from the server's
 * /web/oauth/<provider> path. A ppoauth: link from the page is caught instead of loaded, its query
 * becomes an SnsServiceToken, and PPCore registers the member with it along with the stored
 * agreement flags. On success, the provider and token are saved, the activity closes, the
 * SNS_OAUTH callback gets the login result and PPImpl runs its post-login step; on failure or the
 * back key, the callback gets an error.
 */
package com.brareno.ui.sns.login;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

/**
 * The provider's sign-in page (extra SNS_PROVIDER). The page ends at ppoauth:done with the provider's
 * token, and the member is registered with it; the answer goes to the SNS_OAUTH callback.
 */
public class PPSnsOAuth extends PPBaseActivity {
    /**
     * Must name a SnsService constant exactly, or valueOf in signedIn throws.
     */
    private String provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an initialized SDK the activity closes at once, and no answer is sent to the
        // callback.
        if (!Utility.checkValidInstance(false)) {
            finish();
            return;
        }
        provider = getIntent().getStringExtra("SNS_PROVIDER");
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading ppoauth: links; any other address
                // loads normally.
                if (url.startsWith("ppoauth:")) {
                    signedIn(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(PPCore.getInstance().getApiUrl("/web/oauth/" + provider));
    }

    private void signedIn(Uri answer) {
        SnsService service = SnsService.valueOf(provider);
        final SnsServiceToken token;
        // getQueryParameter works only on hierarchical URIs, so the query is re-parsed behind "?"
        // as a relative one. For example, "?access_token=abc&x=1" yields "abc".
        String accessToken = Uri.parse("?" + answer.getEncodedQuery()).getQueryParameter("access_token");
        // Twitter's token is built from the whole query; Facebook's from a Bundle holding the
        // access token; any other provider gets the access token with no secret.
        if (service == SnsService.twitter) {
            token = SnsServiceToken.getTwitterToken(answer.getEncodedQuery());
        } else if (service == SnsService.facebook) {
            Bundle bundle = new Bundle();
            bundle.putString("access_token", accessToken);
            token = SnsServiceToken.getFBToken(bundle);
        } else {
            token = new SnsServiceToken(service, accessToken, null);
        }
        PPCore.getInstance().registerWithSNS(new ApiCallbackAdapter<Member>() {
            @Override
            public void onSuccess(Member member) {
                // Saved only after the server accepts the member; clearFacebookCookie reads this
                // provider key.
                Utility.setSnsOAuthProvider("snsOAuthProvider", provider);
                Utility.setSnsOAuthProvider("snsOAuthProviderAccessToken", token.getToken());
                // The activity closes before the callback runs, so the caller's screen is on top
                // when it reacts.
                finish();
                answer(true, JSONManager.composeDelegateMsgWithValue(0, PPCore.getInstance().getJsonLoginResult()));
                PPImpl.getInstanceIfValid().loginPostProcessWithGlobal();
            }

            @Override
            public void onError(Throwable t) {
                finish();
                answer(false, JSONManager.composeDelegateMsg(t, null));
            }
        }, UIHelper.getSDKVersion(), provider, token.getToken(), null, Utility.isAgreeMobileServiceEula(),
                Utility.isAgreePrivacyEula(), Utility.isAdvertiseTerm(), Utility.isAdvertiseNightTerm());
    }

    private void answer(boolean success, String msg) {
        // The callback is taken out, so the first answer consumes it, and any later answer finds
        // nothing and is skipped.
        PPCallback callback = CallbackManager.getAndRemove(CallbackManager.SNS_OAUTH);
        if (callback != null && success) {
            callback.onSuccess(msg);
        } else if (callback != null) {
            callback.onError(msg);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // The back key reports CODE_CANCELED as an error.
        answer(false, JSONManager.composeDelegateMsg(JSONManager.CODE_CANCELED, null));
    }
}
