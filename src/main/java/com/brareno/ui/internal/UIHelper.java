/*
 * Static helpers used by the SDK's screens to show confirm dialogs and toasts, step through login,
 * open the SDK's activities and web pages, post and cancel notifications, and fetch profile
 * images. The profile dialogs and web pages are opened through start(), which adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity. The login steps read the caller
 * activity from LoginControllerDataStore and either hand off to PPImpl or start the next login
 * screen. The one mutable field, screenOrientation, is written by resetScreenOrientation and read
 * by getScreenOrientation. Getting an image takes two calls: openImageLibrary or openCamera starts
 * a picker, and the activity's result is then passed to onReturnImageGet with its request code.
 */
package com.brareno.ui.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.brareno.core.ApiCallback;
import com.brareno.core.PPCallback;
import com.brareno.core.PPConfig.ScreenOrientation;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageLibraryItem;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPGCMGatewayActivity;
import com.brareno.ui.activity.PPInLinkWebViewActivity;
import com.brareno.ui.activity.login.LoginControllerDataStore;
import com.brareno.ui.activity.login.PPLogin;
import com.brareno.ui.activity.login.PPMemberApprove;
import com.brareno.ui.activity.login.PPPublisherPolicy;
import com.brareno.ui.dialog.PPSetProfileGender;
import com.brareno.ui.dialog.PPSetProfileImage;
import com.brareno.ui.dialog.PPSetProfileNickname;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Dialogs, the login flow's steps, the SDK's screens and pages, notifications and images.
 */
public class UIHelper {
    /**
     * Shown by displaySDKVersion and sent with the SNS registration in PPSnsOAuth through
     * getSDKVersion.
     */
    private static final String SDK_VERSION = "1.8 160628";

    /**
     * An ActivityInfo orientation constant. It stays UNSPECIFIED until resetScreenOrientation runs
     * and changes only when that method runs again, so a later config change is not seen until
     * then.
     */
    private static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private UIHelper() {}

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Passing false does nothing. Passing true needs PPCore initialized, because its context is
     * read without a null check.
     */
    public static void displaySDKVersion(boolean display) {
        if (display) {
            Toast.makeText(PPCore.getInstance().getCtx(), "SDK " + SDK_VERSION, Toast.LENGTH_LONG).show();
        }
    }

    // -- orientation --

    public static int toActivityOrientation(ScreenOrientation orientation) {
        // For example, LANDSCAPE maps to SCREEN_ORIENTATION_LANDSCAPE, and any constant not listed
        // falls to SCREEN_ORIENTATION_SENSOR. A null argument throws NullPointerException at the
        // switch.
        switch (orientation) {
            case LANDSCAPE:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case SENSOR_LANDSCAPE:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            case PORTRAIT:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
    }

    /** Takes the configured orientation for the SDK's screens opened from now on. */
    public static void resetScreenOrientation() {
        // Without a PPCore instance the system is left to choose. With one, the configured value
        // must be non-null, or toActivityOrientation throws.
        screenOrientation = PPCore.getInstance() == null ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : toActivityOrientation(PPCore.getInstance().getConfig().optionalConfig.screenOrientation);
    }

    public static int getScreenOrientation() {
        return screenOrientation;
    }

    // -- dialogs --

    /** A dialog with the message and a button of the given text; withCancel adds a cancel button. */
    public static Dialog makeConfirmDiag(Context ctx, String msg, boolean withCancel, DialogInterface.OnClickListener listener,
            int confirmTextRes) {
        // When withCancel is set, the same listener also receives the cancel button, so it tells
        // the two apart by its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). A null
        // listener leaves the buttons just closing the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton(confirmTextRes, listener);
        if (withCancel) {
            builder.setNegativeButton(R.string.pp_cancel, listener);
        }
        return builder.create();
    }

    public static void showConfirmDiag(Activity act, String msg) {
        // The short form can be closed with back and has no listener, so confirming only closes
        // it.
        showConfirmDiag(act, msg, true, null);
    }

    public static void showConfirmDiag(Activity act, String msg, boolean cancelable, DialogInterface.OnClickListener listener) {
        // Only the confirm button is added here; cancelable decides whether the back key can close
        // the dialog.
        Dialog dialog = makeConfirmDiag(act, msg, false, listener, R.string.pp_confirm);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public static void showAlertDialog(Activity act, String msg) {
        showConfirmDiag(act, msg);
    }

    /** The alert, then onLoginFail with t however it is closed. */
    public static void showAlertDialogInvokeLoginFail(Activity act, final Throwable t, String msg) {
        // The button calls cancel() rather than dismiss(), which routes it through the
        // OnCancelListener below. That way the back key and the button both end in a single
        // onLoginFail call.
        Dialog dialog = makeConfirmDiag(act, msg, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }, R.string.pp_confirm);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                JSONManager.invokeOnLoginFail(t);
            }
        });
        dialog.show();
    }

    /** Tells the user what they agreed to receive, and when. */
    public static void makeEulaConfirmToast(Context ctx, boolean advertiseTerm, boolean advertiseNightTerm) {
        // The toast string's placeholders are filled in order with today's date in the default
        // locale's format, then the agree or disagree text for each term. For example, (true,
        // false) gives the date, the agree text and the disagree text.
        Toast.makeText(ctx, ctx.getString(R.string.pp_advertise_toast, DateFormat.getDateInstance().format(new Date()),
                ctx.getString(advertiseTerm ? R.string.pp_agree : R.string.pp_disagree),
                ctx.getString(advertiseNightTerm ? R.string.pp_agree : R.string.pp_disagree)), Toast.LENGTH_LONG).show();
    }

    // -- login flow --

    /** A used device logs in by itself; otherwise the login screen. */
    public static void loginFlow() {
        // The caller activity must already be stored in LoginControllerDataStore. For a used
        // device, PPImpl must be valid, since its instance is cast and used directly.
        Activity caller = LoginControllerDataStore.getLoginCallerActivity();
        if (PPCore.getInstance().isUsedDevice()) {
            ((PPImpl) PPImpl.getInstanceIfValid()).autoLogin(caller);
        } else {
            caller.startActivity(new Intent(caller, PPLogin.class).putExtra("PREV_ACTIVITY", "login"));
        }
    }

    /** The certification page when the member must be adult-certified, else the login is complete. */
    public static void loginMemberAuthFlow() {
        // Adult certification opens PPMemberApprove tagged with state "login". Otherwise the
        // delegate hears of the success before the welcome toast is shown.
        if (PPCore.getInstance().isRequireAdultAuth()) {
            Activity caller = LoginControllerDataStore.getLoginCallerActivity();
            caller.startActivity(new Intent(caller, PPMemberApprove.class).putExtra("state", "login"));
        } else {
            PPImpl impl = (PPImpl) PPImpl.getInstanceIfValid();
            impl.callDelegateLoginSuccess();
            impl.welcomeToast();
        }
    }

    public static void requirePolicyFlow(Activity act) {
        // Carries the same PREV_ACTIVITY "login" marker that loginFlow puts on the login screen.
        act.startActivity(new Intent(act, PPPublisherPolicy.class).putExtra("PREV_ACTIVITY", "login"));
    }

    /**
     * next is only named in the debug log; the intent alone decides which screen starts.
     */
    public static void goNextHistory(Activity act, Class<?> next, Intent intent) {
        PPLog.d("pplus_login", "go to " + next.getSimpleName());
        act.startActivity(intent);
    }

    // -- screens and pages --

    public static void openDashboard(Activity act) {
        // getApiUrl turns the path into a full address, which opens in the SDK's
        // PPInLinkWebViewActivity.
        openUrlWithInternalBrowser(act, PPCore.getInstance().getApiUrl("/web/dashboard"));
    }

    public static void openFriendBlock(Context ctx) {
        openUrlWithInternalBrowser(ctx, PPCore.getInstance().getApiUrl("/web/friends/block"));
    }

    /** The dialog for "nickname", "gender" or "image"; the callback waits under OPEN_PROFILE. */
    public static void openProfile(Context ctx, String type, PPCallback callback) {
        // For example, "gender" selects PPSetProfileGender. Any other value, null included, leaves
        // dialog null.
        Class<?> dialog = "nickname".equals(type) ? PPSetProfileNickname.class : "gender".equals(type) ? PPSetProfileGender.class
                : "image".equals(type) ? PPSetProfileImage.class : null;
        // An unknown type reports code 500 to the callback, with the type echoed back, and opens
        // nothing and stores no callback.
        if (dialog == null) {
            callback.onError(JSONManager.composeDelegateMsg(500, Util.newMap("type", type)));
            return;
        }
        // The callback is stored before the dialog starts, so it is already in place when the
        // dialog runs.
        CallbackManager.put(CallbackManager.OPEN_PROFILE, callback);
        start(ctx, new Intent(ctx, dialog));
    }

    private static void start(Context ctx, Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
        // context, such as the application context; without it, startActivity throws.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    public static void openUrl(Context ctx, String url) {
        // When no installed app handles the URI, startActivity throws ActivityNotFoundException.
        start(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openUrlWithInternalBrowser(Context ctx, String url) {
        start(ctx, new Intent(ctx, PPInLinkWebViewActivity.class).putExtra("url", url));
    }

    /** The index of the banner with this keyword, or -1. */
    public static int getKeywordBannerIdx(Activity act, String keyword) {
        // The scan is linear, so with duplicate keywords the first banner wins. A null keyword
        // throws, while a banner whose keyword is null never matches.
        List<AppBanner> banners = PPCore.getInstance().getPromotionBannerList();
        for (int i = 0; i < banners.size(); i++) {
            if (keyword.equals(banners.get(i).getKeyword())) {
                return i;
            }
        }
        return -1;
    }

    /** Ends a browser session left from another facebook account unless the member signed in with facebook. */
    public static void clearFacebookCookie(Context ctx, Member mem) {
        // The provider is read from the same "snsOAuthProvider" key that PPSnsOAuth stores on
        // success. When none is stored, equals gets null and returns false, so the cookie is
        // cleared.
        if (mem == null || !SnsService.facebook.name().equals(Utility.getSnsOAuthProvider("snsOAuthProvider"))) {
            // An empty c_user value with Max-Age=0 expires that cookie at once.
            CookieManager.getInstance().setCookie("https://www.facebook.com", "c_user=; Max-Age=0");
        }
    }

    public static boolean isPackageExists(Context ctx, String packageName) {
        try {
            // Flags 0 only asks whether the package is installed; NameNotFoundException means it
            // is not.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The app's manifest asks for the permission. */
    public static boolean checkManifestPermission(Context ctx, String permission) {
        try {
            // GET_PERMISSIONS fills requestedPermissions, which is null when the manifest requests
            // none. Only the declaration is checked, not whether the permission is granted at
            // runtime.
            String[] requested = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested != null && Arrays.asList(requested).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // -- notifications --

    /** A notification whose tap opens PPGCMGatewayActivity with the extras (gcm_type and the message's others). */
    public static void showNotification(Context ctx, int notiId, String title, String content, Bundle extras) {
        // The id is stored as a string in gcm_noti_id, the same form cancelNotification parses
        // back.
        Intent intent = new Intent(ctx, PPGCMGatewayActivity.class).putExtras(extras).putExtra("gcm_title", title)
                .putExtra("gcm_content", content).putExtra("gcm_noti", true).putExtra("gcm_noti_id", Integer.toString(notiId));
        // Falls back to the system info icon when the app declares no icon (icon 0).
        Notification notification = new Notification.Builder(ctx).setSmallIcon(ctx.getApplicationInfo().icon != 0
                ? ctx.getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(content).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, notiId, intent, PendingIntent.FLAG_UPDATE_CURRENT)).build();
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notiId, notification);
    }

    /**
     * notiId must be a decimal integer string; any other text makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static void cancelNotification(Context ctx, String notiId) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Integer.parseInt(notiId));
    }

    // -- profile images --

    public static void uploadImage(ImageLibraryItem item, Activity act, ApiCallback<Boolean> callback) {
        // Only the item's file path is sent; the upload result goes straight to callback.
        PPCore.getInstance().uploadProfileImage(callback, item.path);
    }

    public static void openImageLibrary(Activity act) {
        // onReturnImageGet treats every request code other than 1123125 as a library pick, so this
        // code takes the decode-from-URI path.
        act.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1123123);
    }

    /** The camera's picture comes back as the result's "data" bitmap; IOException when the device has no camera app. */
    public static void openCamera(Activity act) throws IOException {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no activity handles the capture intent. Checking first
        // turns that case into an IOException instead of an ActivityNotFoundException.
        if (camera.resolveActivity(act.getPackageManager()) == null) {
            throw new IOException("no camera app");
        }
        act.startActivityForResult(camera, 1123125);
    }

    /** The picked (1123123) or taken (1123125) image as a PNG file, or null when there is none. */
    public static ImageLibraryItem onReturnImageGet(Activity act, Intent data, int requestCode) {
        try {
            // A capture intent without EXTRA_OUTPUT returns a small bitmap under "data". A library
            // pick is decoded from its content URI. Null data or missing extras throw here and end
            // in the catch below.
            Bitmap bitmap = requestCode == 1123125 ? (Bitmap) data.getExtras().get("data")
                    : BitmapFactory.decodeStream(act.getContentResolver().openInputStream(data.getData()));
            if (bitmap == null) {
                return null;
            }
            // The last argument records the source: 2 for the camera and 1 for the library.
            return new ImageLibraryItem(bitmap, ImageGetter.createTempPngFile(bitmap).getAbsolutePath(), requestCode == 1123125 ? 2 : 1);
        } catch (Exception e) {
            PPLog.w("pplus", "no image returned", e);
            return null;
        }
    }
}
