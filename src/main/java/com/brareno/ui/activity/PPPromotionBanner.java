/*
 * Shows promotion banners from PPCore one at a time, each as either a remote image or an HTML
 * page, with a close button that moves to the next eligible banner and an optional hide-for-N-days
 * checkbox. onCreate loads the list and takes an optional key index from the intent, then init
 * wires the views before goNext calls show for the first index. mCurIdx, the banner list and
 * isSingleYN are shared by every handler. When no index remains, show returns false and the
 * activity finishes, and finish reports the close through JSONManager with 1 in normal mode and 2
 * in single mode.
 */
package com.brareno.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.YN;
import com.brareno.ui.R;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.image.PPImageCallbackTimeOut;
import com.brareno.ui.widget.image.PPUrlImage;

import java.util.List;

public class PPPromotionBanner extends PPBaseActivity {
    private WebView										webView;
    private ImageView									imageView;
    private ProgressBar									loadingProgress;
    private Button										btnClose;
    private List<AppBanner>								appBannerList;
    /**
     * Index of the banner on screen; -1 before the first goNext, so the first forward scan starts
     * at 0.
     */
    private int											mCurIdx   = -1;
    /**
     * Banner index from the intent extra APPBANNER_IDX, or -1 when it is absent or out of range;
     * when set, only that banner is shown.
     */
    private int											keyBannerIdx = -1;
    private CheckBox								    checkBox;
    private TextView									tvToday;
    
    /**
     * True when any banner in the list has singleYn Y; then the hide checkbox stays hidden and
     * close ends the activity at once.
     */
    private boolean										isSingleYN;
    /**
     * Image URL of the banner that show most recently requested, or null while an HTML banner is
     * shown; both image callbacks compare against it.
     */
    private String                                      currImgUrl;

    private boolean checkCanPopupBanner(AppBanner appBanner) {
        return Utility.canPopupBanner(this, appBanner.getAppBannerId());
    }

    /**
     * Stops at the first Y, so a single such banner anywhere in the list puts the whole run into
     * single mode.
     */
    private void ckEmergencyBanner(List<AppBanner> banners) {
        for (AppBanner appBanner : banners) {
            if (appBanner.getSingleYn() == YN.Y) {
                isSingleYN = true;
                break;
            }
        }
    }

    private void ckInnerAndOpenUrl(String url) {
        // Uses the flag of the banner at mCurIdx, so a link follows the setting of the banner on
        // screen; N goes to the external opener, any other value to the internal browser.
        if (appBannerList.get(mCurIdx).getInnerWebViewYn() == YN.N ) {
            UIHelper.openUrl(this, url);
        } else {
            UIHelper.openUrlWithInternalBrowser(this, url);
        }
    }

    /**
     * Without a key index, scans forward from mCurIdx+1 and returns the first banner Utility
     * allows to pop up, skipping ones the user hid. With a key index, returns it once and then
     * 10000; e.g. key 2: the first call (mCurIdx -1) gives 2, the next call (mCurIdx 2) gives
     * 10000. The key banner is not passed through checkCanPopupBanner.
     */
    private int getNextId() {
        if (keyBannerIdx == -1) {
            for (int i = mCurIdx + 1; i < appBannerList.size() ; i++) {
                if (checkCanPopupBanner(appBannerList.get(i))) {
                    return i;
                }
            }
            // 10000 is the end marker; show rejects it as out of range for any list shorter than
            // that, and goNext then finishes.
            return 10000;
        } else {
            if ( mCurIdx == keyBannerIdx ) {
                return 10000;
            } else {
                return keyBannerIdx;
            }
        }
    }
    
    private void 	goNext() {
		// mCurIdx is stored before show runs, so it can hold 10000 while the activity finishes.
		mCurIdx = getNextId();
		if (!show(mCurIdx)) {
			finish();
		}
	}

    private void init() {
        webView = (WebView) findViewById(R.id.pp_webview);
        imageView = (ImageView) findViewById(R.id.pp_imageview);
        loadingProgress = (ProgressBar) findViewById(R.id.progress_bar5);
        btnClose = (Button) findViewById(R.id.btn_close);
        checkBox = (CheckBox) findViewById(R.id.pp_banner_check);
        tvToday = (TextView) findViewById(R.id.pp_banner_check_today);
        // The cast needs the checkbox's parent to be a LinearLayout; the extra 10dp right margin
        // is added only above Jelly Bean.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
	        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)checkBox.getLayoutParams();
	        layoutParams.rightMargin += Utility.convertDpToPx(10f,this.getResources());
	        checkBox.setLayoutParams(layoutParams);
        }
        // All content starts hidden; show decides per banner which view becomes visible.
        webView.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.INVISIBLE);
        loadingProgress.setVisibility(View.INVISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Tapping the image opens the banner's link but stays on the same banner; any
            	// error, such as an invalid mCurIdx, closes the activity.
            	try {
	                String url = appBannerList.get(mCurIdx).getLinkUrl();
	                if (url != null && url.length() > 0 ) {
	                    ckInnerAndOpenUrl(url);
	                }
            	} catch (Exception e) {
            		finish();
            	}
            }
        });

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);   // 스크롤바 공간 없앰

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);                            // JavaScript 사용
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);               // 캐시 사용 안함
        settings.setBuiltInZoomControls(false);                         // 줌
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setSupportZoom(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the spinner that show turned on; image banners hide it in onImageLoaded
                // instead.
                loadingProgress.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation from the banner page is sent to the in-app or external browser;
                // returning true keeps the banner WebView on its own page.
                ckInnerAndOpenUrl(url);
                return true;
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single mode skips both the hide setting and the remaining banners.
                if (isSingleYN) {
                    finish();
                } else {
                	try {
                        AppBanner appbanner = appBannerList.get(mCurIdx);
                        long hideDays = appbanner.getHideDays();
                        
                        // Saves only when the banner allows hiding and the box is ticked. The
                        // stored end day is today's day count plus hideDays minus one, e.g. 100 +
                        // 3 - 1 = 102; checkCanPopupBanner later consults it by banner id.
                        if (appbanner.getHideDays() != 0 && checkBox.isChecked()) {
                        	long endTotalDays = Utility.getTotalDays();
                        	endTotalDays += hideDays - 1;
                        	Utility.savePromotionBannerUserSet(PPPromotionBanner.this, appbanner.getAppBannerId(), endTotalDays);
                        }
                        // Close advances rather than finishes; the activity ends only when
                        // getNextId finds nothing more to show.
                        goNext();
                	} catch (Exception e) {
                		// Any failure while saving or advancing, such as mCurIdx out of range,
                		// ends the activity.
                		finish();
                	}
                }
            }
        });

    }

    private boolean 	show(int idx) {
    	// Returns false for -1, 10000 or any other index outside the list, and goNext turns that
    	// into finish.
    	if (idx < 0 || idx >= appBannerList.size()) {
    		return false;
    	}
    	
        AppBanner appBanner = appBannerList.get(idx);
        
        // Resets both views and the loading placeholder and shows the spinner before loading, so
        // the previous banner never stays visible.
        webView.setVisibility(View.INVISIBLE);
    	imageView.setVisibility(View.INVISIBLE);
    	imageView.setImageResource(R.drawable.pp_bg_loading);
    	loadingProgress.setVisibility(View.VISIBLE);
    	
    	// The hide option appears only outside single mode and when hideDays is non-zero, and
    	// starts unchecked for each banner; a count of 1 uses the today text, any other count the
    	// N-day text with the number filled in.
    	if (!isSingleYN && appBanner.getHideDays() != 0) {
            checkBox.setVisibility(View.VISIBLE);
    		checkBox.setChecked(false);
            tvToday.setVisibility(View.VISIBLE);
            long hideDays = appBanner.getHideDays();
    		if (hideDays == 1) {
    			tvToday.setText(getString(R.string.pp_banner_hide_today));
			} else {
				tvToday.setText(getString(R.string.pp_banner_hide_n_day, hideDays));
			}
    	} else {
    		checkBox.setVisibility(View.INVISIBLE);
    		tvToday.setVisibility(View.INVISIBLE);
    	}

    	// Banner code IMG loads an image; any other code loads getHtmlUrl into the WebView.
    	// getAppBannerCd must not be null here.
    	if (appBanner.getAppBannerCd().equals("IMG")) {
            imageView.setVisibility(View.VISIBLE);
            PPUrlImage img = new PPUrlImage(Utility.getBitmapDrawable(R.drawable.pp_bg_loading, getResources()), Utility.getBitmapDrawable(R.drawable.pp_bg_loading, getResources()), appBanner.getImgUrl());
            // Records the most recently requested image, so a late image or timeout from an earlier
            // banner's request does not reach the current one.
            currImgUrl = appBanner.getImgUrl();
            img.getPromotionBannerImg(new PPImageCallbackTimeOut() {

				@Override
				public void onImageLoaded(BitmapDrawable bitmap) {
                    PPLog.d("onImageLoaded....");
                    // only the image of the banner currently shown matters
                    if (!appBanner.getImgUrl().equals(currImgUrl)) {
                        return;
                    }
					loadingProgress.setVisibility(View.INVISIBLE);
					imageView.setImageDrawable(bitmap);
				}

				@Override
				protected void onTimeOut(String url) {
                    PPLog.d("getImage Timeout : " + url);
                    // only the image of the banner currently shown matters
                    if (url.equals(currImgUrl)) {
                        PPLog.d("current Image URL Request Timeout!!!");
                        try {
                            new AlertDialog.Builder(PPPromotionBanner.this)
                                    .setMessage(R.string.pp_err_banner_get_image)
                                    .setPositiveButton(R.string.pp_confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                            // Retry re-runs show for the same index, which issues
                                            // a fresh image request.
                                            show(mCurIdx);
                                        }
                                    })
                                    .setNegativeButton(R.string.pp_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            // Cancel skips to the next eligible banner, or
                                            // finishes if none is left.
                                            goNext();
                                        }
                                    })
                                    .show();
                        } catch(Exception e){
                            // Errors while building or showing the dialog are only logged, leaving
                            // the loading state on screen.
                            PPLog.e("Banner Exception : " + e.toString());
                        }
                    } else {
                        PPLog.w("previous banner image request timeout..., ignore");
                    }
				}
                
            });
    	} else {
            // Clearing the URL makes any pending image callback from an earlier banner compare
            // false and be ignored.
            currImgUrl = null;
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(appBanner.getHtmlUrl());
    	}
    	
    	return true;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // do/while(false) lets each failed check break out to the finish call below; the success
        // path returns before reaching it.
        do {
        	if (!Utility.checkValidInstance(false)) {
        		break;
        	}
            setContentView(R.layout.pp_promotion_banner);
            appBannerList = PPCore.getInstance().getPromotionBannerList();
            // An absent or empty list closes the activity with nothing shown.
            if (appBannerList == null || appBannerList.size() == 0) {
            	break;
            }

            Intent intent = this.getIntent();
            if (intent != null) {
                int idx = intent.getIntExtra("APPBANNER_IDX", -1);
                if (0 <= idx && idx < appBannerList.size())
                	keyBannerIdx = idx;
            }
            // Hide settings are initialised before goNext, whose scan reads them through
            // checkCanPopupBanner; init must also run first because show uses its views.
            Utility.initPromotionBannerUserSet(this);
            ckEmergencyBanner(appBannerList);
            init();
            goNext();
            return;
        } while (false);
        finish();
    }

    @Override
    public void finish() {
        // Closes first, then reports the close only if PPCore is valid and still has banners; the
        // payload is cleared with an empty string before the callback.
        super.finish();
        if (Utility.checkValidInstance(false)) {
        	List<AppBanner> bannerList = PPCore.getInstance().getPromotionBannerList();
        	if (bannerList != null && bannerList.size() != 0) {
                Utility.setPromotionBannerPayload("");
                if (!isSingleYN) {
                    JSONManager.invokeOnViewClose(1);
                } else {
                    JSONManager.invokeOnViewClose(2);
                }
        	}
        }
    }

	/**
	 * Back is ignored, so the banner is left only through the close button, the end of the list or
	 * an error path.
	 */
	@Override
	public void onBackPressed() {
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

}
