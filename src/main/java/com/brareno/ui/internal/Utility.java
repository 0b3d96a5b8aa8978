/*
 * Static helpers that keep the SDK's local state in three private SharedPreferences files and wrap
 * device services. pp_utility holds agreement flags, stored login providers, the push setting, the
 * device-used flag and the banner payload. pp_banner_user_set maps banner ids to the last day each
 * banner stays hidden, and pp_unfinished_purchase holds pending purchases keyed by transaction id.
 * Storage in the first and third files, and the network, vibrator and alarm services, go through
 * PPCore's context, so PPCore must be initialized first; the banner hide methods use the Context
 * they are given. The profile and logout wrappers turn PPCore's async results into JSONManager
 * messages for a PPCallback, and every write is committed synchronously.
 */
package com.brareno.ui.internal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.PPCallback;
import com.brareno.core.PPConfig;
import com.brareno.core.PlatformCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.JsonObjectWrapper;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The SDK's local state (agreements, providers, push flag, banners' hide days, unfinished purchases, all
 * in SharedPreferences) and the device services that PPImpl hands on to.
 */
public class Utility {
    private static final String PREFS = "pp_utility";
    private static final String BANNER_PREFS = "pp_banner_user_set";
    /** Unfinished purchases: transaction id to the purchase's JSON (with its pay_id), written by the store's input activity. */
    public static final String TRANSACTION_PREFS = "pp_unfinished_purchase";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the divisor in getTotalDays.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private Utility() {}

    /**
     * Reads PPCore's context, so calling this before PPCore exists throws NullPointerException.
     */
    private static SharedPreferences prefs(String name) {
        return PPCore.getInstance().getCtx().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as false, so every agreement and the device-used flag start unset.
     */
    private static boolean flag(String key) {
        return prefs(PREFS).getBoolean(key, false);
    }

    private static void setFlag(String key, boolean value) {
        // commit() writes to disk on the calling thread before returning, so a read right
        // afterwards sees the new value.
        prefs(PREFS).edit().putBoolean(key, value).commit();
    }

    private static PPDelegate delegate() {
        // Casts the valid PPImpl; if getInstanceIfValid returns null, this throws.
        return ((PPImpl) PPImpl.getInstanceIfValid()).getDelegate();
    }

    /** The SDK is initialized (and, when asked, a member is logged in). */
    public static boolean checkValidInstance(boolean needLogin) {
        // Short-circuits in order: PPImpl first, then PPCore, then the login state only when
        // needLogin is true.
        return PPImpl.getInstanceIfValid() != null && PPCore.getInstance() != null
                && (!needLogin || PPCore.getInstance().isLoggedIn());
    }

    // -- agreements --

    /** The service's required terms are agreed. */
    public static boolean isAgreeAllEula() {
        // Reads the same flag that setAgreePublisherPolicy writes.
        return flag("agree_publisher_policy");
    }

    public static boolean isAgreePrivacyEula() {
        return flag("agree_privacy_eula");
    }

    public static boolean isAgreeMobileServiceEula() {
        return flag("agree_mobile_service_eula");
    }

    public static void setAgreeAllPolicy(boolean agree) {
        // Sets the publisher policy, mobile service and privacy flags to one value; the advertise
        // flags are left as they are.
        setAgreePublisherPolicy(agree);
        setAgreeMarketing(agree, agree);
    }

    public static void setAgreePublisherPolicy(boolean agree) {
        setFlag("agree_publisher_policy", agree);
    }

    public static void setAgreeMarketing(boolean mobileService, boolean privacy) {
        setFlag("agree_mobile_service_eula", mobileService);
        setFlag("agree_privacy_eula", privacy);
    }

    public static boolean isAdvertiseTerm() {
        return flag("advertise_term");
    }

    public static boolean isAdvertiseNightTerm() {
        return flag("advertise_night_term");
    }

    public static void setAgreeAdvertise(boolean term, boolean nightTerm, long agreedAtSeconds) {
        // A single edit, so the two advertise flags and the agreement time in seconds are saved
        // together.
        prefs(PREFS).edit().putBoolean("advertise_term", term).putBoolean("advertise_night_term", nightTerm)
                .putLong("advertise_agreed_at", agreedAtSeconds).commit();
    }

    // -- login state --

    public static String getSnsOAuthProvider(String key) {
        // The caller picks the key; PPSnsOAuth uses "snsOAuthProvider" and
        // "snsOAuthProviderAccessToken". Returns null when the key is absent.
        return prefs(PREFS).getString(key, null);
    }

    public static void setSnsOAuthProvider(String key, String value) {
        prefs(PREFS).edit().putString(key, value).commit();
    }

    public static void removeSnsOAuthProvider(String key) {
        prefs(PREFS).edit().remove(key).commit();
    }

    public static Boolean getLocalPushAllow() {
        // Three states: null when never saved, otherwise the stored value. The default true is
        // never returned, because contains() is checked first.
        return prefs(PREFS).contains("push_allow") ? prefs(PREFS).getBoolean("push_allow", true) : null;
    }

    public static void saveLocalPushAllow(Boolean allow) {
        // allow must not be null, since unboxing it for setFlag throws NullPointerException;
        // removeLocalPushAllow returns the setting to the unsaved state.
        setFlag("push_allow", allow);
    }

    public static void removeLocalPushAllow() {
        prefs(PREFS).edit().remove("push_allow").commit();
    }

    public static boolean isDeviceUsed() {
        return flag("device_used");
    }

    public static void setDeviceUsed(boolean used) {
        setFlag("device_used", used);
    }

    public static String getLoginErrorString(Context ctx, ApiFailException e) {
        String detail = e.getErrorMessageDetail();
        // Returns null for both a missing and an empty detail, so callers need only one check.
        return detail == null || detail.length() == 0 ? null : detail;
    }

    // -- promotion banners --

    public static String getPromotionBannerPayload() {
        // Returns an empty string when no payload has been saved.
        return prefs(PREFS).getString("banner_payload", "");
    }

    public static void setPromotionBannerPayload(String payload) {
        prefs(PREFS).edit().putString("banner_payload", payload).commit();
    }

    /** Days since the epoch, in local time. */
    public static long getTotalDays() {
        long now = System.currentTimeMillis();
        // The zone offset, daylight time included, is added before dividing, so days roll over at
        // local midnight. For example, at UTC+9, 20:00 UTC on day N is 05:00 local on day N+1, and
        // the sum divides to N+1.
        return (now + TimeZone.getDefault().getOffset(now)) / DAY_MILLIS;
    }

    /** Forgets the hide settings whose last day has passed. */
    public static void initPromotionBannerUserSet(Context ctx) {
        // Removals go to this editor and are committed once after the loop, leaving the map being
        // iterated untouched.
        SharedPreferences.Editor editor = ctx.getSharedPreferences(BANNER_PREFS, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, ?> entry : ctx.getSharedPreferences(BANNER_PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
            // Every value in this file must be a Long, as savePromotionBannerUserSet writes, or
            // the cast throws. An end day of 19000 is kept while today is 19000 and removed from
            // 19001.
            if ((Long) entry.getValue() < getTotalDays()) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }

    /** The banner stays hidden through the day endTotalDays. */
    public static void savePromotionBannerUserSet(Context ctx, long bannerId, long endTotalDays) {
        // The key is the banner id in decimal, the same form canPopupBanner looks up.
        ctx.getSharedPreferences(BANNER_PREFS, Context.MODE_PRIVATE).edit().putLong(Long.toString(bannerId), endTotalDays).commit();
    }

    public static boolean canPopupBanner(Context ctx, long bannerId) {
        // A missing id reads as -1, which is below any day count, so the banner may pop up. With
        // an end day of 19000, it stays hidden through day 19000 and shows again from 19001.
        return ctx.getSharedPreferences(BANNER_PREFS, Context.MODE_PRIVATE).getLong(Long.toString(bannerId), -1) < getTotalDays();
    }

    // -- profile and logout --

    public static void getProfile(final String type, final PPCallback callback) {
        PPCore.getInstance().getProfile(type, new ApiCallbackAdapter<HashMap<String, String>>() {
            @Override
            public void onSuccess(HashMap<String, String> result) {
                // Gson turns the field map into JSON object text, which is wrapped with code 0.
                callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, Util.getGson().toJson(result)));
            }

            @Override
            public void onError(Throwable t) {
                // The requested type is echoed back in the error message so the caller can tell
                // which lookup failed.
                callback.onError(JSONManager.composeDelegateMsg(t, Util.newMap("type", type)));
            }
        });
    }

    public static void getProfileAll(final PPCallback callback) {
        PPCore.getInstance().getProfileAll(new ApiCallbackAdapter<JsonObjectWrapper>() {
            @Override
            public void onSuccess(JsonObjectWrapper result) {
                callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, result.getJsonObject().toString()));
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(JSONManager.composeDelegateMsg(t, null));
            }
        });
    }

    public static void logout(final PPCallback callback) {
        PPCore.getInstance().logout(new ApiCallbackAdapter<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // The result becomes "true" or "false" text, or "null" if the result is null.
                callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, String.valueOf(result)));
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(JSONManager.composeDelegateMsg(t, null));
            }
        });
    }

    /** setProperties' strings for the keys whose values setPropertiesToCore casts to an enum. */
    public static Object checkEnumProperties(String key, Object value) {
        // Non-string values, such as enums already typed, pass through unchanged.
        if (!(value instanceof String)) {
            return value;
        }
        String name = (String) value;
        if (key.equals("target_server")) {
            // valueOf needs the exact, case-sensitive constant name; any other text throws
            // IllegalArgumentException to the caller. Both orientation keys map to
            // ScreenOrientation.
            return PPConfig.ApiServer.valueOf(name);
        } else if (key.equals("log_level")) {
            return LogLevel.valueOf(name);
        } else if (key.equals("android_screen_orientation") || key.equals("android_csboard_orientation")) {
            return PPConfig.ScreenOrientation.valueOf(name);
        } else if (key.equals("android_target_market")) {
            return PPConfig.PG.valueOf(name);
        } else if (key.equals("external_platform_code")) {
            return PlatformCode.valueOf(name);
        }
        // Keys not listed keep their string value.
        return value;
    }

    // -- device --

    /** The active network's type (ConnectivityManager.TYPE_MOBILE 0, TYPE_WIFI 1, ...), or -1 when offline. */
    public static int checkNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) PPCore.getInstance().getCtx().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns -1 both when there is no active network and when it is still connecting.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static boolean checkSMSEnabled(Activity act) {
        TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
        // Judged only by the SIM state: READY gives true, while absent, locked or unknown give
        // false.
        return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static void shareInvitation(Activity act, boolean asSingleMessage) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // The referrer is encoded so its '=' survives inside the store link's query:
        // "utm_campaign=invitation" becomes "utm_campaign%3Dinvitation".
        send.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.pp_invitation_text,
                "https://play.google.com/store/apps/details?id=" + act.getPackageName()
                        + "&referrer=" + Uri.encode("utm_campaign=invitation")));
        act.startActivity(Intent.createChooser(send, act.getString(R.string.pp_invitation_title)));
        // Expects a callback registered under SHARE_INVITATION. It is taken out and told of
        // success as soon as the chooser opens, before the user picks an app.
        CallbackManager.getAndRemove(CallbackManager.SHARE_INVITATION).onSuccess(JSONManager.composeDelegateMsg(0, null));
    }

    /** An SMS with msg to the numbers in ph (separated by ';'), or to contacts the user picks in the messaging app. */
    public static void sendInvitation(Activity act, String title, String msg, String ph, boolean noSelectContact) {
        // With ph null, "smsto:" has no recipient, so the user picks contacts in the messaging
        // app. A value such as "111;222" addresses both numbers.
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (ph == null ? "" : ph)));
        // A non-empty title goes on its own line above msg.
        sms.putExtra("sms_body", title == null || title.length() == 0 ? msg : title + "\n" + msg);
        act.startActivity(sms);
        // Success is reported when the messaging app opens, with the numbers, or "" when none were
        // given, and expects a callback under SEND_INVITATION.
        CallbackManager.getAndRemove(CallbackManager.SEND_INVITATION).onSuccess(
                JSONManager.composeDelegateMsgWithValue(0, ph == null ? "" : ph));
    }

    private static Vibrator vibrator() {
        return (Vibrator) PPCore.getInstance().getCtx().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void vibrate(long timeInMillSeconds) {
        // The platform requires the VIBRATE permission in the app's manifest for these calls.
        vibrator().vibrate(timeInMillSeconds);
    }

    public static void vibratePattern(long[] pattern, int repeat) {
        // pattern alternates off and on durations, starting with a delay. repeat -1 plays it once;
        // any other value is the index where repeating restarts.
        vibrator().vibrate(pattern, repeat);
    }

    public static void vibrateCancel() {
        vibrator().cancel();
    }

    private static PendingIntent alarmIntent(int alarmId, String message) {
        Context ctx = PPCore.getInstance().getCtx();
        Intent intent = new Intent(ctx, AlarmReceiver.class).putExtra("alarm_id", alarmId).putExtra("message", message);
        // alarmId is both the extra and the request code, so each id maps to one PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the message when an id is reused.
        return PendingIntent.getBroadcast(ctx, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** At the time given, a notification that opens the game as an ALARM. */
    public static void registerAlarm(int alarmId, long timeInMillSeconds, String message) {
        AlarmManager am = (AlarmManager) PPCore.getInstance().getCtx().getSystemService(Context.ALARM_SERVICE);
        // The time is wall-clock milliseconds since the epoch, and RTC_WAKEUP wakes the device.
        // Setting again with the same id replaces the earlier alarm.
        am.set(AlarmManager.RTC_WAKEUP, timeInMillSeconds, alarmIntent(alarmId, message));
    }

    public static void cancelAlarm(int alarmId) {
        AlarmManager am = (AlarmManager) PPCore.getInstance().getCtx().getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras, so a null message still finds the alarm set under
        // this id.
        am.cancel(alarmIntent(alarmId, null));
    }

    // -- unfinished purchases --

    public static void removeTransaction(String transactionId) {
        prefs(TRANSACTION_PREFS).edit().remove(transactionId).commit();
    }

    /** Finishes the Google Play transaction with this transaction id or, when that is empty, this pay id. */
    public static void ggFinishPurchase(String transactionId, String payId) {
        for (Map.Entry<String, ?> entry : prefs(TRANSACTION_PREFS).getAll().entrySet()) {
            // Matches on the key, or on the exact text "pay_id":"<payId>" inside the stored JSON,
            // which needs it written with no spaces. A null or empty payId matches by key alone,
            // and several entries can be removed in one call.
            if (entry.getKey().equals(transactionId) || (payId != null && payId.length() > 0
                    && String.valueOf(entry.getValue()).contains("\"pay_id\":\"" + payId + "\""))) {
                removeTransaction(entry.getKey());
            }
        }
    }

    public static void checkUnfinishedTransactionItemCount() {
        // Reports the number of stored purchases, 0 when none.
        delegate().onUnfinishedPurchaseItemCount(prefs(TRANSACTION_PREFS).getAll().size());
    }

    public static void checkUnfinishedTransaction() {
        PPDelegate delegate = delegate();
        delegate.onRetryUnfinishedPurchaseStart();
        // Start and end are reported even with no entries. Each stored JSON is sent as a code-0
        // message, in the map's iteration order.
        for (Object purchase : prefs(TRANSACTION_PREFS).getAll().values()) {
            delegate.onRetryPurchase(JSONManager.composeDelegateMsgWithValue(0, String.valueOf(purchase)));
        }
        delegate.onRetryUnfinishedPurchaseEnd();
    }

    // -- resources --

    public static BitmapDrawable getBitmapDrawable(int resId, Resources res) {
        return new BitmapDrawable(res, BitmapFactory.decodeResource(res, resId));
    }

    public static int convertDpToPx(float dp, Resources res) {
        // dp is multiplied by the screen density and rounded. For example, 10.4 dp at density 2.0
        // gives 20.8, which rounds to 21 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    public static int convertDpToPx(int dp, Resources res) {
        // The int overload widens to float so both share one conversion.
        return convertDpToPx((float) dp, res);
    }
}
