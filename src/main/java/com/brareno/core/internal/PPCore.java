/*
 * Holds one process-wide instance that keeps the configuration, device identity and login session.
 * It sends each API call through a RequestProcessor on a shared thread pool. call builds the
 * request, runs it on a worker, and answer posts exactly one outcome to the handler given to init.
 * Login-type calls pass through login, which stores the member and token first, and logout-type
 * calls pass through loggedOut, which clears them. init must come before getInstance returns
 * anything but null.
 */
package com.brareno.core.internal;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.PlatformCode;
import com.brareno.core.internal.model.AutologinCallback;
import com.brareno.core.internal.model.DeviceUsed;
import com.brareno.core.internal.model.JsonObjectWrapper;
import com.brareno.core.internal.model.PayLimitResult;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.request.ApiRequest;
import com.brareno.core.internal.request.CustomUrlRequest;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.PPImageCache;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.AuthInfo;
import com.brareno.core.model.Inspection;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.YN;
import com.brareno.ui.PPDelegate;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's state (configuration, device, login) and its calls of the API server. Each call runs off the
 * main thread and answers on the handler given to init.
 */
public class PPCore {

    /**
     * Gson needs a Type here, because a Class literal cannot carry HashMap's type arguments;
     * getProfile uses it.
     */
    private static final Type STRING_MAP = new TypeToken<HashMap<String, String>>() {}.getType();

    /**
     * Set by init and replaced on each later init; null before that, which isLoggable checks for.
     */
    private static PPCore instance = null;
    /**
     * Static and shared, 10000 ms until setRequestTimeout changes it; this class only stores it.
     */
    private static int requestTimeout = 10000;
    /**
     * A cached pool runs each task on an idle or new thread, so requests run at the same time and
     * can finish out of order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * incrementAndGet makes the first export id 1 and keeps ids distinct across threads.
     */
    private static final AtomicLong exportRequestIds = new AtomicLong();

    private final Context ctx;
    private final Handler handler;
    /**
     * Replaced by setConfig together with requestProcessor; requests already queued keep the
     * processor they captured.
     */
    private PPConfig config;
    private RequestProcessor requestProcessor;
    /**
     * May be null; notifySnsStatus checks before calling it.
     */
    private PPDelegate statusListener;
    private String udid;

    /**
     * Set by login and cleared by loggedOut; isLoggedIn reports only whether it is non-null.
     */
    private String accessToken;
    private Member loginMember;
    private String jsonLoginResult;
    private String snsProvider;
    /**
     * Starts empty, not null, so the getter is usable before listPromotionBanners answers.
     */
    private List<AppBanner> promotionBannerList = new ArrayList<AppBanner>();

    /**
     * autoLogin is the only call here that sends these external_* and extra_session_info values.
     */
    private String externalSessionId;
    private PlatformCode externalPlatformCode;
    private String externalAccessToken;
    private String externalNickName;
    private String externalProfileImgUrl;
    private String sessionExtraString;

    private boolean allowAnonymous = false;
    /**
     * Both this flag and optionalConfig.useImei must be true before getTelephonyDeviceId reads the
     * IMEI.
     */
    private boolean imeiUsed = true;
    private boolean usedDevice = true;
    /**
     * Set true by every successful logout or leave.
     */
    private boolean intentionalLogout = false;

    private PPCore(Context ctx, PPConfig config, Handler handler, PPDelegate delegate) {
        this.ctx = ctx;
        this.handler = handler;
        this.statusListener = delegate;
        // requestProcessor is built from the given config before init returns.
        setConfig(config);
    }

    public static void init(Context ctx, PPConfig config, Handler handler, PPDelegate delegate) {
        // Replaces any earlier instance; the static executor and timeout stay as they were.
        instance = new PPCore(ctx, config, handler, delegate);
        PPImageCache.init(ctx);
    }

    public static PPCore getInstance() {
        return instance;
    }

    /** A level at or above the configured one is logged. */
    public static boolean isLoggable(LogLevel level) {
        // Example: with WARN configured (ordinal 2), ERROR passes (3 >= 2) and INFO does not (1 <
        // 2).
        return instance != null && level.ordinal() >= instance.config.optionalConfig.logLevel.ordinal();
    }

    public static void setRequestTimeout(int timeoutInMillis) {
        requestTimeout = timeoutInMillis;
    }

    public static int getRequestTimeout() {
        return requestTimeout;
    }

    static void execute(Runnable task) {
        // Package-private so ImageGetter shares the same pool.
        executor.execute(task);
    }

    public PPConfig getConfig() {
        return config;
    }

    public void setConfig(PPConfig config) {
        this.config = config;
        PPConfig.OptionalConfig opt = config.optionalConfig;
        if (config.targetServer == PPConfig.ApiServer.DEV && opt.developEnvServerHost != null && opt.developEnvServerHost.length() > 0) {
            requestProcessor = new RequestProcessor(opt.developEnvServerHost, opt.developEnvUrlPrefix, opt.developEnvServerPort);
        } else {
            requestProcessor = new RequestProcessor(config.targetServer);
        }
    }

    /** The address of a page on the API host. */
    public String getApiUrl(String path) {
        return requestProcessor.getUrl(path);
    }

    public RequestProcessor getRequestProcessor() {
        return requestProcessor;
    }

    public Context getCtx() {
        return ctx;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setStatusListener(PPDelegate statusListener) {
        this.statusListener = statusListener;
    }

    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The device's IMEI, or "" when the app may not read it or does not use it. */
    public String getTelephonyDeviceId() {
        // The result is "" rather than null on every path: a flag is off, permission is missing,
        // or the platform returned null.
        String id = null;
        if (config.optionalConfig.useImei && imeiUsed) {
            try {
                id = getTelephonyManager().getDeviceId();
            } catch (SecurityException e) {
                PPLog.w("pplus", "no permission to read the device id");
            }
        }
        return id == null ? "" : id;
    }

    public String getPhoneNumber() {
        try {
            // Returns null without permission; the platform call can also give null.
            return getTelephonyManager().getLine1Number();
        } catch (SecurityException e) {
            PPLog.w("pplus", "no permission to read the phone number");
            return null;
        }
    }

    /**
     * synchronized so concurrent first calls store one value. After that the value stays fixed
     * even if setConfig later changes shareUdid.
     */
    public synchronized String getUdid() {
        if (udid == null) {
            udid = config.optionalConfig.shareUdid ? UuidManager.getUuid(ctx) : UuidManager.getAloneUuid(ctx);
        }
        return udid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isLoggedIn() {
        return accessToken != null;
    }

    public Member getLoginMember() {
        return loginMember;
    }

    public String getJsonLoginResult() {
        return jsonLoginResult;
    }

    public boolean isRequireAdultAuth() {
        // A null or Y flag gives false, as does a null loginMember.
        return config.adultAuthRequired && loginMember != null && loginMember.getAdultAuthYn() == YN.N;
    }

    public List<AppBanner> getPromotionBannerList() {
        return promotionBannerList;
    }

    public String getExternalSessionId() {
        return externalSessionId;
    }

    public void setExternalSessionId(String externalSessionId) {
        this.externalSessionId = externalSessionId;
    }

    public void setExternalPlatformCode(PlatformCode externalPlatformCode) {
        this.externalPlatformCode = externalPlatformCode;
    }

    public void setExternalAccessToken(String externalAccessToken) {
        this.externalAccessToken = externalAccessToken;
    }

    public void setExternalNickName(String externalNickName) {
        this.externalNickName = externalNickName;
    }

    public void setExternalProfileImgUrl(String externalProfileImgUrl) {
        this.externalProfileImgUrl = externalProfileImgUrl;
    }

    public void setSessionExtraString(String sessionExtraString) {
        this.sessionExtraString = sessionExtraString;
    }

    public void setAllowAnonymous(boolean allowAnonymous) {
        this.allowAnonymous = allowAnonymous;
    }

    public boolean isAllowAnonymous() {
        return allowAnonymous;
    }

    public void setImeiUsed(boolean imeiUsed) {
        this.imeiUsed = imeiUsed;
    }

    public void setUsedDevice(boolean usedDevice) {
        this.usedDevice = usedDevice;
    }

    public boolean isUsedDevice() {
        return usedDevice;
    }

    public void setIntentionalLogout(boolean intentionalLogout) {
        this.intentionalLogout = intentionalLogout;
    }

    // -- login --

    public void registerWithSNS(final ApiCallback<Member> callback, String sdkVersion, final String provider, String providerToken,
            Long memberNo, boolean allowMobileMarketing, boolean allowEmailMarketing, boolean advertiseTerm, boolean advertiseNightTerm) {
        // snsProvider is recorded before notifySnsStatus because notify matches against it. login
        // wraps this adapter, so the token and member are already stored when it runs.
        call("POST", "/members/sns", ApiAuthType.APP_AUTH, JsonObjectWrapper.class, login(new ApiCallbackAdapter<Member>() {
            @Override
            public void onSuccess(Member response) {
                snsProvider = provider;
                notifySnsStatus(true);
                callback.onSuccess(response);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        }), "sdk_version", sdkVersion, "sns_cd", provider, "extern_access_token", providerToken, "member_no", memberNo,
                "udid", getUdid(), "allow_mobile_marketing", allowMobileMarketing, "allow_email_marketing", allowEmailMarketing,
                "advertise_term", advertiseTerm, "advertise_night_term", advertiseNightTerm);
    }

    public void autoLoginWithSNS(ApiCallback<Member> callback, String sdkVersion, String provider, String providerToken) {
        // login stores the returned member and token before callback hears of it.
        call("POST", "/members/autologin", ApiAuthType.APP_AUTH, JsonObjectWrapper.class, login(callback),
                "sdk_version", sdkVersion, "sns_cd", provider, "extern_access_token", providerToken, "udid", getUdid());
    }

    /** Logs in the member of this device, or of the external session when one was set. */
    public void autoLogin(final AutologinCallback callback, String sdkVersion) {
        // login has stored the new member before isRequireAdultAuth reads it. The session and
        // token are kept even on the adult-auth branch.
        call("POST", "/members/autologin", ApiAuthType.APP_AUTH, JsonObjectWrapper.class, login(new ApiCallbackAdapter<Member>() {
            @Override
            public void onSuccess(Member me) {
                if (isRequireAdultAuth()) {
                    callback.onAdultAuthRequired(me);
                } else {
                    callback.onLoginSuccess(me);
                }
            }

            @Override
            public void onError(Throwable t) {
                callback.onFail(t);
            }
        }), "sdk_version", sdkVersion, "udid", getUdid(), "imei", getTelephonyDeviceId(), "used_device", usedDevice,
                "external_platform_session_id", externalSessionId, "external_platform_code", externalPlatformCode,
                "external_access_token", externalAccessToken, "external_nickname", externalNickName,
                "external_profile_img_url", externalProfileImgUrl, "extra_session_info", sessionExtraString);
    }

    public void loginByExternProvider(ApiCallback<Member> callback, String sdkVersion, String provider, String token,
            String tokenSecret, String nickname, String profileImgUrl, boolean advertiseTerm, boolean advertiseNightTerm) {
        call("POST", "/members/extern", ApiAuthType.APP_AUTH, JsonObjectWrapper.class, login(callback),
                "sdk_version", sdkVersion, "sns_cd", provider, "extern_access_token", token, "extern_access_token_secret", tokenSecret,
                "nickname", nickname, "profile_img_url", profileImgUrl, "udid", getUdid(),
                "advertise_term", advertiseTerm, "advertise_night_term", advertiseNightTerm);
    }

    public void loginByAccessToken(ApiCallback<Member> callback, String sdkVersion, String token) {
        // check_token carries the token to be exchanged for a session; success replaces the stored
        // login.
        call("POST", "/members/token", ApiAuthType.APP_AUTH, JsonObjectWrapper.class, login(callback),
                "sdk_version", sdkVersion, "check_token", token, "udid", getUdid());
    }

    public void loginById(ApiCallback<Member> callback, String id, String password) {
        call("POST", "/members/login", ApiAuthType.APP_AUTH, JsonObjectWrapper.class, login(callback),
                "x_auth_username", id, "x_auth_password", password, "udid", getUdid());
    }

    /** The member passed the certification page: the server marks the member adult-certified. */
    public void approveMember(ApiCallback<Member> callback) {
        // The answer is a full login result, so login replaces the stored member and token.
        call("POST", "/members/approve", ApiAuthType.TOKEN_AUTH, JsonObjectWrapper.class, login(callback));
    }

    /** Gives the logged-in guest member an id and password; the member is no longer anonymous. */
    public void mergeMember(ApiCallback<Member> callback, AuthInfo authInfo, String id, String password) {
        // The answer replaces the stored login, as after any login.
        call("POST", "/members/merge", ApiAuthType.TOKEN_AUTH, JsonObjectWrapper.class, login(callback),
                "auth_key", authInfo.getAuthKey(), "x_auth_username", id, "x_auth_password", password);
    }

    public void logout(ApiCallback<Boolean> callback) {
        // The session is cleared only on success; on error the token stays and isLoggedIn is still
        // true.
        call("POST", "/members/logout", ApiAuthType.TOKEN_AUTH, Boolean.class, loggedOut(callback));
    }

    /** mode "unregister" deletes the member (a guest only without a provider), "revoke" disconnects the provider. */
    public void leave(ApiCallback<Boolean> callback, String mode, String provider) {
        // Success clears the session just like logout.
        call("POST", "/members/leave", ApiAuthType.TOKEN_AUTH, Boolean.class, loggedOut(callback), "mode", mode, "sns_cd", provider);
    }

    public void logoutByExternProvider(String provider, ApiCallback<Boolean> callback) {
        // provider is not used; this is logout.
        logout(callback);
    }

    public void logoutWithSNS(ApiCallback<Boolean> callback) {
        logout(callback);
    }

    public void requireAuthInfo(ApiCallback<AuthInfo> callback) {
        call("POST", "/members/auth_info", ApiAuthType.TOKEN_AUTH, AuthInfo.class, callback);
    }

    public void getDeviceUsed(ApiCallback<DeviceUsed> callback) {
        call("GET", "/devices/used", ApiAuthType.APP_AUTH, DeviceUsed.class, callback,
                "udid", getUdid(), "imei", getTelephonyDeviceId());
    }

    public void resetDevice() {
        // The empty adapter drops both outcomes, so the caller gets no signal of success or
        // failure.
        call("POST", "/devices/reset", ApiAuthType.APP_AUTH, Boolean.class, new ApiCallbackAdapter<Boolean>(), "udid", getUdid());
    }

    // -- service --

    public void agreePolicy(ApiCallback<Boolean> callback, boolean mobileMarketing, boolean emailMarketing) {
        call("POST", "/devices/policy", ApiAuthType.APP_AUTH, Boolean.class, callback,
                "udid", getUdid(), "allow_mobile_marketing", mobileMarketing, "allow_email_marketing", emailMarketing);
    }

    /** A request of the game's own to a path of the API host; the answer is the body's text. */
    public void request(final ApiCallback<String> callback, String url, String method, String charset, boolean https, String json) {
        // Unlike call there is no auth type or parameter map, exec gets null params, and failures
        // are not logged. The processor is taken now, so a later setConfig does not redirect this
        // request.
        final CustomUrlRequest request = new CustomUrlRequest(url, method, charset, https, json);
        final RequestProcessor processor = requestProcessor;
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    answer(callback, processor.exec(request, null), null);
                } catch (Throwable t) {
                    answer(callback, null, t);
                }
            }
        });
    }

    public void setAdvertisePolicy(boolean advertiseTerm, boolean advertiseNightTerm, ApiCallback<Boolean> callback) {
        call("POST", "/devices/advertise", ApiAuthType.APP_AUTH, Boolean.class, callback,
                "udid", getUdid(), "advertise_term", advertiseTerm, "advertise_night_term", advertiseNightTerm);
    }

    public void inspectionCheck(ApiCallback<Inspection> callback) {
        call("GET", "/inspection", ApiAuthType.APP_AUTH, Inspection.class, callback);
    }

    public void listPromotionBanners(final ApiCallback<List<AppBanner>> callback, String payload) {
        // The anonymous TypeToken subclass keeps List<AppBanner> available for parsing at runtime.
        call("GET", "/banners", ApiAuthType.APP_AUTH, new TypeToken<List<AppBanner>>() {}.getType(), new ApiCallback<List<AppBanner>>() {
            @Override
            public void onSuccess(List<AppBanner> response) {
                // Stored before the caller's callback, so the getter already returns the new list
                // inside it.
                promotionBannerList = response;
                callback.onSuccess(response);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        }, "payload", payload);
    }

    public void listCrackApps(ApiCallback<List<String>> callback) {
        call("GET", "/crack_apps", ApiAuthType.APP_AUTH, new TypeToken<List<String>>() {}.getType(), callback);
    }

    public void sendReferrer(String referrer, String timestamp, ApiCallback<String> callback) {
        call("POST", "/referrers", ApiAuthType.APP_AUTH, String.class, callback,
                "udid", getUdid(), "referrer", referrer, "timestamp", timestamp);
    }

    public void sendInvitationReferrer(String referrer, ApiCallback<String> callback) {
        // TOKEN_APP_AUTH, like the push and pay calls.
        call("POST", "/referrers/invitation", ApiAuthType.TOKEN_APP_AUTH, String.class, callback, "referrer", referrer);
    }

    /**
     * Sends the device's contacts (name and MD5 of the number) and returns this request's id at once.
     */
    public long exportContacts(ApiCallback<Long> callback) {
        JSONArray contacts = new JSONArray();
        // Contacts are read on the caller's thread before anything is queued. Each phone row is
        // one entry, so a contact with two numbers is sent twice.
        Cursor cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        try {
            // A null cursor sends an empty array.
            while (cursor != null && cursor.moveToNext()) {
                // Columns follow the projection: 0 is the display name, 1 is the number hashed
                // with Util.getMd5.
                contacts.put(new JSONObject().put("name", cursor.getString(0)).put("phone_md5", Util.getMd5(cursor.getString(1))));
            }
        } catch (Exception e) {
            // A failure while reading stops the loop, but the rows gathered so far are still sent.
            PPLog.w("pplus", "reading contacts failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The id is returned before the server answers; the callback later gets the server's Long.
        long requestId = exportRequestIds.incrementAndGet();
        call("POST", "/contacts", ApiAuthType.TOKEN_AUTH, Long.class, callback,
                "request_id", requestId, "contacts", contacts.toString());
        return requestId;
    }

    /** The cached profile image of the contact whose number has this MD5, or null. */
    public Bitmap getContactsProfileImage(String md5) {
        // Reads only the disk cache and never goes to the network.
        return PPImageCache.getBitmapFromDiskCache(md5);
    }

    // -- push --

    public void registerGCM(String regId, boolean register, ApiCallback<RegisterTokenResult> callback) {
        call("POST", "/push/register", ApiAuthType.TOKEN_APP_AUTH, RegisterTokenResult.class, callback,
                "reg_id", regId, "register", register);
    }

    public void setPushAllow(ApiCallback<String> callback, Boolean isAllow) {
        // isAllow must not be null, because it is unboxed here; it is sent as Y or N.
        call("POST", "/push/allow", ApiAuthType.TOKEN_APP_AUTH, String.class, callback, "allow", isAllow ? YN.Y : YN.N);
    }

    // -- purchase --

    public void getPayLimit(ApiCallback<PayLimitResult> callback, String storeInAppId, boolean isFirstPay) {
        // The pay and push calls use TOKEN_APP_AUTH.
        call("GET", "/pay/limit", ApiAuthType.TOKEN_APP_AUTH, PayLimitResult.class, callback,
                "store_inapp_id", storeInAppId, "first_pay", isFirstPay);
    }

    public void getPayLimitCi(ApiCallback<PayLimitResult> callback, String storeInAppId, boolean isFirstPay, String ci, String ciIssueDate) {
        call("GET", "/pay/limit", ApiAuthType.TOKEN_APP_AUTH, PayLimitResult.class, callback,
                "store_inapp_id", storeInAppId, "first_pay", isFirstPay, "ci", ci, "ci_issue_date", ciIssueDate);
    }

    // -- profile --

    /** One item of the member's profile, as {type: value}. */
    public void getProfile(String type, ApiCallback<HashMap<String, String>> callback) {
        // The type value goes with the {type} path template; setProfileNickname and
        // setProfileGender use the same template with a value.
        call("GET", "/profile/{type}", ApiAuthType.TOKEN_AUTH, STRING_MAP, callback, "type", type);
    }

    public void getProfileAll(ApiCallback<JsonObjectWrapper> callback) {
        call("GET", "/profile", ApiAuthType.TOKEN_AUTH, JsonObjectWrapper.class, callback);
    }

    public void setProfileNickname(ApiCallback<Boolean> callback, String nickname) {
        call("POST", "/profile/{type}", ApiAuthType.TOKEN_AUTH, Boolean.class, callback, "type", "nickname", "value", nickname);
    }

    public void getProfileNickname(ApiCallback<HashMap<String, String>> callback) {
        getProfile("nickname", callback);
    }

    public void setProfileGender(ApiCallback<Boolean> callback, String gender) {
        call("POST", "/profile/{type}", ApiAuthType.TOKEN_AUTH, Boolean.class, callback, "type", "gender", "value", gender);
    }

    public void getProfileGender(ApiCallback<HashMap<String, String>> callback) {
        getProfile("gender", callback);
    }

    /** Uploads the image file as the member's profile image; the member's image url follows. */
    public void uploadProfileImage(final ApiCallback<Boolean> callback, String path) {
        String image;
        try {
            // The whole file is read and Base64-encoded without line breaks on the caller's
            // thread. A read failure calls onError at once on this thread, not on the handler.
            image = Base64.encodeToString(EntityUtils.toByteArray(new FileEntity(new File(path))), Base64.NO_WRAP);
        } catch (IOException e) {
            callback.onError(e);
            return;
        }
        call("POST", "/profile/image", ApiAuthType.TOKEN_AUTH, String.class, new ApiCallback<String>() {
            @Override
            public void onSuccess(String url) {
                // Runs on the handler and needs a logged-in member, since loginMember is used
                // directly. The server's url is stored, and the caller receives only true.
                loginMember.setProfileImgUrl(url);
                callback.onSuccess(true);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        }, "image", image);
    }

    // -- helpers --

    private <T> void call(String method, String path, ApiAuthType authType, Type resultType, final ApiCallback<T> callback,
            Object... params) {
        // params alternate keys and values, as every caller passes them.
        final ApiRequest<T> request = new ApiRequest<T>(method, path, authType, resultType);
        final Map<String, Object> paramMap = Util.newMap(params);
        // Taken now, so a setConfig before the task runs does not change where this request goes.
        final RequestProcessor processor = requestProcessor;
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any Throwable from exec, parsing errors included, is logged with the url and
                    // reaches onError.
                    answer(callback, processor.exec(request, paramMap), null);
                } catch (Throwable t) {
                    PPLog.w("pplus_network", "request failed: " + request.getRawUrl(), t);
                    answer(callback, null, t);
                }
            }
        });
    }

    private <T> void answer(final ApiCallback<T> callback, final T result, final Throwable error) {
        // Every callback runs on the handler's thread in posting order, and exactly one of
        // onSuccess and onError runs per request.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    /** Keeps the login result (the member with its access token) before the callback hears of it. */
    private ApiCallback<JsonObjectWrapper> login(final ApiCallback<Member> callback) {
        return new ApiCallback<JsonObjectWrapper>() {
            @Override
            public void onSuccess(JsonObjectWrapper response) {
                // The raw JSON, the parsed Member and its token are stored before the callback, so
                // the callback and anything it calls see the new session.
                jsonLoginResult = response.getJsonObject().toString();
                loginMember = Util.getGson().fromJson(response.getJsonObject(), Member.class);
                accessToken = loginMember.getAccessToken();
                callback.onSuccess(loginMember);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        };
    }

    private ApiCallback<Boolean> loggedOut(final ApiCallback<Boolean> callback) {
        return new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean response) {
                // Runs for any Boolean the server returns, false included. snsProvider is kept, so
                // notifySnsStatus below can still name the provider.
                accessToken = null;
                loginMember = null;
                jsonLoginResult = null;
                intentionalLogout = true;
                notifySnsStatus(false);
                callback.onSuccess(response);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        };
    }

    /**
     * Matches SnsService names against snsProvider exactly. Nothing is sent when snsProvider is
     * null or matches no constant, or when there is no listener. Only registerWithSNS sets
     * snsProvider, so other logins do not notify.
     */
    private void notifySnsStatus(boolean connected) {
        for (SnsService service : SnsService.values()) {
            if (service.name().equals(snsProvider) && statusListener != null) {
                statusListener.onSnsConnectStatusChanged(service, connected);
            }
        }
    }
}
