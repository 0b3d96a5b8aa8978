/*
 * Connects an Android app to the SDK core. It turns login, purchase, banner, profile, invitation,
 * push and configuration calls into PPCore API requests or launches of SDK activities, and reports
 * results as JSON strings built by JSONManager, through a PPCallback or the main delegate. Shared
 * state is the static singleton that each initialize replaces, a few static flags, CallbackManager
 * slots that turn away a second call while one is pending, and SharedPreferences files that hold
 * install and invitation referrers. initialize must run first because the constructor initializes
 * PPCore, and setProperties then rebuilds the PPConfig. Every successful login ends in the same
 * post-processing: GCM registration, an optional retry of unfinished purchases, and sending the
 * invitation referrer.
 */
package com.brareno.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.PPCallback;
import com.brareno.core.PPConfig;
import com.brareno.core.PPConfig.ApiServer;
import com.brareno.core.PPConfig.OptionalConfig;
import com.brareno.core.PPConfig.PG;
import com.brareno.core.PPConfig.ScreenOrientation;
import com.brareno.core.PlatformCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.ReferrerReceiver;
import com.brareno.core.internal.model.AutologinCallback;
import com.brareno.core.internal.model.DeviceUsed;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.AuthInfo;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.Inspection;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.YN;
import com.brareno.google.android.gcm.GCMRegistrar;
import com.brareno.ui.activity.PPCustomerCenter;
import com.brareno.ui.activity.PPInspection;
import com.brareno.ui.activity.PPPromotionBanner;
import com.brareno.ui.activity.PPPurchaseActivity;
import com.brareno.ui.activity.PPTermsAndPolicy;
import com.brareno.ui.activity.login.LoginControllerDataStore;
import com.brareno.ui.activity.login.PPLogin;
import com.brareno.ui.activity.login.PPMemberApprove;
import com.brareno.ui.activity.login.PPMemberMerge;
import com.brareno.ui.activity.login.PPPublisherPolicy;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.CheckDeviceContacts;
import com.brareno.ui.internal.ExtendedToastInfo;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.ResourceUtil;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.sns.login.PPSnsOAuth;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final, with a private constructor, so the only way to get an instance is initialize, which keeps
 * the newest one in the static field below.
 */
public final class PPImpl implements PP {

	public static final int RESULT_OK_ALREADY_PURCHASED = 1123899;
	public static final int RESULT_CODE_DISCONNECTED_PURCHASE_TRANSACTION = 1123900;
	public static final int RESULT_CODE_ERR_MOBILE_GAMEAUTH = 1123901;

	/**
	 * Set to true by _login and openDashboard; nothing in this class sets either of them back to
	 * false.
	 */
	public static boolean loginAPICalled = false;
	public static boolean dashboardAPIalled = false;
	/**
	 * Starts true and is overwritten whenever setPropertiesToCore receives the
	 * "enable_camera_gallery_profile" key.
	 */
	public static boolean enableCameraGalleryProfile = true;

	/**
	 * Replaced on every initialize call, so any reference obtained earlier keeps pointing at the
	 * older object with its own delegate and purchase map.
	 */
	private static PP instance = null;

	/**
	 * Null until setMainDelegate runs, so the constructor hands a null delegate to PPCore.init,
	 * and openMemberApprove depends on this having been set.
	 */
	private PPDelegate delegate;
	/**
	 * Store-specific application ids are collected here by setPropertiesToCore; initializePurchase
	 * replaces the whole map, and later property keys are then put into the caller's map.
	 */
	private Map<String, Object> purchaseInitMap = new HashMap<String, Object>();

	/**
	 * Runs only from initialize. It logs the UI version, schedules the AsyncTask warm-up,
	 * initializes the core with a fixed configuration and loads resources.
	 */
	private PPImpl(Context ctx, Handler handler) {
		Log.i("pplus_ui", String.format("PP-Ui initialize, Version : %s", "1.8 160628"));

		// Only posts a Runnable to the main looper, so the class load inside it happens after the
		// constructor returns.
		errorHandlingForUnity();
		PPConfig.OptionalConfig optionalConfig = new OptionalConfig();
		// This configuration (app id 1, ApiServer.QA, no adult auth, default optional settings)
		// stays in effect until setPropertiesToCore builds a new PPConfig from the properties and
		// installs it with setConfig.
		PPCore.init(ctx, new PPConfig(1, "test_app_key", "test_app_secret", ApiServer.QA, false, optionalConfig), handler, delegate);

        ResourceUtil.init(ctx);
    }

	/**
	 * Same effect as passing "request_timeout" to setProperties, but usable without building JSON.
	 */
	public static void setRequestTimeout(int timeoutInMillis) {
		PPCore.setRequestTimeout(timeoutInMillis);
	}

	// may called several time
	public static synchronized PP initialize(Context ctx, Handler handler) {
		// Because initialize is synchronized on the class, like getInstanceIfValid, a reader never
		// sees a half-assigned field; each call still builds a whole new PPImpl and re-runs
		// PPCore.init.
		UIHelper.resetScreenOrientation();

		instance = new PPImpl(ctx, handler);
		return instance;
	}

	/**
	 * Does no validity check despite its name: it returns null before the first initialize, and
	 * the callers in this class cast the result to PPImpl without testing it.
	 */
	public static synchronized PP getInstanceIfValid() {
		return instance;
	}

	/**
	 * Entry to the full login UI, in order: a GET_ACCOUNTS check that fails with code 900 and the
	 * permission name, the LOGIN slot, the emulator check, and then the inspection check with
	 * loginAction true, which leads on to _login.
	 */
	@Override
	public void login(Activity act, PPCallback callback) {
		if (!hasPermission(act, Manifest.permission.GET_ACCOUNTS)) {
			callback.onError(JSONManager.composeDelegateMsg(900,
					Util.newMap("permission", Manifest.permission.GET_ACCOUNTS)));
			return;
		}

		// While an earlier login is pending this returns without touching the new callback, so a
		// second caller gets no reply at all.
		if (CallbackManager.inUse(CallbackManager.LOGIN)) {
			// developers should call sequentially after login complete.
			return;
		}
		// The callback is registered before the emulator check, but that branch ends the process,
		// so the slot only matters on the normal path.
		CallbackManager.put(CallbackManager.LOGIN, callback);

		// Unless the "allow_vm" property set allowVm, a device that Util.isVM reports as an
		// emulator sees this dialog, and login never continues.
		if (!PPCore.getInstance().getConfig().optionalConfig.allowVm && Util.isVM()) {
			Dialog diag = UIHelper.makeConfirmDiag(act,
				"[비정상 접속 안내]\n정상적인 접근 경로로 접속하세요.",
				false,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Process.killProcess(Process.myPid());
					}
				},
				R.string.pp_close
			);
			// Dismissing with back or by cancelling also ends the process, so no path out of the
			// dialog resumes login.
			diag.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Process.killProcess(Process.myPid());
				}
			});

			diag.show();
		} else {
			checkInspection(act, true, null);
		}
	}

	/**
	 * Registers a guest member using the four consent flags stored on the device, passing "guest"
	 * as provider with no token and no member number. The callback is called without a null check.
	 */
	@Override
	public void loginByGuest(Activity act, final PPCallback callback) {

		boolean allowMobileMarketing = Utility.isAgreeMobileServiceEula();
		boolean allowEmailMarketing = Utility.isAgreePrivacyEula();
		boolean advertiseTerm = Utility.isAdvertiseTerm();
		boolean advertiseNightTerm = Utility.isAdvertiseNightTerm();

		PPCore.getInstance().registerWithSNS(new ApiCallbackAdapter<Member>() {

			@Override
			public void onSuccess(Member response) {
				PPLog.d("pplus_login", "registerWithSNS api call success!");
				// Recording the guest provider makes isAvailableGuestLogin return false from now
				// on. The access-token key is left unset, so loginByMemberChoice will still refuse
				// to run after a guest login.
				Utility.setSnsOAuthProvider("snsOAuthProvider", SnsService.guest.name());
				String msg = JSONManager.composeDelegateMsgWithValue(0, PPCore.getInstance().getJsonLoginResult());
				callback.onSuccess(msg);
				// Post-processing runs after the app callback, so the app sees the login result
				// before GCM registration and the purchase retry begin.
				loginPostProcessWithGlobal();
			}

			@Override
			public void onError(Throwable t) {
				PPLog.d("pplus_login", "registerWithSNS api call fail!");
				String msg = JSONManager.composeDelegateMsg(t, null);
				callback.onError(msg);
			}

		}, UIHelper.getSDKVersion(), "guest", null, null, allowMobileMarketing, allowEmailMarketing, advertiseTerm, advertiseNightTerm);
	}

	/**
	 * Only the "google" provider needs GET_ACCOUNTS. The OAuth screen itself carries on the flow,
	 * receiving the provider name and the fixed action "register"; the callback waits in the
	 * SNS_OAUTH slot.
	 */
	@Override
	public void loginBySNS(Activity act, String snsProvider, PPCallback callback) {
		if ("google".equals(snsProvider)
				&& !hasPermission(act, Manifest.permission.GET_ACCOUNTS)) {
			callback.onError(JSONManager.composeDelegateMsg(900,
					Util.newMap("permission", Manifest.permission.GET_ACCOUNTS)));
			return;
		}

		if (CallbackManager.inUse(CallbackManager.SNS_OAUTH)) {
			// developers should call sequentially after login complete.
			return;
		}
		CallbackManager.put(CallbackManager.SNS_OAUTH, callback);

		Intent i = new Intent(act, PPSnsOAuth.class);

		i.putExtra("SNS_PROVIDER", snsProvider);
		i.putExtra("SNS_ACTION", "register");

		act.startActivity(i);
	}

	/**
	 * Asks the core to log in again with stored SNS credentials, passing null for its last two
	 * arguments. It reports through the callback directly without a CallbackManager slot, so
	 * concurrent calls are not turned away.
	 */
	@Override
	public void autologinWithSNS(Activity act, final PPCallback callback) {

		PPCore.getInstance().autoLoginWithSNS(new ApiCallbackAdapter<Member>() {

			@Override
			public void onSuccess(Member response) {
				PPLog.d("pplus_login", "autologinWithSNS api call success!");
				String msg = JSONManager.composeDelegateMsgWithValue(0, PPCore.getInstance().getJsonLoginResult());
				callback.onSuccess(msg);
				loginPostProcessWithGlobal();
			}

			@Override
			public void onError(Throwable t) {
				PPLog.d("pplus_login", "autologinWithSNS api call fail!");
				String msg = JSONManager.composeDelegateMsg(t, null);
				callback.onError(msg);
			}

		}, UIHelper.getSDKVersion(), null, null);
	}

	/**
	 * Night-time advertising consent only counts when general consent is given: (false, true) is
	 * sent as (false, false). The local record and the toast happen only on success; on failure
	 * the adapter's default handling runs and nothing is saved.
	 */
	@Override
	public void setAdvertisePolicy(final boolean advertiseTerm, final boolean advertiseNightTerm) {

		final boolean nightTerm = (advertiseTerm ? advertiseNightTerm : false);

		PPCore.getInstance().setAdvertisePolicy(advertiseTerm, nightTerm, new ApiCallbackAdapter<Boolean>() {

			@Override
			public void onSuccess(Boolean response) {

				// save advertise policy agree state
				Utility.setAgreeAdvertise(advertiseTerm, nightTerm, System.currentTimeMillis() / 1000L);

				UIHelper.makeEulaConfirmToast(PPCore.getInstance().getCtx(), advertiseTerm, nightTerm);
			}
		});
	}
	
	/**
	 * Re-registers with the provider and access token that the token variant of loginBySNS saved,
	 * adding the chosen memberNo. If either stored value is missing it fails at once with
	 * API_ERR_AUTH_SSN_PROVIDER_FAULT and no request is made.
	 */
	@Override
	public void loginByMemberChoice(Activity act, final Long memberNo, final PPCallback callback) {

		String provider = Utility.getSnsOAuthProvider("snsOAuthProvider");
		String providerToken = Utility.getSnsOAuthProvider("snsOAuthProviderAccessToken");

		if (provider == null || providerToken == null) {
			PPLog.d("pplus_login", "fail to call loginByMemberChoice: no provider or provider access token!");
			callback.onError(JSONManager.composeDelegateMsg(new ApiFailException(ErrorCode.API_ERR_AUTH_SSN_PROVIDER_FAULT), null));
			return;
		}

		boolean allowMobileMarketing = Utility.isAgreeMobileServiceEula();
		boolean allowEmailMarketing = Utility.isAgreePrivacyEula();
		boolean advertiseTerm = Utility.isAdvertiseTerm();
		boolean advertiseNightTerm = Utility.isAdvertiseNightTerm();

		PPCore.getInstance().registerWithSNS(new ApiCallbackAdapter<Member>() {

			@Override
			public void onSuccess(Member response) {
				PPLog.d("pplus_login", "registerWithSNS api call success!");
				String msg = JSONManager.composeDelegateMsgWithValue(0, PPCore.getInstance().getJsonLoginResult());
				callback.onSuccess(msg);
				loginPostProcessWithGlobal();
			}

			@Override
			public void onError(Throwable t) {
				PPLog.d("pplus_login", "registerWithSNS api call fail!");
				String msg = JSONManager.composeDelegateMsg(t, null);
				callback.onError(msg);
			}

		}, UIHelper.getSDKVersion(), provider, providerToken, memberNo, allowMobileMarketing, allowEmailMarketing, advertiseTerm, advertiseNightTerm);
	}

	/**
	 * Saves provider and token before the request and keeps them whatever the outcome, which is
	 * what lets a later loginByMemberChoice reuse them. A null callback is allowed;
	 * post-processing still runs on success.
	 */
	@Override
	public void loginBySNS(Activity act, String snsProvider, String snsProviderAccessToken, final PPCallback callback) {

		PPLog.d("pplus_login", "loginBySNS with access token! provider:" + snsProvider);

		Utility.setSnsOAuthProvider("snsOAuthProvider", snsProvider);
		Utility.setSnsOAuthProvider("snsOAuthProviderAccessToken", snsProviderAccessToken);

		boolean allowMobileMarketing = Utility.isAgreeMobileServiceEula();
		boolean allowEmailMarketing = Utility.isAgreePrivacyEula();
		boolean advertiseTerm = Utility.isAdvertiseTerm();
		boolean advertiseNightTerm = Utility.isAdvertiseNightTerm();

		PPCore.getInstance().registerWithSNS(new ApiCallbackAdapter<Member>() {

			@Override
			public void onSuccess(Member response) {
				PPLog.d("pplus_login", "registerWithSNS api call success!");
				if (callback != null) {
					String msg = JSONManager.composeDelegateMsgWithValue(0, PPCore.getInstance().getJsonLoginResult());
					callback.onSuccess(msg);
				}
				loginPostProcessWithGlobal();
			}

			@Override
			public void onError(Throwable t) {
				PPLog.d("pplus_login", "registerWithSNS api call fail!");
				if (callback != null) {
					String msg = JSONManager.composeDelegateMsg(t, null);
					callback.onError(msg);
				}
			}

		}, UIHelper.getSDKVersion(), snsProvider, snsProviderAccessToken, null, allowMobileMarketing, allowEmailMarketing, advertiseTerm, advertiseNightTerm);
	}

	/**
	 * Unlike the SNS paths, only the two advertising flags are read here; the mobile and email
	 * consent flags are not sent. A null callback is allowed.
	 */
	@Override
	public void loginByExternProvider(String externProvider, String externProviderToken, String externProviderTokenSecret,
									  String externProviderUserNickname, String externProviderUserProfileImageUrl, final PPCallback callback) {


		boolean advertiseTerm = Utility.isAdvertiseTerm();
		boolean advertiseNightTerm = Utility.isAdvertiseNightTerm();

		PPCore.getInstance().loginByExternProvider(new ApiCallbackAdapter<Member>() {

			@Override
			public void onSuccess(Member response) {
				PPLog.d("pplus_login", "loginByExternPovider api call success!");
				if (callback != null) {
					String msg = JSONManager.composeDelegateMsgWithValue(0, PPCore.getInstance().getJsonLoginResult());
					callback.onSuccess(msg);
				}
				loginPostProcessWithGlobal();
			}

			@Override
			public void onError(Throwable t) {
				PPLog.d("pplus_login", "loginByExternPovider api call fail!");
				if (callback != null) {
					String msg = JSONManager.composeDelegateMsg(t, null);
					callback.onError(msg);
				}
			}

		}, UIHelper.getSDKVersion(), externProvider, externProviderToken, externProviderTokenSecret,
		externProviderUserNickname, externProviderUserProfileImageUrl, advertiseTerm, advertiseNightTerm);
	}

	/**
	 * Logs in from an access token the app already holds. A null callback is allowed, and
	 * post-processing runs on success either way.
	 */
	@Override
	public void loginByAccessToken(String accessToken, final PPCallback callback) {

		PPCore.getInstance().loginByAccessToken(new ApiCallbackAdapter<Member>() {

			@Override
			public void onSuccess(Member response) {
				PPLog.d("pplus_login", "loginByAccessToken api call success!");
				if (callback != null) {
					String msg = JSONManager.composeDelegateMsgWithValue(0, PPCore.getInstance().getJsonLoginResult());
					callback.onSuccess(msg);
				}
				loginPostProcessWithGlobal();

			}

			@Override
			public void onError(Throwable t) {
				PPLog.d("pplus_login", "loginByAccessToken api call fail!");
				if (callback != null) {
					String msg = JSONManager.composeDelegateMsg(t, null);
					callback.onError(msg);
				}
			}

		}, UIHelper.getSDKVersion(), accessToken);
	}

	/**
	 * Shared tail of the callback-style logins; the private loginProcess() does the same three
	 * steps after first clearing the intentional-logout flag and the member's Facebook cookie. The
	 * order is GCM registration, then the optional purchase retry, then the one-shot invitation
	 * referrer.
	 */
	@Override
	public void loginPostProcessWithGlobal() {
		PPLog.d("pplus_login", "loginPostProcessWithGlobal called!");

		((PPImpl) PPImpl.getInstanceIfValid()).startGCMService(PPCore.getInstance().getCtx());

		// Controlled by the "android_use_retry_unfinished_purchase_onlogin" property.
		if (PPCore.getInstance().getConfig().optionalConfig.useRetryUnfinishedPurchaseOnlogin) {
			// retry unfinished purchase at login time
			getInstanceIfValid().retryUnfinishedPurchase();
		}
		invitationReferrer();
	}
	
	/**
	 * Local policy agreement and the push-allow value are cleared before the request, so they stay
	 * cleared even when the server call fails. The Boolean result reaches the callback as the
	 * string "true" or "false".
	 */
	@Override
	public void logoutByExternProvider(String externProvider, final PPCallback callback) {

		Utility.setAgreeAllPolicy(false);
		Utility.removeLocalPushAllow();

		PPCore.getInstance().logoutByExternProvider(externProvider, new ApiCallbackAdapter<Boolean>() {

			@Override
			public void onSuccess(Boolean response) {
				if (callback != null) {
					callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, (response ? "true" : "false")));
				}
			}

			@Override
			public void onError(Throwable t) {
				if (callback != null) {
					callback.onError(JSONManager.composeDelegateMsg(t, null));
				}
			}
		});
	}

	/**
	 * The stored access token is removed before the slot check, so even a call turned away as a
	 * duplicate clears it. Results go out through JSONManager's logout hooks rather than straight
	 * to this callback, which waits in the LOGOUT slot.
	 */
	@Override
	public void logoutWithSNS(final Activity act, final PPCallback callback) {

		Utility.removeSnsOAuthProvider("snsOAuthProviderAccessToken");

		if (CallbackManager.inUse(CallbackManager.LOGOUT)) {
			return;
		}
		CallbackManager.put(CallbackManager.LOGOUT, callback);

		PPCore.getInstance().logoutWithSNS(new ApiCallbackAdapter<Boolean>() {

			@Override
			public void onSuccess(Boolean result) {
				JSONManager.invokeOnLogout();
			}

			@Override
			public void onError(Throwable t) {
				JSONManager.invokeOnLogoutFail(t);
			}

		});
	}

	/**
	 * Every way this can fail reports through invokeOnViewClose(1) instead of throwing: a null or
	 * empty list, a failure to build the intent, or a keyword with no matching banner. With no
	 * keyword, no index extra is added.
	 */
	private void processPromotionBanner(Activity act, List<AppBanner> banners, String keyword) {
		if (banners == null || banners.size() == 0) {
			JSONManager.invokeOnViewClose(1);
			PPLog.w("[openPromotionBanner]. there isn't banner.");
			return;
		}

		Intent i = null;
		try {
			i = new Intent(act, PPPromotionBanner.class);
		} catch (Exception e) {
			PPLog.w("in processPromotionBanner : " + e.toString());
			JSONManager.invokeOnViewClose(1);
			return;
		}
		if (keyword != null && keyword.length() > 0) {
			// A negative index means no banner matches the keyword, for example a keyword that
			// none of the loaded banners carries.
			int idx = UIHelper.getKeywordBannerIdx(act, keyword);
			if (idx < 0) {
				JSONManager.invokeOnViewClose(1);
				PPLog.w("[openPromotionBanner]. there isn't matched banner.");
				return;
			}
			i.putExtra("APPBANNER_IDX", idx);
		}

		act.startActivity(i);
	}

	/**
	 * Gates both login and banner display on maintenance status. An API error, or any exception
	 * while reading the response, falls through to the normal action, so a failed check never
	 * blocks the user. The inspection screen receives the original intent as extras so it can
	 * resume it.
	 */
	private void checkInspection(final Activity act, final boolean loginAction, final String bannerKeyword) {

		PPCore.getInstance().inspectionCheck(new ApiCallbackAdapter<Inspection>() {

			@Override
			public void onError(Throwable e) {
				doActionByCheckInspection(act, loginAction, bannerKeyword);
			}

			@Override
			public void onSuccess(Inspection response) {
				// The long app id is turned into text for the list lookups, for example 1 becomes
				// "1".
				String appId = PPCore.getInstance().getConfig().appId + "";
				boolean gotoInspectPage = false;
				try {
					// if the app is included in disable apps list, do nothing
					gotoInspectPage = response.getOpenYn() == YN.Y && !response
							.isDisableApps(appId);
				} catch (Exception e) {
					PPLog.d("inspectionCheck error:" + e);
				}

				if (gotoInspectPage) {
					Intent inspectIntent = new Intent(act, PPInspection.class);
					inspectIntent.putExtra("BUNDLE_KEY_INSPECTION_LOGIN_ACTION", loginAction);
					inspectIntent.putExtra("BUNDLE_KEY_INSPECTION_BANNER_KEYWORD", bannerKeyword);
					inspectIntent.putExtra("BUNDLE_KEY_INSPECTION_NOTI_URL", response.getNotiUrl());
					inspectIntent.putExtra("BUNDLE_KEY_INSPECTION_NON_KILL", response.isNonKillApps(appId));
					// SINGLE_TOP reuses an inspection screen already on top instead of stacking a
					// second one when the check repeats.
					inspectIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					act.startActivity(inspectIntent);
				} else {
					doActionByCheckInspection(act, loginAction, bannerKeyword);
				}

			}
		});

	}

	/**
	 * Continues whatever checkInspection interrupted: true resumes login, false resumes the banner
	 * request for the saved keyword.
	 */
	private void doActionByCheckInspection(Activity act, boolean loginAction, String bannerKeyword) {
		if (loginAction) {
			// call Login to load next act
			_login(act);
		} else {
			// call banner to load next act
			_openPromotionBanner(act, bannerKeyword);
		}
	}

	/**
	 * Returns true as soon as the banner request is issued, not when a banner appears; a load
	 * error or an empty result is reported through invokeOnViewClose(1). The payload comes from
	 * the value stored by the three-argument openPromotionBanner.
	 */
	public boolean _openPromotionBanner(final Activity act, final String keyword) {
		if (act == null) {
			PPLog.d("pplus", "act is null in openPromotionBanner");
			return false;
		}

		final String payload = Utility.getPromotionBannerPayload();

		PPCore.getInstance().listPromotionBanners(new ApiCallbackAdapter<List<AppBanner>>() {

			@Override
			public void onError(Throwable e) {
				JSONManager.invokeOnViewClose(1);
				PPLog.e("[openPromotionBanner]. cannot load banners.", e);
			}

			@Override
			public void onSuccess(List<AppBanner> result) {
				processPromotionBanner(act, result, keyword);
			}
		}, payload);


		return true;
	}

	/**
	 * Does not touch the stored payload, so the payload from the last three-argument call is sent
	 * again. It returns true whether or not a banner is shown.
	 */
	@Override
	@Deprecated
	public boolean openPromotionBanner(Activity act, String keyword) {
		checkInspection(act, false, keyword);
		return true;
	}

	@Override
	public boolean openPromotionBanner(Activity act, String keyword, String payload) {
		// Stored before the inspection check because _openPromotionBanner reads it back from
		// storage, possibly after the inspection screen has run.
		Utility.setPromotionBannerPayload(payload);
		checkInspection(act, false, keyword);
		return true;
	}

	/**
	 * Changes the optional config in place, so the new value applies to later reads without
	 * rebuilding PPConfig.
	 */
	public void changeOrientation(ScreenOrientation mode) {
		PPCore.getInstance().getConfig().optionalConfig.screenOrientation = mode;
	}

	/**
	 * Returns false when no member is logged in; otherwise it records the call in the static flag
	 * and hands off to UIHelper.
	 */
	@Override
	public boolean openDashboard(final Activity act, int type) {

		if (!isLogin()) {
			return false;
		}

		dashboardAPIalled = true;
		UIHelper.openDashboard(act);
		return true;
	}

	/**
	 * Keeps the caller's map itself, so later property keys and the caller both write into the
	 * same map.
	 */
	public void initializePurchase(Map<String, Object> mapItems) {
		purchaseInitMap = mapItems;
	}

	public Map<String, Object> getPurchaseInitMap() {
		return purchaseInitMap;
	}

	public PPDelegate getDelegate() {
		return delegate;
	}

	/**
	 * Joins the nanoTime digits with an integer from 0 to 999, with no padding. For example,
	 * nanoTime 123456789 and a random 0.4567 give "123456789" + "456" = "123456789456", so lengths
	 * vary.
	 */
	public String generateTransactionID() {
		return "" + System.nanoTime() + (int) (Math.random() * 1000.0);
	}

	/**
	 * Same as the three-argument overload with firstPayYn false.
	 */
	@Override
	public boolean purchase(Activity act, String inappId) {
		return this.purchase(act, inappId, false);
	}

	/**
	 * A true result only means PPPurchaseActivity was started; the purchase outcome comes from
	 * that activity. Without a login it logs an error and returns false.
	 */
	@Override
	public boolean purchase(Activity act, String inappId, boolean firstPayYn) {

		if (!isLogin()) {
			PPLog.e("pplus", "you should log in brareno first, to call PP api");
			return false;
		}

		Intent i = new Intent(act, PPPurchaseActivity.class);
		i.putExtra("INAPP_ID", inappId);
		i.putExtra("FIRST_PAY_YN", firstPayYn);
		act.startActivity(i);

		return true;
	}

	/**
	 * Like the overload above, but also passes the user payload and the ci values under the extra
	 * names "ci" and "ci_issue_date".
	 */
	@Override
	public boolean purchase(Activity act, String inappId, boolean firstPayYn, String userPayload,
			String ci, String ciIssueDate) {

		if (!isLogin()) {
			PPLog.e("pplus", "you should log in brareno first, to call PP api");
			return false;
		}

		Intent i = new Intent(act, PPPurchaseActivity.class);
		i.putExtra("INAPP_ID", inappId);
		i.putExtra("FIRST_PAY_YN", firstPayYn);
		i.putExtra("USER_PAYLOAD", userPayload);
		i.putExtra("ci", ci);
		i.putExtra("ci_issue_date", ciIssueDate);

		act.startActivity(i);

		return true;
	}

	/**
	 * Sends the user payload with FIRST_PAY_YN fixed to false.
	 */
	@Override
	public boolean purchase(Activity act, String inappId, String userPayload) {

		if (!isLogin()) {
			PPLog.e("pplus", "you should log in brareno first, to call PP api");
			return false;
		}

		Intent i = new Intent(act, PPPurchaseActivity.class);
		i.putExtra("INAPP_ID", inappId);
		i.putExtra("FIRST_PAY_YN", false);
		i.putExtra("USER_PAYLOAD", userPayload);

		act.startActivity(i);

		return true;
	}

	/**
	 * Unlike purchase and openDashboard, this needs no login.
	 */
	@Override
	public boolean openCustomerCenter(final Activity act) {

		Intent i = new Intent(act, PPCustomerCenter.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		act.startActivity(i);

		return true;
	}

	/**
	 * Orientation is reset before the terms screen starts, as initialize and setProperties also
	 * do.
	 */
	@Override
	public void openTermsAndPolicy(Activity act) {
		UIHelper.resetScreenOrientation();

		Intent i = new Intent(act, PPTermsAndPolicy.class);
		act.startActivity(i);
	}

	/**
	 * Only an anonymous member may merge: with no login, or with anonymousYn equal to N, it
	 * reports API_ERR_CONDITION (the second case through an alert). Otherwise it fetches auth info
	 * and opens PPMemberMerge with PREV_ACTIVITY "apicall"; a fetch failure goes to the login-fail
	 * hook.
	 */
	@Override
	public void openMergeToPmangID(final Activity act) {

		if (!isLogin()) {
			JSONManager.invokeOnLoginFail(new ApiFailException(
					ErrorCode.API_ERR_CONDITION.code, ErrorCode.API_ERR_CONDITION.name(), null, ""));
			return;
		}

		// block merge to pmang id - for already pmang id logged-in user
		if (PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.N) {
			UIHelper.showAlertDialogInvokeLoginFail(act,
					new ApiFailException(
							ErrorCode.API_ERR_CONDITION.code, ErrorCode.API_ERR_CONDITION.name(), null, ""),
							act.getString(R.string.pp_pmang_error_msg_already_pmang_loggedin));
			return;
		}

		PPCore.getInstance().requireAuthInfo(new ApiCallbackAdapter<AuthInfo>() {

			@Override
			public void onSuccess(AuthInfo response) {
				Intent intent = new Intent(act, PPMemberMerge.class);
				intent.putExtra("merge_auth_info", response);
				intent.putExtra("PREV_ACTIVITY", "apicall");
				act.startActivity(intent);
			}

			@Override
			public void onError(Throwable t) {
				JSONManager.invokeOnLoginFail(t);
			}

		});

	}

	/**
	 * These alarm and vibration methods pass straight through to Utility with their arguments
	 * unchanged.
	 */
	@Override
	public void registerAlarm(int alarmId, long timeInMillSeconds, String message) {
		Utility.registerAlarm(alarmId, timeInMillSeconds, message);
	}

	@Override
	public void cancelAlarm(int alarmId) {
		Utility.cancelAlarm(alarmId);
	}

	@Override
	public void vibrate(long timeInMillSeconds) {
		Utility.vibrate(timeInMillSeconds);
	}

	@Override
	public void vibrateCancel() {
		Utility.vibrateCancel();
	}

	@Override
	public void vibratePattern(long[] pattern, int repeat) {
		Utility.vibratePattern(pattern, repeat);
	}

	/**
	 * doGCMService treats an empty string from this call as not yet registered.
	 */
	@Override
	public String getGcmRegistrationId() {
		return GCMRegistrar.getRegistrationId(PPCore.getInstance().getCtx());
	}

	/**
	 * Keys match without regard to case ("UDID" works); any other non-empty key returns null, and
	 * a null or empty key throws.
	 */
	@Override
	public String getInfoFromDevice(String itemName) {
		if (TextUtils.isEmpty(itemName)) {
			throw new IllegalArgumentException("itemKey must required.");
		}

		if (itemName.equalsIgnoreCase("udid")) {
			return PPCore.getInstance().getUdid();
		} else if (itemName.equalsIgnoreCase("imei")) {
			return PPCore.getInstance().getTelephonyDeviceId();
		} else if (itemName.equalsIgnoreCase("phone")) {
			return PPCore.getInstance().getPhoneNumber();
		}

		return null;
	}

	/**
	 * Uses the raw offset, which leaves out daylight saving. For UTC+9 the offset is 32400000 ms,
	 * so this returns "32400". The hour value in the log uses integer division, so UTC+5:30 logs
	 * 5.
	 */
	@Override
	public String getTimeZoneOffset() {
		TimeZone tz = TimeZone.getDefault();

		PPLog.d("pplus", "[getTimeZoneOffset] timezone:" + tz.getDisplayName()
				+ ",offset(in seconds):" + tz.getRawOffset() / 1000
				+ ",offset(in hours):" + tz.getRawOffset() / 1000 / 3600);

		return Long.toString(tz.getRawOffset() / 1000);
	}

	/**
	 * Passes a null second parameter, so transactionId must be non-empty or the check below
	 * throws.
	 */
	@Override
	@Deprecated
	public void finishPurchase(String transactionId) {
		this.finishPurchase(transactionId, null);
	}

	/**
	 * At least one identifier is required. Which one is used depends on the store chosen by
	 * "android_target_market": GOOGLEPLAY gets both values, TSTORE and OLLEHMARKET remove the
	 * stored transaction by id only, and any other store does nothing.
	 */
	@Override
	public void finishPurchase(String transactionId, String googlePlayParam) {

		PPLog.w("pplus", "called finishPurchase transaction_id: " + transactionId
				+ ", pay_id:" + googlePlayParam);

		// The check happens before the core lookup, so an empty call throws even when PPCore is
		// missing.
		if (TextUtils.isEmpty(transactionId) && TextUtils.isEmpty(googlePlayParam)) {
			throw new IllegalArgumentException("Transaction id or payId must required.");
		}

		PPCore instance = PPCore.getInstance();
		if (instance == null) {
			PPLog.w("pplus", "PPCore is null");
			return;
		}

		switch (instance.getConfig().optionalConfig.pg) {
			case GOOGLEPLAY:
				Utility.ggFinishPurchase(transactionId, googlePlayParam);
				break;

			case TSTORE:
			case OLLEHMARKET:
				Utility.removeTransaction(transactionId);
				break;

			default:
				break;
		}

	}

	@Override
	public boolean isAdvertiseTerm() {
		return Utility.isAdvertiseTerm();
	}

	@Override
	public boolean isAdvertiseNightTerm() {
		return Utility.isAdvertiseNightTerm();
	}

	/**
	 * On REAL and REAL_GLOBAL servers this does nothing unless PPLog reports forced debug mode.
	 * Elsewhere it clears local publisher-policy agreement first, then resets the device in the
	 * core.
	 */
	@Override
	public void resetDevice() {
		ApiServer srv = PPCore.getInstance().getConfig().targetServer;
		if (srv == ApiServer.REAL || srv == ApiServer.REAL_GLOBAL)  {
			if (!PPLog.checkForcedDebugMode())  {
				return;
			}
		}

		Utility.setAgreePublisherPolicy(false);

		PPCore.getInstance().resetDevice();
	}

	/**
	 * The type is checked here so an empty type throws at once instead of reaching Utility.
	 */
	@Override
	public void getProfile(String type, PPCallback callback) {

		if (TextUtils.isEmpty(type)) {
			throw new IllegalArgumentException("profileType must required.");
		}

		Utility.getProfile(type, callback);
	}

	@Override
	public void getProfileAll(PPCallback callback) {
		Utility.getProfileAll(callback);
	}

	/**
	 * Checks READ_CONTACTS on the core context directly rather than through hasPermission, so on
	 * every API level a denial returns 0 with code 900. Otherwise it returns the core's own return
	 * value, and the result comes later through JSONManager.
	 */
	@Override
	public long exportContacts(final PPCallback callback) {

		if (PPCore.getInstance().getCtx().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			callback.onError(JSONManager.composeDelegateMsg(900, null));
			return 0;
		}
		return PPCore.getInstance().exportContacts(new ApiCallbackAdapter<Long>() {

			@Override
			public void onSuccess(Long response) {
				JSONManager.invokeOnExportContacts(response, callback);
			}

			@Override
			public void onError(Throwable e) {
				JSONManager.invokeOnExportContactsFail(e, callback);
			}
		});
	}

	@Override
	public Bitmap getContactsProfileImage(String md5) {
		return PPCore.getInstance().getContactsProfileImage(md5);
	}
	
	/**
	 * True only while no provider is stored. A guest login stores "guest", so afterwards this is
	 * false until leave removes the provider.
	 */
	@Override
	public boolean isAvailableGuestLogin() {
		return Utility.getSnsOAuthProvider("snsOAuthProvider") == null;
	}
	
	/**
	 * Both unfinished-purchase methods hand off to Utility. Login post-processing also calls the
	 * retry when the matching property is set.
	 */
	@Override
	public void retrieveUnfinishedPurchaseItemCount() {
		Utility.checkUnfinishedTransactionItemCount();
	}
	
	@Override
	public void retryUnfinishedPurchase() {
		Utility.checkUnfinishedTransaction();
	}

	@Override
	public void openFriendBlock(Context ctx) {
		UIHelper.openFriendBlock(ctx);
	}

	/**
	 * Returns silently when no member is logged in or a profile request is already pending, so the
	 * callback gets no reply in either case.
	 */
	@Override
	public void openProfile(final Context ctx, String type, final PPCallback callback) {
		if (!isLogin()) {
			PPLog.e("pplus", "you should log in brareno first, to call PP api");
			return;
		}

		if (CallbackManager.inUse(CallbackManager.OPEN_PROFILE)) {
			return;
		}

		UIHelper.openProfile(ctx, type, callback);
	}

	/**
	 * From Android M on, it returns false without READ_PHONE_STATE before Utility is consulted.
	 */
	@Override
	public boolean checkSMSEnable(Activity act) {
		if (!hasPermission(act, Manifest.permission.READ_PHONE_STATE)) {
			return false;
		}

		return Utility.checkSMSEnabled(act);
	}

	/**
	 * A pending share turns the new call away without a reply; otherwise the callback waits in the
	 * SHARE_INVITATION slot for the result.
	 */
	@Override
	public void shareInvitation(Activity act, boolean asSingleMessage, PPCallback callback) {

		if (CallbackManager.inUse(CallbackManager.SHARE_INVITATION)) {
			return;
		}
		CallbackManager.put(CallbackManager.SHARE_INVITATION, callback);

		Utility.shareInvitation(act, asSingleMessage);
	}

	/**
	 * When every EULA is already agreed, it answers "true" at once without opening UI. A null
	 * callback skips the slot check, so each such call opens the policy screen.
	 */
	@Override
	public void checkPublisherPolicy(Activity act, PPCallback callback) {
		// if whole eula are agreed
		// when call checkPublisherPolicy API
		if (Utility.isAgreeAllEula()) {
			if (callback != null) {
				callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, "true"));
			}
			return;
		}

		if (callback != null)  {
			if (CallbackManager.inUse(CallbackManager.CHECK_TERM_AND_POLICY)) {
				return;
			}
			CallbackManager.put(CallbackManager.CHECK_TERM_AND_POLICY, callback);
		}

		Intent i = new Intent(act, PPPublisherPolicy.class);
		// Request code 1124005 is what the calling activity's onActivityResult receives when the
		// policy screen finishes.
		act.startActivityForResult(i, 1124005);
	}

	/**
	 * The failure without a login goes to the delegate, so setMainDelegate must have been called
	 * first. The approval screen gets state "custom".
	 */
	@Override
	public void openMemberApprove(final Activity act) {
		if (!isLogin()) {
			delegate.onMemberApprovedFail(JSONManager.composeDelegateMsg(new ApiFailException(
					ErrorCode.API_ERR_CONDITION.code, ErrorCode.API_ERR_CONDITION.name(), null, ""), null));
			return;
		}
		Intent intent = new Intent(act, PPMemberApprove.class);
		intent.putExtra("state", "custom");
		act.startActivity(intent);
	}

	/**
	 * Optional add-on: when the class cannot be loaded, loadClass prints the stack trace and this
	 * returns. The static method is invoked with a null receiver, and any reflection error is
	 * printed and swallowed.
	 */
	@Override
	public void setExternReferrer(Activity act) {
		Class<?> referrerClass = loadClass("com.brareno.sns.ExternReferrer");
		if (referrerClass == null) {
			return;
		}

		try {
			Method setExternReferrer = referrerClass.getMethod("setExternReferrer", Activity.class);
			if (setExternReferrer != null) {
				setExternReferrer.invoke(null, act);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Before API 16, AsyncTask's static handler is tied to the looper of the thread that first
	 * loads the class. Loading it from a Runnable on the main looper makes that the main thread
	 * even when initialize runs elsewhere.
	 */
	private void errorHandlingForUnity() {
		android.os.Handler errorHandler = new android.os.Handler(Looper.getMainLooper());

		errorHandler.post(new Runnable() {
			@Override
			public void run() {
				// AsyncTask needs to be initialized on the
				// Main Thread.
				if (android.os.Build.VERSION.SDK_INT < 16) {
					try {
						Class.forName("android.os.AsyncTask");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Also registers the delegate as the core's status listener, so both share the same object.
	 */
	@Override
	public void setMainDelegate(PPDelegate d) {
		this.delegate = d;
		PPCore.getInstance().setStatusListener(this.delegate);
	}

	public boolean isLogin() {
		return PPCore.getInstance().isLoggedIn();
	}

	public String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Turns a JSON object into a map. Each value passes through Utility.checkEnumProperties,
	 * because setPropertiesToCore casts some keys to enum types such as ApiServer and LogLevel. On
	 * a JSON error the keys read so far are still applied.
	 */
	@Override
	@SuppressWarnings({ "unchecked" })
	public void setProperties(String jsonData) {
		Map<String, Object> props = new HashMap<String, Object>();
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			Iterator<?> i = jsonObj.keys();
			String key = "";
			Object value;
			while (i.hasNext()) {
				key = (String) i.next();
				value = jsonObj.get(key);
				// Numbers arrive as the types JSONObject produces, and setPropertiesToCore casts
				// keys such as "app_id" and "request_timeout" to Integer.
				props.put(key, Utility.checkEnumProperties(key, value));
			}
		} catch (JSONException e) {
			PPLog.e("setProperties exception : ", e);
		}

		// This check can throw RuntimeException, in which case the new properties are never
		// applied.
		checkReferrerReceiver(props);
		setPropertiesToCore(props);
		UIHelper.resetScreenOrientation();

		// Check External Crack App
		PPCore.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (PPCore.getInstance().getConfig().optionalConfig.checkCrackTools) {
					checkCrackApps(PPCore.getInstance().getCtx(), PPCore.getInstance().getHandler());
				}
			}
		}, 300L);
	}

	/**
	 * Fetches a list of package names and finds the first one that has a launch intent, meaning it
	 * is installed and launchable. That case shows a long toast and ends the process 5 seconds
	 * later. The break keeps it to one toast and one kill; an empty list or an API error does
	 * nothing.
	 */
	private void checkCrackApps(final Context ctx, final Handler handler) {
		PPCore.getInstance().listCrackApps(new ApiCallbackAdapter<List<String>>() {

			@Override
			public void onError(Throwable e) {
				super.onError(e);
			}

			@Override
			public void onSuccess(List<String> apps) {
				super.onSuccess(apps);

				Log.d("pplus", "App : " + apps);
				PackageManager pm = ctx.getPackageManager();
				for (String app : apps) {
					Intent startIntent = pm.getLaunchIntentForPackage(app);
					if (startIntent != null) {
						Toast.makeText(ctx, app + "은 게임에 지장을 줄 수 있습니다.\n해당 앱을 삭제 하신 후에 게임을 다시 실행하시기 바랍니다.",
										Toast.LENGTH_LONG).show();

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Process.killProcess(Process.myPid());
							}
						}, 5000);

						break;
					}
				}
			}
		});
	}

	/**
	 * Starts from the current config, and only keys present in the map override a value. The
	 * optional config object is changed in place and reused, while the top-level fields go into a
	 * new PPConfig. A value of the wrong type makes its cast throw ClassCastException.
	 */
	public void setPropertiesToCore(Map<String, Object> properties) {

		PPConfig currentCfg = PPCore.getInstance().getConfig();
		OptionalConfig optCfg = currentCfg.optionalConfig;

		long appId = currentCfg.appId;
		String appKey = currentCfg.appKey;
		String appSecret = currentCfg.appSecret;
		ApiServer srv = currentCfg.targetServer;
		boolean adultAuthRequired = currentCfg.adultAuthRequired;

		// app id
		if (properties.containsKey("app_id")) {
			// Read as Integer and then widened to long.
			appId = (Integer) properties.get("app_id");
		}

		// app key
		if (properties.containsKey("app_key")) {
			appKey = (String) properties.get("app_key");
		}

		// app secret
		if (properties.containsKey("app_secret")) {
			appSecret = (String) properties.get("app_secret");
		}

		// Server URL
		if (properties.containsKey("target_server")) {
			srv = (ApiServer) properties.get("target_server");
		}

		// adult auth
		if (properties.containsKey("require_age_verification")) {
			adultAuthRequired = (Boolean) properties.get("require_age_verification");
		}

		// log level
		if (properties.containsKey("log_level")) {
			optCfg.logLevel = (LogLevel) properties.get("log_level");
		}

		// android screen orientation
		if (properties.containsKey("android_screen_orientation")) {
			optCfg.screenOrientation = (ScreenOrientation) properties.get("android_screen_orientation");
			// SENSOR_LANDSCAPE becomes plain LANDSCAPE below Gingerbread (API 9); the
			// customer-center orientation below follows the same rule.
			if (optCfg.screenOrientation == ScreenOrientation.SENSOR_LANDSCAPE && Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				optCfg.screenOrientation = ScreenOrientation.LANDSCAPE;
			}
		}

		// allow VM
		if (properties.containsKey("allow_vm")) {
			optCfg.allowVm = (Boolean) properties.get("allow_vm");
		}

		// oldPolicy
		if (properties.containsKey("old_policy")) {
			optCfg.oldPolicy = (Boolean) properties.get("old_policy");
		}

		// share udid
		if (properties.containsKey("share_udid")) {
			optCfg.shareUdid = (Boolean) properties.get("share_udid");
		}

		// use analytics
		if (properties.containsKey("use_analytics")) {
			optCfg.useAnalytics = (Boolean) properties.get("use_analytics");
		}

		// use IMEI
		if (properties.containsKey("use_imei")) {
			optCfg.useImei = (Boolean) properties.get("use_imei");
		}

		// android customer center orientation
		if (properties.containsKey("android_csboard_orientation")) {
			// An explicit csboard key wins. Otherwise the value copies the screen orientation only
			// when that key was in this same call; for example {"android_screen_orientation":
			// PORTRAIT} sets both to PORTRAIT, and a map with neither key leaves csboard
			// unchanged.
			optCfg.csboardOrientation = (ScreenOrientation) properties.get("android_csboard_orientation");
			if (optCfg.csboardOrientation == ScreenOrientation.SENSOR_LANDSCAPE && Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				optCfg.csboardOrientation = ScreenOrientation.LANDSCAPE;
			}
		} else {
			if (properties.containsKey("android_screen_orientation")) {
				optCfg.csboardOrientation = optCfg.screenOrientation;
			}
		}

		// android gcm sender id
		if (properties.containsKey("android_gcm_sender_id")) {
			optCfg.gcmSenderId = (String) properties.get("android_gcm_sender_id");
		}

		// android target market
		if (properties.containsKey("android_target_market")) {
			optCfg.pg = (PG) properties.get("android_target_market");
		}

		// android tstore application id
		if (properties.containsKey("android_tstore_application_id")) {
			// The three store application ids go into purchaseInitMap rather than the config.
			purchaseInitMap.put("android_tstore_application_id", properties.get("android_tstore_application_id"));
		}

		// android olleh application id
		if (properties.containsKey("android_olleh_application_id")) {
			purchaseInitMap.put("android_olleh_application_id", properties.get("android_olleh_application_id"));
		}

		// android oz application id
		if (properties.containsKey("android_oz_application_id")) {
			purchaseInitMap.put("android_oz_application_id", properties.get("android_oz_application_id"));
		}

		// external_platform_session_id, external_platform_code, external_access_token
		if (properties.containsKey("external_platform_session_id")) {
			// A non-empty session id makes _login take the external auto-login path, and any
			// non-null value stops welcomeToast from showing.
			PPCore.getInstance().setExternalSessionId((String) properties.get("external_platform_session_id"));
		}
		if (properties.containsKey("external_platform_code")) {
			PPCore.getInstance().setExternalPlatformCode((PlatformCode) properties.get("external_platform_code"));
		}
		if (properties.containsKey("external_access_token")) {
			PPCore.getInstance().setExternalAccessToken((String) properties.get("external_access_token"));
		}

		// external nickname
		if (properties.containsKey("external_nickname")) {
			PPCore.getInstance().setExternalNickName((String) properties.get("external_nickname"));
		}

		// external profile image url
		if (properties.containsKey("external_profile_img_url")) {
			PPCore.getInstance().setExternalProfileImgUrl((String) properties.get("external_profile_img_url"));
		}

		// request_timeout
		if (properties.containsKey("request_timeout")) {
			// Same as calling setRequestTimeout directly.
			PPCore.setRequestTimeout((Integer) properties.get("request_timeout"));
		}

		// display sdk version
		if (properties.containsKey("display_sdk_version")) {
			UIHelper.displaySDKVersion((Boolean) properties.get("display_sdk_version"));
		}

		// extra session info
		if (properties.containsKey("extra_session_info")) {
			PPCore.getInstance().setSessionExtraString((String) properties.get("extra_session_info"));
		}

		// check crack tools
		if (properties.containsKey("android_check_crack_tools")) {
			optCfg.checkCrackTools = (Boolean) properties.get("android_check_crack_tools");
		}

		// use retry unfinished purchase on login
		if (properties.containsKey("android_use_retry_unfinished_purchase_onlogin")) {
			optCfg.useRetryUnfinishedPurchaseOnlogin = (Boolean) properties.get("android_use_retry_unfinished_purchase_onlogin");
		}

		// use gallery in change profile dialog
		if (properties.containsKey("enable_camera_gallery_profile")) {
			// Written to the static flag rather than the config, so it applies to the whole
			// process.
			enableCameraGalleryProfile = (Boolean) properties.get("enable_camera_gallery_profile");
		}

		// develop server host for test
		if (properties.containsKey("develop_env_server_host")) {
			optCfg.developEnvServerHost = (String) properties.get("develop_env_server_host");
		}

		// develop server port for test
		if (properties.containsKey("develop_env_server_port")) {
			optCfg.developEnvServerPort = (Integer) properties.get("develop_env_server_port");
		}

		// develop server urlprefix for test
		if (properties.containsKey("develop_env_server_urlprefix")) {
			optCfg.developEnvUrlPrefix = (String) properties.get("develop_env_server_urlprefix");
		}

		// Installed before the delayed notice and referrer tasks, which therefore run under the
		// new configuration.
		PPConfig newCfg = new PPConfig(appId, appKey, appSecret, srv, adultAuthRequired, optCfg);
		PPCore.getInstance().setConfig(newCfg);

		// notice for non-real target server
		final ApiServer srvTemp = srv;
		PPCore.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (srvTemp == ApiServer.REAL || srvTemp == ApiServer.REAL_GLOBAL) {
					return;
				} else {
					Toast.makeText(PPCore.getInstance().getCtx(), "pplus " + srvTemp + " environment", Toast.LENGTH_LONG).show();
				}
			}
		}, 300L);

		// Logs a compact marker built from the SDK version with spaces and dots removed (for
		// example "1.8 160628" becomes "18160628"), the server name and the log level.
		Log.d("pplus", "135" + "A" + UIHelper.getSDKVersion().replace(" ", "").replace(".", "") + srv.name() + optCfg.logLevel + "ED");

		// The first install-referrer check happens 5 seconds after the properties are applied.
		PPCore.getInstance().getHandler().postDelayed(new Runnable() {
			public void run() {
				sendReferrer(1);
			}
		}, 5000L);
	}

	/**
	 * A non-empty timestamp in the preference file means a referrer is waiting. On success the
	 * file is cleared; on failure it is kept, though this call does not retry it. When nothing is
	 * stored it checks again every 5 s while n < 5, so attempts run at about 5, 10, 15, 20 and 25
	 * s.
	 */
	private void sendReferrer(final int n) {
		SharedPreferences sharedPref = PPCore.getInstance().getCtx().getSharedPreferences("referrer_shared_preference", Context.MODE_PRIVATE);

		String timestamp = sharedPref.getString("timestamp", "");
		if (timestamp.length() > 0) {
			PPLog.d("got install referrer");
			String referrer = sharedPref.getString("referrer", "");
			PPLog.d("referrer: " + referrer + ", timestamp: " + timestamp);
			PPCore.getInstance().sendReferrer(referrer, timestamp, new ApiCallbackAdapter<String>() {

				@Override
				public void onSuccess(String response) {
					PPLog.d("saving install referrer success: " + response);

					SharedPreferences sharedPref = PPCore.getInstance().getCtx().getSharedPreferences("referrer_shared_preference",
							Context.MODE_PRIVATE);
					Editor editor = sharedPref.edit();
					// clear() empties the whole file, removing both the referrer and its
					// timestamp.
					editor.clear();
					editor.commit();
				}

				@Override
				public void onError(Throwable t) {
					PPLog.e("saving install referrer failed", t);
				}
			});
		} else {
			PPLog.d("no install referrer");
			if (n < 5) {
				PPCore.getInstance().getHandler().postDelayed(new Runnable() {
					public void run() {
						sendReferrer(n + 1);
					}
				}, 5000L);
			}
		}
	}

	/**
	 * Runs once per login with no timed retry. Its file is cleared only on success, so a failed
	 * send is tried again at the next login.
	 */
	private void invitationReferrer() {
		SharedPreferences sharedPref = PPCore.getInstance().getCtx()
				.getSharedPreferences("referrer_shared_preference_for_invitation", Context.MODE_PRIVATE);

		String timestamp = sharedPref.getString("timestamp", "");
		if (timestamp.length() > 0) {
			String referrer = sharedPref.getString("referrer", "");
			PPLog.d("invitation referrer: " + referrer + ", timestamp: " + timestamp);
			PPCore.getInstance().sendInvitationReferrer(
					referrer,
					new ApiCallbackAdapter<String>() {

						@Override
						public void onSuccess(String response) {
							PPLog.d("saving invitation referrer success: "
									+ response);

							SharedPreferences sharedPref = PPCore.getInstance().getCtx()
									.getSharedPreferences("referrer_shared_preference_for_invitation", Context.MODE_PRIVATE);
							Editor editor = sharedPref.edit();
							editor.clear();
							editor.commit();
						}

						@Override
						public void onError(Throwable t) {
							PPLog.e("saving invitation referrer failed", t);
						}
					});
		}
	}

	/**
	 * Unless "android_disable_referrer_receiver_check" is true, a missing or non-exported
	 * ReferrerReceiver declaration throws RuntimeException out of setProperties. This stops the
	 * app at setup instead of losing referrers quietly.
	 */
	private void checkReferrerReceiver(Map<String, Object> properties) {
		if (properties.containsKey("android_disable_referrer_receiver_check")) {
			if ((Boolean) properties.get("android_disable_referrer_receiver_check")) {
				return;
			}
		}
		Context ctx = PPCore.getInstance().getCtx();
		ComponentName componentName = new ComponentName(ctx, ReferrerReceiver.class);
		try {
			ActivityInfo receiverInfo = ctx.getPackageManager().getReceiverInfo(componentName, 0);
			if (!receiverInfo.exported) {
				throw new RuntimeException(ReferrerReceiver.class.getName()+" doesn't have android:exported attribute or android:exported = false");
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(ReferrerReceiver.class.getName()+" is not registered as INSTALL_REFERRER receiver. check AndroidManifest.xml", e);
		}
	}

	/**
	 * Logout, including reporting to the callback, is handled entirely by Utility.
	 */
	@Override
	public void logout(PPCallback callback) {
		Utility.logout(callback);
	}

	/**
	 * The three leave variants differ only in mode ("unregister" or "revoke") and in the provider,
	 * which is null for the anonymous case.
	 */
	@Override
	public void unregisterAnonymousUser(PPCallback callback) {
		leave("unregister", null, callback);
	}

	@Override
	public void unregisterMemberByExternProvider(String externProvider, PPCallback callback) {
		leave("unregister", externProvider, callback);
	}

	@Override
	public void revokeMemberByExternProvider(String externProvider, PPCallback callback) {
		leave("revoke", externProvider, callback);
	}

	/**
	 * Leaving forgets the stored provider and the used device, so the next login starts anew.
	 */
	private void leave(String mode, String externProvider, final PPCallback callback) {
		PPCore.getInstance().leave(new ApiCallbackAdapter<Boolean>() {

			@Override
			public void onSuccess(Boolean response) {
				// Local cleanup happens before the callback, so the app already sees guest login
				// as available and the device as unused. The callback is used without a null
				// check.
				Utility.removeSnsOAuthProvider("snsOAuthProvider");
				Utility.setDeviceUsed(false);
				callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, "true"));
			}

			@Override
			public void onError(Throwable t) {
				callback.onError(JSONManager.composeDelegateMsg(t, null));
			}
		}, mode, externProvider);
	}

	/**
	 * Passes the arguments to the core unchanged; a success wraps the raw response string as the
	 * value with code 0.
	 */
	@Override
	public void request(String url, String method, String charset, boolean https, String json, final PPCallback callback) {
		PPCore.getInstance().request(new ApiCallbackAdapter<String>() {

			@Override
			public void onSuccess(String response) {
				callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, response));
			}

			@Override
			public void onError(Throwable t) {
				callback.onError(JSONManager.composeDelegateMsg(t, null));
			}
		}, url, method, charset, https, json);
	}

	/**
	 * A null callback is replaced by a no-op so the core always gets a listener. The true argument
	 * is passed to registerGCM on every call.
	 */
	public void registerDeviceTokenToPushServer(String regId, ApiCallback<RegisterTokenResult> callback) {
		if (callback == null) {
			callback = new ApiCallbackAdapter<RegisterTokenResult>() {
				@Override
				public void onSuccess(RegisterTokenResult response) {}

				@Override
				public void onError(Throwable t) {}
			};
		}
		PPCore.getInstance().registerGCM(regId, true, callback);
	}

	/**
	 * Needs READ_CONTACTS (always granted below M through hasPermission), or it fails with code
	 * 900. A pending invitation turns the new call away without a reply.
	 */
	@Override
	public void sendInvitation(Activity act, String title, String msg, String ph, boolean noSelectContact, PPCallback callback) {

		if (!hasPermission(act, Manifest.permission.READ_CONTACTS)) {
			callback.onError(JSONManager.composeDelegateMsg(900, null));
			return;
		}

		if (CallbackManager.inUse(CallbackManager.SEND_INVITATION)) {
			return;
		}
		CallbackManager.put(CallbackManager.SEND_INVITATION, callback);

		Utility.sendInvitation(act, title, msg, ph, noSelectContact);
	}

	/**
	 * Saves the choice locally first and keeps it even if the server update fails, which is only
	 * logged. isAllow must not be null, since toString is called on it.
	 */
	@Override
	public void setPushAllow(Boolean isAllow) {

		PPLog.d("setPushAllow " + isAllow.toString());
		Utility.saveLocalPushAllow(isAllow);
		PPCore.getInstance().setPushAllow(new ApiCallbackAdapter<String>() {

			@Override
			public void onSuccess(String response) {

			}

			@Override
			public void onError(Throwable t) {
				PPLog.e("setAllow request failed" + t.toString());
			}
		}, isAllow);
	}

	/**
	 * With nothing stored locally, push counts as allowed.
	 */
	@Override
	public boolean getPushAllow() {
		Boolean isAllow = Utility.getLocalPushAllow();
		if (isAllow != null) {
			return isAllow;
		} else {
			return true;
		}
	}

	@Override
	public int checkNetworkStatus() {
		return Utility.checkNetworkStatus();
	}

	@Override
	public void checkDeviceContacts(Activity activity) {
		CheckDeviceContacts.run(activity);
	}

	/**
	 * Below Android M, permissions are granted at install time, so this returns true without
	 * asking the system.
	 */
	private boolean hasPermission(Activity act, String permissionName)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		return (act.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Returns null for a class that is not on the classpath, after printing the stack trace.
	 */
	private Class<?> loadClass(String className) {
		Class<?> returnClass = null;
		try {
			returnClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return returnClass;
	}

	//  -- GCM jar --
	public void doGCMService(Context act) {

		// Stops at once when there is no sender id. checkDevice and checkManifest report problems
		// by throwing UnsupportedOperationException or IllegalStateException, which the catches
		// below turn into log lines. An unregistered device starts GCM registration; a registered
		// one re-sends its id to the push server.
		if (TextUtils.isEmpty(PPCore.getInstance().getConfig().optionalConfig.gcmSenderId)) {
			Log.v("pplus", "GCM: if you want use GCM, set Sender ID");
			return;
		}

		try {
			GCMRegistrar.checkDevice(act);

			GCMRegistrar.checkManifest(act);

			final String regId = GCMRegistrar.getRegistrationId(act);

			PPLog.d("pplus", "reg ID." + regId);
			// An empty id means the device is not registered yet; register runs asynchronously, so
			// no id is sent to the server on this pass.
			if (regId.equals("")) {
				GCMRegistrar.register(act, PPCore.getInstance().getConfig().optionalConfig.gcmSenderId);
			} else {
				// update registration info to the server
				Log.v("pplus", "GCM: Already registered : " + regId);

				// this will run async
				this.registerDeviceTokenToPushServer(GCMRegistrar.getRegistrationId(act), new ApiCallbackAdapter<RegisterTokenResult>() {

					@Override
					public void onSuccess(RegisterTokenResult response) {

						PPLog.d("register token : " + response.toString());

						// The server's notification flag is adopted whenever the local value is
						// not TRUE, which covers both unset and false; for example, a local false
						// and a server flag of true give true.
						if (!Boolean.TRUE.equals(Utility.getLocalPushAllow())) {
							Utility.saveLocalPushAllow(response.isC2dmNotificationYn());
						}
					}

					@Override
					public void onError(Throwable t) {

						if (!Boolean.TRUE.equals(Utility.getLocalPushAllow())) {
							// when error occur, default will be true
							Utility.saveLocalPushAllow(true);
						}
					}

				});
			}

		} catch (UnsupportedOperationException e) {
			Log.v("pplus", "GCM: Check Device");

		} catch (IllegalStateException e) {

			Log.v("pplus", "GCM: Check Manifest");

		} catch (Exception e) {
			Log.v("pplus", "GCM: do you include GCM jar to the project classpath?");
		}
	}

	/**
	 * Repeats the sender-id check so that a missing id only logs here and doGCMService is not
	 * entered.
	 */
	public void startGCMService(Context ctx) {

		if (TextUtils.isEmpty(PPCore.getInstance().getConfig().optionalConfig.gcmSenderId)) {
			Log.v("pplus", "GCM: senderID is null");
		} else {
			doGCMService(ctx);
		}
	}
	
	/**
	 * Handles the device-used lookup. Anonymous sign-up follows getAllowAnonymousRegister. Only
	 * the combination Y/N/Y (allow anonymous, not used, IMEI used) asks the user: the positive
	 * button keeps IMEI login, and any other button marks the device unused. Otherwise used Y
	 * persists locally and marks the device used. Every branch ends in UIHelper.loginFlow.
	 */
	private void loginProcess(Activity act, final DeviceUsed deviceUsed) {
		/* true, old auth device, bellow false are new device */
		if (deviceUsed.getAllowAnonymousRegister() == YN.Y) {
			PPCore.getInstance().setAllowAnonymous(true);
			PPLog.d("pplus_login", "PPWelcome with anonymous signup button");
		} else {
			PPCore.getInstance().setAllowAnonymous(false);
			PPLog.d("pplus_login", "PPWelcome without anonymous signup button");
		}

		if (deviceUsed.getImeiUsed() == YN.N) {
			PPCore.getInstance().setImeiUsed(false);
		}

		// The dialog can be neither cancelled nor dismissed from outside, so the user has to
		// choose and the flow always continues through onClick.
		if (deviceUsed.getAllowAnonymousRegister() == YN.Y
				&& deviceUsed.getUsed() == YN.N
				&& deviceUsed.getImeiUsed() == YN.Y) {
			Dialog diag = UIHelper.makeConfirmDiag(act,
					act.getString(R.string.pp_login_restore_used_info), true,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								PPCore.getInstance().setImeiUsed(true);
								PPLog.d("pplus_login", "will be add imei autoLogin()");
								UIHelper.loginFlow();
								break;
							default:
								PPCore.getInstance().setUsedDevice(false);
								PPLog.d("pplus_login", "will be PPLogin()");
								UIHelper.loginFlow();
								break;
							}
						}
					}, R.string.pp_confirm);
			diag.setCanceledOnTouchOutside(false);
			diag.setCancelable(false);
			diag.show();
		} else {
			if (deviceUsed.getUsed() == YN.Y) {
				// same device && old auth device
				Utility.setDeviceUsed(true);
				PPCore.getInstance().setUsedDevice(true);
				PPLog.d("pplus_login", "will be autoLogin()");
			} else {
				PPCore.getInstance().setUsedDevice(false);
				PPLog.d("pplus_login", "will be PPLogin()");
			}
			UIHelper.loginFlow();
		}
	}

	/**
	 * Reached after the inspection check. A non-empty external session id (set by
	 * "external_platform_session_id", despite the variable's name) routes to autoLoginExternal.
	 * Otherwise a locally remembered used device skips the network, and otherwise the server's
	 * device-used answer decides through loginProcess; a lookup error marks the device unused and
	 * reports login failure.
	 */
	public void _login(final Activity act) {
		loginAPICalled = true;
		
		String platformCode = PPCore.getInstance().getExternalSessionId();
		if (platformCode != null && platformCode.length() > 0) {
			((PPImpl)PPImpl.getInstanceIfValid()).autoLoginExternal(act);
		} else {
			// The caller activity is saved first because later steps, such as the adult-auth
			// branch of autoLogin, read it back from LoginControllerDataStore.
			LoginControllerDataStore.saveLoginCallerActivity(act);
			if (Utility.isDeviceUsed()) {
				PPCore.getInstance().setUsedDevice(true);
				PPLog.d("pplus_login", "will be autoLogin()");
				UIHelper.loginFlow();
			} else {
				PPLog.d("pplus_login", "getDeviceUsed");
				PPCore.getInstance().getDeviceUsed(new ApiCallbackAdapter<DeviceUsed>() {

					@Override
					public void onSuccess(DeviceUsed response) {
						loginProcess(act, response);
					}

					@Override
					public void onError(Throwable t) {
						PPCore.getInstance().setUsedDevice(false);
						PPLog.d("pplus_login", "will be onLoginFail()");
						callDelegateLoginFail(t);
					}
				});
			}
		}
	}
	
	/**
	 * Called both from within this class and from outside it, so every login failure reaches the
	 * app through one JSONManager hook.
	 */
	public void callDelegateLoginFail(Throwable t) {
		JSONManager.invokeOnLoginFail(t);
	}

	/**
	 * Post-processing runs before the login notification, so the intentional-logout flag is
	 * already cleared when the app hears of the login.
	 */
	public void callDelegateLoginSuccess() {
		loginProcess();
		JSONManager.invokeOnLogin();
	}

	/**
	 * Matches loginPostProcessWithGlobal, but first clears the intentional-logout flag and clears
	 * the logged-in member's Facebook cookie through UIHelper.
	 */
	private void loginProcess() {
		PPCore.getInstance().setIntentionalLogout(false);

		Member mem = PPCore.getInstance().getLoginMember();
		UIHelper.clearFacebookCookie(PPCore.getInstance().getCtx(), mem);

		((PPImpl) PPImpl.getInstanceIfValid()).startGCMService(PPCore.getInstance().getCtx());

		if (PPCore.getInstance().getConfig().optionalConfig.useRetryUnfinishedPurchaseOnlogin) {
			// retry unfinished purchase at login time
			PPImpl.getInstanceIfValid().retryUnfinishedPurchase();
		}

		invitationReferrer();
	}

	/**
	 * Shows the welcome toast only when no external session id was ever set; it reads the
	 * logged-in member for the nickname and profile image.
	 */
	public void welcomeToast() {
		// notice welcome message
		Member mem = PPCore.getInstance().getLoginMember();
		if (PPCore.getInstance().getExternalSessionId() == null) {
			showToast(new ExtendedToastInfo(
					R.drawable.pp_user_icon_small,
					PPCore.getInstance().getCtx().getString(R.string.pp_login_success, mem.getNickname()),
					mem.getProfileImgUrl(), true));
		}
	}

	/**
	 * On servers other than REAL and REAL_GLOBAL the text is prefixed with server and app id, for
	 * example "[QA, 1] welcome". When an image URL is given, the toast only shows once the image
	 * loads, so a load that never calls onLoad means no toast.
	 */
	public void showToast(final ExtendedToastInfo eti) {
		final Context ctx = PPCore.getInstance().getCtx();
		final View view = LayoutInflater.from(ctx).inflate(R.layout.pp_noti_welcome, null);
		TextView text = (TextView) view.findViewById(R.id.pp_noti_welcome_text);
		ApiServer server = PPCore.getInstance().getConfig().targetServer;
		if(server == ApiServer.REAL || server == ApiServer.REAL_GLOBAL) {
			text.setText(eti.msg);
		} else {
			text.setText("[" + server.name() + ", " + PPCore.getInstance().getConfig().appId + "] " + eti.msg);
		}

		final ImageView img = (ImageView) view.findViewById(R.id.pp_noti_welcome_img);
		// The resource icon is shown first and replaced by the downloaded bitmap when one arrives.
		img.setImageDrawable(ctx.getResources().getDrawable(eti.imgRes));

		final Toast toast = new Toast(ctx);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(view, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		int leftAndRightPadding = PPCore.getInstance().getCtx().getResources().getDimensionPixelSize(R.dimen.pp_noti_side_padding);
		int topPadding = PPCore.getInstance().getCtx().getResources().getDimensionPixelSize(R.dimen.pp_noti_top_padding);
		layout.setPadding(leftAndRightPadding, topPadding, leftAndRightPadding, 0);
		toast.setView(layout);

		if (eti.imgUrl != null) {
			ImageGetter.getImage(new ImageCallbackAdapter() {

				@Override
				public void onLoad(Bitmap bitmap) {
					img.setImageBitmap(bitmap);
					toast.show();
				}
			}, eti.imgUrl, true);
		} else {
			toast.show();
		}
	}

	/**
	 * Used for the external-session path. Unlike autoLogin, a success skips the EULA check and
	 * goes straight to the member auth flow, and an adult-auth requirement is only logged.
	 */
	private void autoLoginExternal(final Activity act) {
		LoginControllerDataStore.saveLoginCallerActivity(act);
		if (!hasPermission(act, Manifest.permission.GET_ACCOUNTS)) {
			JSONManager.invokeOnLoginFail(JSONManager.composeDelegateMsg(900, null));
		} else {
			PPCore.getInstance().autoLogin(new AutologinCallback() {

				@Override
				public void onLoginSuccess(Member me) {
					UIHelper.loginMemberAuthFlow();
				}

				@Override
				public void onFail(Throwable t) {
					callDelegateLoginFail(t);
				}

				@Override
				public void onAdultAuthRequired(Member me) {
					// Adult auth
					PPLog.e("pplus", "autoLoginExternal onAdultAuthRequired! member:" + me);
				}
			}, UIHelper.getSDKVersion());
		}
	}

	/**
	 * A success goes to the member auth flow when every EULA is already agreed, and otherwise to
	 * the policy flow. Failures are sorted in onFail below. An adult-auth requirement opens
	 * PPMemberApprove from the caller activity saved at the top.
	 */
	public void autoLogin(final Activity act) {
		LoginControllerDataStore.saveLoginCallerActivity(act);
		if (!hasPermission(act, Manifest.permission.GET_ACCOUNTS)) {
			JSONManager.invokeOnLoginFail(JSONManager.composeDelegateMsg(900, null));
		} else {

			PPCore.getInstance().autoLogin(new AutologinCallback() {

				@Override
				public void onLoginSuccess(Member me) {
					if (Utility.isAgreeAllEula()) {
						PPLog.d("pplus_login", "agree all policy... (local set)");
						UIHelper.loginMemberAuthFlow();
					} else {
						PPLog.d("pplus_login", "request agree policy...");
						UIHelper.requirePolicyFlow(act);
					}
				}

				@Override
				public void onFail(Throwable t) {
					// Access-token and member-auth errors reopen PPLogin with the message, using a
					// default text when there is none. Other API failures with a non-empty message
					// show an alert. Everything else, including exceptions that are not
					// ApiFailException, goes to the plain login-fail hook.
					if (t instanceof ApiFailException) {
						ApiFailException pfe = (ApiFailException) t;
						String msg = pfe.getErrorMessageDetail();
						if (pfe.resultCode.equals(ErrorCode.API_ERR_AUTH_ACCESS_TOKEN.code) || 
								pfe.resultCode.equals(ErrorCode.API_ERR_AUTH_MEMBER.code)) {
							if (msg == null) {
								msg = act.getString(R.string.pp_pmang_error_msg_auto_login_auth_member);
							}
							// Newlines become spaces only when there are at least two: "a\nb\nc"
							// becomes "a b c", while "a\nb" stays unchanged.
							if (msg.indexOf("\n") != -1 && msg.indexOf("\n", msg.indexOf("\n") + 1) != -1) {
								msg = msg.replace("\n", " ");
							}
							Intent intent = new Intent(act, PPLogin.class);
							intent.putExtra("auto_login_error_str", msg);
							intent.putExtra("must_login_user_cancel_callback", "true");
							intent.putExtra("PREV_ACTIVITY", "login");
							UIHelper.goNextHistory(act, PPLogin.class, intent);
							return;
						} else if (msg != null && msg.length() > 0) {
							UIHelper.showAlertDialogInvokeLoginFail(act, t, msg);
							return;
						}
					}
					callDelegateLoginFail(t);
				}

				@Override
				public void onAdultAuthRequired(Member me) {
					// Adult auth

					final Activity loginCaller = LoginControllerDataStore.getLoginCallerActivity();
					loginCaller.startActivity(new Intent(loginCaller, PPMemberApprove.class));
				}
			}, UIHelper.getSDKVersion());
		}
	}

}
