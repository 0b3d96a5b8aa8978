/*
 * Shows a push-message gateway screen and turns the message's intent extras into one action,
 * chosen by the message type. onCreate reads every extra into fields and then picks a path. With
 * the "gcm_noti" flag it runs doAction and finishes. With "gcm_gcm" it goes to the home screen,
 * and otherwise it just finishes. setDialogContentView builds a dialog from the same fields, and
 * its confirm button ends in the same doAction. It finishes by waking the device, which acquires a
 * wake lock and schedules screenOff after 10 seconds. callFinish is the common exit and releases
 * any held wake lock before finishing.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareno.core.LogLevel;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPImageCache;
import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.R;
import com.brareno.ui.internal.ResourceUtil;
import com.brareno.ui.internal.UIHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PPGCMGatewayActivity extends Activity {

    /**
     * The value arrives as a serialized enum in the "gcm_type" extra and selects the branch taken
     * in doAction.
     */
    public enum MSGTYPE {
        AD, GAME, GIFT, FIGHT, ALARM
    }

    /**
     * Passed as "execute_type" to this app's own launch activity so it can tell FIGHT and ALARM
     * launches apart.
     */
    private static final String EXECUTE_TYPE_FIGHT = "fight";
    private static final String EXECUTE_TYPE_ALARM = "alarm";

    /**
     * Non-null only between screenOn and screenOff, so null means no lock is held.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Created lazily by startOffTimer on its first call.
     */
    private Handler mHandler = null;

    private String strTitle = null;
    private String strContent = null;
    /**
     * Stays null unless the "gcm_url" extra is non-empty; for GAME it holds a package name, not a
     * URL.
     */
    private String strUrl = null;
    /**
     * Bundle.getString returns null for a missing key, so this may become null after onCreate.
     */
    private String strExtraInfo = "";

    private MSGTYPE msgType;

    /*------ custom contentview info  -----*/
    private String bgTopImageUrl = "";
    /**
     * URLs are used for every type except FIGHT and ALARM, and are loaded from the disk cache or
     * the network.
     */
    private String bgBottomImageUrl = "";
    /**
     * Paths are used only for FIGHT and ALARM, in the "R.drawable.name" or "assets/..." forms that
     * loadImage accepts.
     */
    private String bgTopImagePath = "";
    private String bgBottomImagePath = "";
    /**
     * Zero means no colour was sent, and the layout background is then left unchanged.
     */
    private int bgColor = 0;

    @Override
    public void onBackPressed() {
        // Back goes to the home screen instead of the previous activity, then finishes through
        // callFinish so the wake lock is released.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
        callFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialises the shared resource helper once per process if no earlier screen has done
        // so.
        if( ResourceUtil.getResource() == null )
            ResourceUtil.init(getApplicationContext());

        // no title bar, fullscreen, shown over the lock screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before any content view is set, so the window is
        // configured first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the screen appear over the lock screen, which the wake-up path in wakeUpDevice
        // relies on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();
        // Without extras there is nothing to act on, so the activity finishes at once.
        if (extras == null) {
            PPLog.e("pplus_gcm", "message is malformed.");
            callFinish();
            return;
        }
        // A missing "gcm_type" leaves msgType null, and no branch in doAction then matches.
        msgType = (MSGTYPE) extras.get("gcm_type");

        /* gcm & noti : message info */
        strTitle = intent.getExtras().getString("gcm_title");
        strContent = intent.getExtras().getString("gcm_content");
        // An empty or missing URL leaves strUrl null rather than an empty string.
        if (!TextUtils.isEmpty(intent.getExtras().getString("gcm_url"))) {
            strUrl = intent.getExtras().getString("gcm_url");
        }
        strExtraInfo = intent.getExtras().getString("extra_info");

        /** input bg image, color **/
        bgTopImageUrl = intent.getExtras().getString("gcm_bg_top_img_url");
        bgBottomImageUrl = intent.getExtras().getString("gcm_bg_bottom_img_url");
        bgTopImagePath = intent.getExtras().getString("gcm_bg_top_img_path");
        bgBottomImagePath = intent.getExtras().getString("gcm_bg_bottom_img_path");
        // getInt yields 0 for a missing key, which matches the "no colour" value tested in
        // setDialogContentView.
        bgColor = intent.getExtras().getInt("gcm_bg_color");

        // Message fields are logged only at DEBUG level or in forced debug mode.
        if (PPCore.isLoggable(LogLevel.DEBUG) || PPLog.checkForcedDebugMode()) {
            PPLog.d("pplus_gcm", "msgType: " + msgType);
            PPLog.d("pplus_gcm", "strTitle: " + strTitle);
            PPLog.d("pplus_gcm", "strContent: " + strContent);
            if (!TextUtils.isEmpty(strUrl))
                PPLog.d("pplus_gcm", "strUrl: " + strUrl);
        }

        // checking execute type
        if (intent.getBooleanExtra("gcm_noti", false)) {
            // "gcm_noti" is tested first, so if both flags are set the notification path wins.
            doAction();
            callFinish();

        } else if (intent.getBooleanExtra("gcm_gcm", false)) {
            PPLog.e("pplus_gcm", "not reachable... ");
            // Goes home and finishes through onBackPressed, without running any action.
            onBackPressed();

        } else {
            callFinish();
        }
    }

    /**
     * Runs stopOffTimer and releases the wake lock before finish(), so every exit path drops the
     * lock; screenOff is a no-op when nothing is held.
     */
    private void callFinish() {
        stopOffTimer();
        screenOff();

        finish();
    }

    /**
     * gcm message 에 따라 초기 activity를 실행한다.
     */
    private void doAction() {

        // For AD, strUrl is opened with ACTION_VIEW; with no URL only a log line is written.
        if (msgType == MSGTYPE.AD) { // open url
            if (!TextUtils.isEmpty(strUrl)) {
                openUrl(this, strUrl);
            } else {
                Log.v("pplus", "GCM: URL is null ");
            }

        } else if (msgType == MSGTYPE.GAME) { // launch the given package if installed, otherwise this app
            PackageManager manager = getApplication().getPackageManager();

            // Launches the named package only if it is installed; otherwise it falls back to this
            // app's own launch intent.
            if (!TextUtils.isEmpty(strUrl) && UIHelper.isPackageExists(this, strUrl)) {
                Intent i = manager.getLaunchIntentForPackage(strUrl);
                startActivity(i);
            } else {
                Intent intent = manager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
                // CLEAR_TOP removes any activities above an existing instance of the launch
                // activity in this task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        } else if (msgType == MSGTYPE.GIFT) {
            PackageManager manager = getApplication().getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        } else if (msgType == MSGTYPE.FIGHT) {
            PackageManager manager = getApplication().getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
            // Adds "execute_type" and the raw extra_info so the app can route to the fight content
            // after launch.
            i.putExtra("execute_type", EXECUTE_TYPE_FIGHT);
            i.putExtra("extra_info", strExtraInfo);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With CLEAR_TOP plus SINGLE_TOP, an existing launch activity on top of the task is
            // reused and gets this intent as a new intent instead of being recreated.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);

        } else if (msgType == MSGTYPE.ALARM) {
            PackageManager manager = getApplication().getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
            // Same as FIGHT except that execute_type is "alarm".
            i.putExtra("execute_type", EXECUTE_TYPE_ALARM);
            i.putExtra("extra_info", strExtraInfo);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }

    private void loadImage(ImageView iv, String url) {
        // Accepts two forms. For example, "R.drawable.bg_top" loses its 11-character prefix and
        // becomes the drawable name "bg_top".
        if (url.startsWith("R.drawable.")) {
            String resourcePath = url.substring(11);
            // getIdentifier returns 0 when no drawable has that name.
            int resourceId = getApplicationContext().getResources().getIdentifier(resourcePath, "drawable",
                    getPackageName());
            iv.setImageResource(resourceId);

        } else if (url.startsWith("assets/")) {
            // Drops the 7-character "assets/" prefix, so "assets/img/bg.png" opens "img/bg.png"
            // from the APK assets.
            String imagePath = url.substring(7);
            InputStream is;
            try {
                is = getAssets().open(imagePath);
                BitmapDrawable draw = new BitmapDrawable(BitmapFactory.decodeStream(is));
                iv.setImageDrawable(draw);
            } catch (IOException e) {
                // On a read failure the image view keeps whatever it showed before.
                e.printStackTrace();
            }
        }
    }

    private void openUrl(Context context, String url) {
        // Null, empty or whitespace-only URLs are ignored.
        if (url == null || url.trim().length() < 1)
            return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is set so the viewer opens in its own task, apart from this gateway.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
            // finish() is reached only if startActivity succeeds; if no app handles the URL, the
            // error is logged and this activity stays open.
            finish();
        } catch (ActivityNotFoundException e) {
            PPLog.e("pplus_gcm", "Intent.ActionView can't address ... " + url, e);
        }
    }

    private void screenOff() {
        // Nulling the field after release makes repeat calls no-ops, which matters because both
        // the off timer and callFinish call this method.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private void screenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time instead of
        // only keeping an already-lit screen on.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | // turn the screen on
                PowerManager.ACQUIRE_CAUSES_WAKEUP, // acquire cause wakup
                "MYPOP");
        // Acquired with no timeout, so the lock is held until screenOff runs.
        mWakeLock.acquire();
    }

    /**
     * gcm message 에 따라 dialog ui 를 구성한다.
     */
    private void setDialogContentView(Context context) {
        setContentView(R.layout.pp_gcm_image_dialog);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /** set bg iamge, color **/
        ImageView iv_bg_top = (ImageView) findViewById(R.id.pp_gcm_bg_top);
        ImageView iv_bg_bottom = (ImageView) findViewById(R.id.pp_gcm_bg_bottom);
        Bitmap topBitmap = null, bottomBitmap = null;

        // FIGHT and ALARM use local images only, and only when both paths are non-empty; otherwise
        // both image views keep their layout defaults.
        if (MSGTYPE.FIGHT == msgType || MSGTYPE.ALARM == msgType) {
            if (bgTopImagePath.length() > 0 && bgBottomImagePath.length() > 0) {
                loadImage(iv_bg_top, bgTopImagePath);
                loadImage(iv_bg_bottom, bgBottomImagePath);
            }
        } else {
            // Other types try the disk cache first, then download and decode the image and add it
            // to the cache for the next message.
            if (!bgTopImageUrl.isEmpty()) {
                try {
                    // cache에서 가져오고 실패하면 네트워크에서 받아옴
                    topBitmap = PPImageCache.getBitmapFromDiskCache(bgTopImageUrl);
                    if (topBitmap == null) {
                        topBitmap = BitmapFactory.decodeStream(new URL(bgTopImageUrl).openConnection()
                                .getInputStream());
                        PPImageCache.addBitmapToCache(bgTopImageUrl, topBitmap);
                    }
                } catch (Exception e) {
                    // Any failure, including a bad URL or a network error, leaves this bitmap null
                    // so it is simply not shown.
                    topBitmap = null;
                }
            }

            if (!bgBottomImageUrl.isEmpty()) {
                try {
                    // cache에서 가져오고 실패하면 네트워크에서 받아옴
                    bottomBitmap = PPImageCache.getBitmapFromDiskCache(bgBottomImageUrl);
                    if (bottomBitmap == null) {
                        bottomBitmap = BitmapFactory.decodeStream(new URL(bgBottomImageUrl).openConnection()
                                .getInputStream());
                        PPImageCache.addBitmapToCache(bgBottomImageUrl, bottomBitmap);
                    }
                } catch (Exception e) {
                    bottomBitmap = null;
                }
            }

            if (!bgTopImageUrl.isEmpty() && topBitmap != null) {
                iv_bg_top.setImageBitmap(topBitmap);
            }

            if (!bgBottomImageUrl.isEmpty() && bottomBitmap != null) {
                iv_bg_bottom.setImageBitmap(bottomBitmap);
            }

            // If both URLs were given but either image failed, both views are hidden so a
            // half-drawn background never appears.
            if (!bgTopImageUrl.isEmpty() && !bgBottomImageUrl.isEmpty() && (topBitmap == null || bottomBitmap == null)) {
                iv_bg_top.setVisibility(View.INVISIBLE);
                iv_bg_bottom.setVisibility(View.INVISIBLE);
            }
        }

        if (bgColor != 0) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.pp_gcm_image_dialog_layout);
            layout.setBackgroundColor(bgColor);
        }

        ((TextView) findViewById(R.id.pp_gcm_dialog_title)).setText(strTitle);
        ((TextView) findViewById(R.id.pp_gcm_dialog_content)).setText(strContent);

        ImageView iconView = (ImageView) findViewById(R.id.pp_gcm_dialog_icon);
        // The icon is looked up by name in the host app's drawables; getIdentifier gives 0 when it
        // is absent, and that value is still passed on.
        int res = context.getResources().getIdentifier("gcm_game_icon", "drawable", context.getPackageName());
        if (res == 0) {
            Log.v("pplus_gcm", "GCM: can't find \"gcm_game_icon\" ");
        }
        iconView.setImageResource(res);

        // Packages whose name contains that string hide the extra image view.
        if (context.getPackageName().contains("london2012")) {
            ((ImageView) findViewById(R.id.pp_gcm_dialog_bi)).setVisibility(View.GONE);
        }

        Button button = (Button) findViewById(R.id.pp_gcm_dialog_cancel);
        // Cancel behaves like the back key: home screen, then finish.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PPGCMGatewayActivity.this.onBackPressed();
            }
        });

        button = (Button) findViewById(R.id.pp_gcm_dialog_confirm);
        if (MSGTYPE.GIFT == msgType) {
            button.setText(R.string.pp_check_gift);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm removes the notification named by the "gcm_noti_id" extra, runs the same
                // action as the notification path, then finishes.
                UIHelper.cancelNotification(PPGCMGatewayActivity.this,
                        getIntent().getExtras().getString("gcm_noti_id"));
                doAction();

                callFinish();

            }
        });

        // The device is woken only after the view is built, so the lit screen shows the finished
        // dialog.
        wakeUpDevice(context);
    }

    private void startOffTimer() {
        if (mHandler == null) {
            // The Handler binds to the calling thread's looper, which is the main thread when
            // reached from this UI code.
            mHandler = new Handler();
        }

        // turn the screen off after 10 seconds
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                screenOff();
            }
        }, 10000L);
    }

    private void stopOffTimer() {
        if (mHandler != null) {
            mHandler.removeMessages(0);
        }
    }

    private void wakeUpDevice(Context context) {
        PPLog.v("pplus_gcm", "GCM: Wake Up Device");

        // The wake lock is used only if WAKE_LOCK is declared in the manifest; otherwise the
        // dialog shows without waking the device.
        if (UIHelper.checkManifestPermission(context, android.Manifest.permission.WAKE_LOCK)) {
            screenOn();
            startOffTimer();
        } else {
            PPLog.v("pplus_gcm", "GCM: check 'WAKE_LOCK' permission on AndroidManifest.xml");
        }
    }

}
