/*
 * Declares the operations the game can ask of the SDK. They cover several login routes (a dialog,
 * guest, SNS, a chosen member, an external provider's token or an access token), logout,
 * unregistering and revoking, and in-app purchase with recovery of unfinished purchases. They also
 * cover the SDK's screens (banner, dashboard, customer center, terms, merge, member approval),
 * local alarms and vibration, device, push and network state, profiles, contacts and invitations,
 * and a generic server request. JSONManager hands login and logout results to a callback stored in
 * CallbackManager. When none is stored, it hands them to the PPDelegate that PPImpl holds.
 */
package com.brareno.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.brareno.core.PPCallback;

/**
 * The SDK's surface as the game (and the Unity bridge) calls it; PPImpl implements it.
 */
public interface PP {
    void login(Activity act, PPCallback callback);

    void loginByGuest(Activity act, PPCallback callback);

    /**
     * The four-argument overload below also passes a provider access token the game already has.
     */
    void loginBySNS(Activity act, String snsProvider, PPCallback callback);

    void autologinWithSNS(Activity act, PPCallback callback);

    void setAdvertisePolicy(boolean advertiseTerm, boolean advertiseNightTerm);

    void loginByMemberChoice(Activity act, Long memberNo, PPCallback callback);

    void loginBySNS(Activity act, String snsProvider, String snsProviderAccessToken, PPCallback callback);

    void loginByExternProvider(String externProvider, String externProviderToken, String externProviderTokenSecret, String externProviderUserNickname, String externProviderUserProfileImageUrl, PPCallback callback);

    void loginByAccessToken(String accessToken, PPCallback callback);

    void loginPostProcessWithGlobal();

    void logoutByExternProvider(String externProvider, PPCallback callback);

    void logoutWithSNS(Activity act, PPCallback callback);

    /**
     * Kept alongside the overload below, which also takes a payload string.
     */
    @Deprecated
    boolean openPromotionBanner(Activity act, String keyword);

    boolean openPromotionBanner(Activity act, String keyword, String payload);

    boolean openDashboard(Activity act, int type);

    /**
     * The shortest overload passes only the store in-app id. The others add, in turn, a
     * first-payment flag, a user payload, and ci with its issue date.
     */
    boolean purchase(Activity act, String inappId);

    boolean purchase(Activity act, String inappId, boolean firstPayYn);

    boolean purchase(Activity act, String inappId, boolean firstPayYn, String userPayload, String ci, String ciIssueDate);

    boolean purchase(Activity act, String inappId, String userPayload);

    boolean openCustomerCenter(Activity act);

    void openTermsAndPolicy(Activity act);

    void openMergeToPmangID(Activity act);

    /**
     * alarmId is also the only argument cancelAlarm takes. The time is given in milliseconds.
     */
    void registerAlarm(int alarmId, long timeInMillSeconds, String message);

    void cancelAlarm(int alarmId);

    void vibrate(long timeInMillSeconds);

    void vibrateCancel();

    void vibratePattern(long[] pattern, int repeat);

    String getGcmRegistrationId();

    String getInfoFromDevice(String itemName);

    String getTimeZoneOffset();

    /**
     * The two-argument finishPurchase below also passes a Google Play parameter with the
     * transaction id.
     */
    @Deprecated
    void finishPurchase(String transactionId);

    void finishPurchase(String transactionId, String googlePlayParam);

    boolean isAdvertiseTerm();

    boolean isAdvertiseNightTerm();

    void resetDevice();

    void getProfile(String type, PPCallback callback);

    void getProfileAll(PPCallback callback);

    long exportContacts(PPCallback callback);

    Bitmap getContactsProfileImage(String md5);

    boolean isAvailableGuestLogin();

    void retrieveUnfinishedPurchaseItemCount();

    void retryUnfinishedPurchase();

    void openFriendBlock(Context ctx);

    void openProfile(Context ctx, String type, PPCallback callback);

    boolean checkSMSEnable(Activity act);

    void shareInvitation(Activity act, boolean asSingleMessage, PPCallback callback);

    void checkPublisherPolicy(Activity act, PPCallback callback);

    void openMemberApprove(Activity act);

    void setExternReferrer(Activity act);

    /**
     * The delegate set here is where JSONManager sends events that no registered callback takes.
     */
    void setMainDelegate(PPDelegate d);

    void setProperties(String jsonData);

    void logout(PPCallback callback);

    void sendInvitation(Activity act, String title, String msg, String ph, boolean noSelectContact, PPCallback callback);

    void setPushAllow(Boolean isAllow);

    boolean getPushAllow();

    int checkNetworkStatus();

    void checkDeviceContacts(Activity activity);

    void unregisterAnonymousUser(PPCallback callback);

    void unregisterMemberByExternProvider(String externProvider, PPCallback callback);

    void revokeMemberByExternProvider(String externProvider, PPCallback callback);

    void request(String url, String method, String charset, boolean https, String json, PPCallback callback);
}
