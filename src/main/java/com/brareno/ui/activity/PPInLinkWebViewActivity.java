/*
 * Shows a web page inside the app, with back and forward buttons driven by its own URL list
 * instead of the WebView's history. onPageStarted disables both buttons while a page loads.
 * onPageFinished calls ckButtonAndAddHistoryManage, which either records the page as a new entry
 * or accepts it as a back or forward step, then re-enables the buttons. onClick sets a direction
 * flag before loading, and the next finished page consumes it. The back key reuses the back
 * button's logic.
 */
package com.brareno.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;

import java.util.ArrayList;

public class PPInLinkWebViewActivity extends PPBaseActivity implements View.OnClickListener {

    /**
     * Counts history entries up to and including the current page, so the current page sits at
     * index mCurIndex - 1.
     */
    private int mCurIndex = 0;
    /**
     * Set by onClick just before a back or forward load and cleared by the next onPageFinished.
     */
    private boolean mIsBackButtonPressed = false;
    private boolean mIsForwardButtonPressed = false;
    private ArrayList<String> mHistoryList;

    private WebView mWebView;
    private Button mBtnBack, mBtnForward, mBtnList, mBtnClose;
    private ProgressBar mProgress;

    private void ckButtonAndAddHistoryManage(String url) {
        // Forward availability is captured before the list or index changes and becomes the
        // forward button's new state.
        boolean flag = canGoForward();

        if (mIsBackButtonPressed) {
            mIsBackButtonPressed = false;
        } else {

            // For a forward step, onClick has already removed the target entry, and the finished
            // URL is reinserted at the same slot. For example, with [A,B,C,D] and index 2, C is
            // removed, then reinserted, and the index becomes 3.
            if (mIsForwardButtonPressed) {
                mIsForwardButtonPressed = false;
            } else {
                if (flag) {
                    // A fresh navigation while forward entries exist discards them. For example,
                    // [A,B,C] at index 2 (on B) followed by a link to D gives [A,B,D] with index
                    // 3.
                    for (int i = mHistoryList.size() - 1; i >= mCurIndex; i--) {
                        mHistoryList.remove(i);
                    }
                }
                // After a fresh navigation there is never anything ahead, so forward stays
                // disabled.
                flag = false;
            }
            mHistoryList.add(mCurIndex, url);
        }

        // Every finished page moves the index on by one, including back steps, which is why
        // onClick subtracts 2 for back.
        mCurIndex++;
        mBtnBack.setEnabled(canGoBack());
        mBtnForward.setEnabled(flag);
    }

    private boolean canGoBack() {
        // Needs at least two entries up to the current page, meaning a previous page exists.
        return mCurIndex > 1;
    }

    private boolean canGoForward() {
        return mCurIndex < mHistoryList.size();
    }

    private void setWebViewSetting(String url) {
        mHistoryList = new ArrayList<String>();

        WebSettings ws = mWebView.getSettings(); // mWebView을 컨트롤할 세팅객체 설정
        ws.setJavaScriptEnabled(true); // js를 사용 함
        // Pages are always fetched from the network, not the WebView cache.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setBuiltInZoomControls(false);
        ws.setSaveFormData(false);
        ws.setSavePassword(false);
        ws.setSupportZoom(false);

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgress.setVisibility(View.GONE);

                ckButtonAndAddHistoryManage(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) { // 페이지 로딩 프로그레스바 ㄱㄱ
                mProgress.setVisibility(View.VISIBLE);

                // Both buttons stay disabled during a load so the index cannot change until
                // onPageFinished runs.
                mBtnBack.setEnabled(false);
                mBtnForward.setEnabled(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                PPLog.e("webView error - " + errorCode);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }
        });
        mWebView.loadUrl(url);
    }

    private void setWidget() {
        mWebView = (WebView) findViewById(R.id.webview);
        mBtnBack = (Button) findViewById(R.id.btn_back);
        mBtnForward = (Button) findViewById(R.id.btn_forward);
        mBtnList = (Button) findViewById(R.id.btn_list);
        mBtnClose = (Button) findViewById(R.id.btn_close);
        mProgress = (ProgressBar) findViewById(R.id.progress);

        mBtnBack.setOnClickListener(this);
        mBtnForward.setOnClickListener(this);
        mBtnList.setOnClickListener(this);
        mBtnClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            if (canGoBack()) {
                mIsBackButtonPressed = true;
                // For example, on C with [A,B,C] and index 3, B at index 1 is loaded and the index
                // drops to 1; onPageFinished then raises it to 2, on B.
                mWebView.loadUrl(mHistoryList.get(mCurIndex - 2));
                mCurIndex -= 2;
            }
        } else if (id == R.id.btn_forward) {
            if (canGoForward()) {
                mIsForwardButtonPressed = true;
                mWebView.loadUrl(mHistoryList.get(mCurIndex));
                // The entry is removed now and reinserted by ckButtonAndAddHistoryManage once the
                // page finishes.
                mHistoryList.remove(mCurIndex);
            }
        } else if (id == R.id.btn_list) {
            finish();
        } else if (id == R.id.btn_close) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the SDK instance check fails, the activity closes before any view is built.
        if (!Utility.checkValidInstance(false)) {
            finish();
            return;
        }

        setContentView(R.layout.pp_inlink_webview);

        Bundle extras = getIntent().getExtras();
        String url = null;
        if (extras != null) {
            url = extras.getString("url");
        }

        setWidget();
        setWebViewSetting(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isBackKeyDown = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The back key steps back through the history and closes the screen only when there is
            // no previous page. While a page loads it does nothing, like the disabled back button.
            if (canGoBack()) {
                // Back only steps back when the button is enabled, so it does nothing while a page
                // is loading.
                if (mBtnBack.isEnabled()) {
                    onClick(mBtnBack);
                }
            } else {
                finish();
            }
        } else {
            isBackKeyDown = super.onKeyDown(keyCode, event);
        }
        return isBackKeyDown;
    }

}
