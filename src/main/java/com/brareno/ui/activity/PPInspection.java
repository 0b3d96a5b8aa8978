/*
 * Shows a web page from the intent and blocks the back key, so the close button is the only way
 * out. Extras decide what closing does: with the non-kill flag set, finishing continues into login
 * or a promotion banner. Otherwise the user must confirm a dialog, after which the app's process
 * is killed.
 */
package com.brareno.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

public class PPInspection extends PPBaseActivity {

    private String notiUrl = "";
    /**
     * These defaults apply only when the intent is null; a missing string extra otherwise becomes
     * null.
     */
    private boolean loginAction = true;
    private boolean nonKill = false;
    private String bannerKeyword = "";
    private WebView webView;

    private void closeApp() {
        // Moves the task to the background first, then kills the current process.
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void finish() {
        // Every finish, from either close path, runs the follow-up chosen by the non-kill and
        // login flags.
        super.finish();
        if (nonKill) {
            if (loginAction) {
                ((PPImpl) PPImpl.getInstanceIfValid())._login(this);
            } else {
                ((PPImpl) PPImpl.getInstanceIfValid())._openPromotionBanner(this, bannerKeyword);
            }
        } else {
            closeApp();
        }
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            loginAction = intent.getBooleanExtra("BUNDLE_KEY_INSPECTION_LOGIN_ACTION", true);
            bannerKeyword = intent.getStringExtra("BUNDLE_KEY_INSPECTION_BANNER_KEYWORD");
            notiUrl = intent.getStringExtra("BUNDLE_KEY_INSPECTION_NOTI_URL");
            nonKill = intent.getBooleanExtra("BUNDLE_KEY_INSPECTION_NON_KILL", false);
        }

        setContentView(R.layout.pp_inspection);

        webView = (WebView) findViewById(R.id.pp_webview);
        webView.loadUrl(notiUrl);
        Button closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In non-kill mode close finishes at once; otherwise a confirm dialog appears
                // first, and its confirm button finishes, which then kills the process.
                if (nonKill) {
                    PPInspection.this.finish();
                } else {
                    UIHelper.makeConfirmDiag(
                            PPInspection.this,
                            PPInspection.this.getResources().getString(R.string.pp_inspection_noti),
                            false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PPInspection.this.finish();
                                }
                            },
                            R.string.pp_confirm).show();
                }
            }
        });
    }
}
