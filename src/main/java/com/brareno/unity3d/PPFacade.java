/*
 * Bridges a Unity game to the PP SDK on Android: Unity calls these methods, they forward to the PP
 * instance built in initialize, and results go back into the Unity scene as "key|method|message"
 * strings through UnityMessage. Results of a specific call carry the key the caller passed, so the
 * game can match each reply to its request, while events reaching the main delegate use the fixed
 * key "main". initialize must run before any other instance method, because m_PP, m_Handler and
 * m_Activity are set only there. Permission requests go through GrantPermissionFragment, a
 * fragment with no view that is added to the activity, asks for the permissions in onResume,
 * reports the outcome and then removes itself.
 */
package com.brareno.unity3d;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.JSONManager;
import com.unity3d.player.UnityPlayer;

public class PPFacade {

	public static String sFunc = "";
	public static String sMsg  = "";
	
	/**
	 * SDK entry point created by initialize; it stays null until then, so any forwarding method
	 * called earlier throws a NullPointerException.
	 */
	private PP m_PP;
	/**
	 * Static, so the activity chosen by the latest initialize is shared by every PPFacade instance
	 * and is passed to all SDK calls that need an Activity.
	 */
	private static Activity m_Activity = null;
	/**
	 * Main-looper handler; besides serving login and loginByExternProvider, its non-null value
	 * marks the instance as already initialized.
	 */
	private Handler m_Handler = null;
	/**
	 * Kept as a field so the delegate registered with the SDK stays reachable from this facade.
	 */
	private PPDelegateImpl m_Delegate = null;
	
	/**
	 * Shared permission fragment; grantPermissions swaps in a fresh one while this one still holds
	 * a pending request.
	 */
	private static GrantPermissionFragment m_Fragment = null;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; a
	 * result with any other code is passed to the superclass without any message to Unity.
	 */
	public static int REQUEST_PERMISSION_CODE = 100;
	
	// UnityMessage
	public static void UnityMessage(String key, String method, String message){
		
		// Fields are joined without escaping, e.g. key "7", method "onLogin", message "{}" gives
		// "7|onLogin|{}"; a null part is appended as the text "null".
		StringBuilder sb = new StringBuilder();
		sb.append(key).append("|").append(method).append("|").append(message);
		
		// The scene must contain a GameObject named "BrareNo" with an OnEvent(string) method, or
		// the message is not delivered.
		UnityPlayer.UnitySendMessage("BrareNo", "OnEvent", sb.toString());
		logd("[UnityMessage]" + sb.toString());
	}
	
	/**
	 * Replies that are not tied to a caller-supplied key use the fixed key "main", e.g. method
	 * "onLogout" and message "naver" give "main|onLogout|naver".
	 */
	public static void UnityMessageToMain(String method, String message){
		
		UnityMessage("main", method, message);
	}
	
    /**
     * Debug and error logs share the tag "pplus_unity", so all bridge traffic can be filtered
     * together.
     */
    public static void logd(String msg) {
        PPLog.d("pplus_unity", msg);
    }

    public static void loge(String msg) {
        PPLog.e("pplus_unity", msg);
    }

	/**
	 * Does nothing; the instance cannot be used until initialize has run.
	 */
	public PPFacade(){
		
	}

	/**
	 * Only the first call per instance has any effect; later calls with another activity are
	 * ignored because m_Handler is already set. A null activity falls back to
	 * UnityPlayer.currentActivity.
	 */
	public void initialize(Activity activity){
		
		logd("initialize");
		
		if(m_Handler == null){
			
			m_Handler = new Handler(Looper.getMainLooper());			
			m_Activity = null == activity ? UnityPlayer.currentActivity : activity;
			
			// One fragment is created here and reused for every grantPermissions request that
			// does not overlap a pending one.
			m_Fragment = new GrantPermissionFragment();
			// Calling this activity hook directly does not add the fragment to a FragmentManager;
			// the fragment is attached only by the transaction in grantPermissions.
			m_Activity.onAttachFragment(m_Fragment);
			
			// The SDK gets the application context rather than the activity, together with the
			// main-thread handler created above.
			m_PP = PPImpl.initialize(m_Activity.getApplicationContext(), m_Handler);
			
			// The delegate must be registered after m_PP exists; it receives the SDK events that
			// carry no per-call key.
			m_Delegate = new PPDelegateImpl();
			m_PP.setMainDelegate(m_Delegate);
		}
	}
	
	/**
	 * Each callback forwards its argument unchanged under the key "main", with the callback's own
	 * name as the method name.
	 */
	public class PPDelegateImpl implements PPDelegate {

		/**
		 * SNS connection changes are not forwarded to Unity.
		 */
		@Override
		public void onSnsConnectStatusChanged(SnsService service_id, boolean isConnected) {
		}

		@Override
		public void onLogin(String jsonResult) { 
			
			UnityMessageToMain("onLogin", jsonResult);
		}

		@Override
		public void onLoginFail(String error) { 
			
			UnityMessageToMain("onLoginFail", error);
		}

		@Override
		public void onLogout(String service) { 
			
			UnityMessageToMain("onLogout", service);
		}

		@Override
		public void onLogoutFail(String error) {
			
			UnityMessageToMain("onLogoutFail", error);
		}

		@Override
		public void onProfile(String jsonResult) {
			
			UnityMessageToMain("onProfile", jsonResult);
		}

		@Override
		public void onProfileAll(String jsonResult) {
			
			UnityMessageToMain("onProfileAll", jsonResult);
		}

		@Override
		public void onProfileChange(String jsonResult) {
			
			UnityMessageToMain("onProfileChange", jsonResult);
		}

		@Override
		public void onProfileFail(String error) {
			
			UnityMessageToMain("onProfileFail", error);
		}

		@Override
		public void onProfileAllFail(String error) {
			
			UnityMessageToMain("onProfileAllFail", error);
		}

		@Override
		public void onSendInvitation(String jsonResult) {

			UnityMessageToMain("onSendInvitation", jsonResult);
		}

		@Override
		public void onSendInvitationFail(String error) {
			
			UnityMessageToMain("onSendInvitationFail", error);
		}

		@Override
		public void onShareInvitation(String jsonResult) {

			UnityMessageToMain("onShareInvitation", jsonResult);
		}

		@Override
		public void onShareInvitationFail(String error) {
			
			UnityMessageToMain("onShareInvitationFail", error);
		}

		@Override
		public void onCheckDeviceContacts(String contact_provider) {
			
			UnityMessageToMain("onCheckDeviceContacts", contact_provider);
		}

		@Override
		public void onCheckDeviceContactsFail(String error){
			
			UnityMessageToMain("onCheckDeviceContactsFail", error);
		}
		
		@Override
		public void onExportContacts(String jsonResult){
			
			UnityMessageToMain("onExportContacts", jsonResult);
		}
		
		@Override
		public void onExportContactsFail(String error){
			
			UnityMessageToMain("onExportContactsFail", error);
		}

		@Override
		public void onPurchase(String jsonResult){
			
			UnityMessageToMain("onPurchase", jsonResult);
		}
		
		@Override
		public void onPurchaseFail(String error){
			
			UnityMessageToMain("onPurchaseFail", error);
		}

		/**
		 * Start and end carry no payload, so Unity receives "main|onRetryUnfinishedPurchaseStart|"
		 * with an empty message.
		 */
		@Override
		public void onRetryUnfinishedPurchaseStart(){
			
			UnityMessageToMain("onRetryUnfinishedPurchaseStart", "");
		}
		
		@Override
		public void onRetryUnfinishedPurchaseEnd(){
			
			UnityMessageToMain("onRetryUnfinishedPurchaseEnd", "");
		}

		@Override
		public void onRetryPurchase(String jsonResult){
			
			UnityMessageToMain("onRetryPurchase", jsonResult);
		}
		
		/**
		 * The count is turned into decimal text, e.g. 3 gives
		 * "main|onUnfinishedPurchaseItemCount|3".
		 */
		@Override
		public void onUnfinishedPurchaseItemCount(long count){
			
			UnityMessageToMain("onUnfinishedPurchaseItemCount", "" + count);
		}
		
		@Override
		public void onIncompletePurchase(String jsonResult){
			
			UnityMessageToMain("onIncompletePurchase", jsonResult);
		}
		
		@Override
		public void onRequest(String jsonResult){
			
			UnityMessageToMain("onRequest", jsonResult);
		}
		
		@Override
		public void onRequestFail(String error){
			
			UnityMessageToMain("onRequestFail", error);
		}

		@Override
		public void onViewClose(String viewName){
			
			UnityMessageToMain("onViewClose", viewName);			
		}

		@Override
		public void onMemberApproved(String jsonResult){
			
			UnityMessageToMain("onMemberApproved", jsonResult);
		}

		@Override
		public void onMemberApprovedFail(String error){
			
			UnityMessageToMain("onMemberApprovedFail", error);
		}
	}

	/**
	 * The SDK call is posted to the main-looper handler, so it runs on the UI thread whatever
	 * thread Unity calls from, and this method returns before login starts. Both outcomes use the
	 * delegate's method names, told apart only by the caller's key.
	 */
	void login(final String key) {

		logd("login");
		
		m_Handler.post(new Runnable() {

			public void run() {

				m_PP.login(m_Activity, new PPCallback() {

							public void onSuccess(String json) {

								UnityMessage(key, "onLogin", json);
							}

							public void onError(String err) {

								UnityMessage(key, "onLoginFail", err);
							}
						});
			}
		});
	}

	/**
	 * Unlike login, this calls the SDK directly on the caller's thread.
	 */
	void loginByGuest(final String key) {

		logd("loginByGuest");
		
		m_PP.loginByGuest(m_Activity, new PPCallback() {

			public void onSuccess(String json) {

				UnityMessage(key, "onLogin", json);
			}

			public void onError(String err) {

				UnityMessage(key, "onLoginFail", err);
			}
		});
	}
	
	/**
	 * Posted to the main thread like login; this variant passes no activity, only the provider's
	 * credentials.
	 */
	void loginByExternProvider(final String key, final String providerName, final String memberSrl, final String accessToken, final String ci, final String ciIssuedDate) {

		logd("loginByExternProvider");
		
		m_Handler.post(new Runnable() {

			public void run() {

				m_PP.loginByExternProvider(
						providerName, 
						memberSrl, 
						accessToken, 
						ci, 
						ciIssuedDate, 
						new PPCallback() {

							public void onSuccess(String json) {

								UnityMessage(key, "onLogin", json);
							}

							public void onError(String err) {

								UnityMessage(key, "onLoginFail", err);
							}
						});
			}
		});
	}

	/**
	 * The member ID is logged before the SDK is asked to log in as that member.
	 */
	void loginByMemberChoice(final String key, final long memberID) {

		logd("loginByMemberChoice target member_id:" + memberID);
		
		m_PP.loginByMemberChoice(m_Activity, memberID, new PPCallback() {

			public void onSuccess(String json) {

				UnityMessage(key, "onLogin", json);
			}

			public void onError(String err) {

				UnityMessage(key, "onLoginFail", err);
			}
		});
	}

	/**
	 * Provider-name overload; the three-argument overload below also passes a provider access
	 * token.
	 */
	void loginBySNS(final String key, final String snsProvider) {

		logd("loginBySNS");
		
		m_PP.loginBySNS(m_Activity, snsProvider,
						new PPCallback() {

							public void onSuccess(String json) {

								UnityMessage(key, "onLogin", json);
							}

							public void onError(String err) {

								UnityMessage(key, "onLoginFail", err);
							}
						});
	}
	
	/**
	 * Needs no activity; the SDK gets only the token.
	 */
	void loginByAccessToken(final String key, final String accessToken) {

		logd("loginByAccessToken with access token");
		
		m_PP.loginByAccessToken(accessToken, new PPCallback() {

			public void onSuccess(String json) {

				UnityMessage(key, "onLogin", json);
			}

			public void onError(String err) {

				UnityMessage(key, "onLoginFail", err);
			}
		});
	}
	
	void loginBySNS(final String key, final String provider, final String accessToken) {

		logd("loginBySNS with provider access token");
		
		m_PP.loginBySNS(m_Activity, provider, accessToken, new PPCallback() {

			public void onSuccess(String json) {

				UnityMessage(key, "onLogin", json);
			}

			public void onError(String err) {

				UnityMessage(key, "onLoginFail", err);
			}
		});
	}
	
	/**
	 * Success and failure report as onLogin and onLoginFail, the same names as explicit logins.
	 */
	void autologinWithSNS(final String key) {

		logd("autologinWithSNS");
		
		m_PP.autologinWithSNS(m_Activity, new PPCallback() {

			public void onSuccess(String json) {

				UnityMessage(key, "onLogin", json);
			}

			public void onError(String err) {

				UnityMessage(key, "onLoginFail", err);
			}
		});
	}

	/**
	 * Replies use onLogout and onLogoutFail with the caller's key, the same method names the
	 * delegate sends under "main".
	 */
	void logout(final String key) {

		logd("logout");
		
		m_PP.logout(new PPCallback() {

					public void onSuccess(String json) {

						UnityMessage(key, "onLogout", json);
					}

					public void onError(String err) {

						UnityMessage(key, "onLogoutFail", err);
					}
				});
	}

	public void logoutByExternProvider(final String key, final String provider) {

		logd("logoutByExternProvider");
		
		m_PP.logoutByExternProvider(provider, new PPCallback() {

					public void onSuccess(String json) {

						UnityMessage(key, "onLogout", json);
					}

					public void onError(String err) {

						UnityMessage(key, "onLogoutFail", err);
					}
				});
	}
	
	void logoutWithSNS(final String key) {

		logd("logoutWithSNS");
		
		m_PP.logoutWithSNS(m_Activity, new PPCallback() {

					public void onSuccess(String json) {

						UnityMessage(key, "onLogout", json);
					}

					public void onError(String err) {

						UnityMessage(key, "onLogoutFail", err);
					}
				});
	}

	/**
	 * Revocation results use onRevoke and onRevokeFail, which the main delegate never sends, so
	 * they arrive only with the caller's key.
	 */
	public void revokeMemberByExternProvider(final String key, final String provider) {

		logd("revokeMemberByExternProvider");
		
		m_PP.revokeMemberByExternProvider(provider, new PPCallback() {

					public void onSuccess(String json) {

						UnityMessage(key, "onRevoke", json);
					}

					public void onError(String err) {

						UnityMessage(key, "onRevokeFail", err);
					}
				});
	}

	/**
	 * Reports onUnregisterAnonymousUser or its Fail variant with the caller's key.
	 */
	void unregisterAnonymousUser(final String key) {

		logd("unregisterAnonymousUser");
		
		m_PP.unregisterAnonymousUser(new PPCallback() {

					public void onSuccess(String json) {

						UnityMessage(key, "onUnregisterAnonymousUser", json);
					}

					public void onError(String err) {

						UnityMessage(key, "onUnregisterAnonymousUserFail", err);
					}
				});
	}

	/**
	 * Reports onUnregister or onUnregisterFail, names distinct from those of
	 * unregisterAnonymousUser.
	 */
	public void unregisterMemberByExternProvider(final String key, final String provider) {

		logd("unregisterMemberByExternProvider");
		
		m_PP.unregisterMemberByExternProvider(provider, new PPCallback() {

					public void onSuccess(String json) {

						UnityMessage(key, "onUnregister", json);
					}

					public void onError(String err) {

						UnityMessage(key, "onUnregisterFail", err);
					}
				});
	}

	/**
	 * No callback is passed here; the delegate registered in initialize has
	 * onUnfinishedPurchaseItemCount, which forwards under "main".
	 */
	void retrieveUnfinishedPurchaseItemCount(){

		logd("retrieveUnfinishedPurchaseItemCount");
		
		m_PP.retrieveUnfinishedPurchaseItemCount();
	}
	
	/**
	 * No callback is passed; the delegate has start, end and retry-purchase handlers that forward
	 * under "main".
	 */
	void retryUnfinishedPurchase(){

		logd("retryUnfinishedPurchase");
		
		m_PP.retryUnfinishedPurchase();
	}
	
	/**
	 * No callback is passed; the delegate's onCheckDeviceContacts and its Fail variant forward
	 * under "main".
	 */
	void checkDeviceContacts(){

		logd("checkDeviceContacts");
		
		m_PP.checkDeviceContacts(m_Activity);
	}
	
	/**
	 * Returns the SDK's value as is, while the export result arrives separately through the
	 * callback under the caller's key.
	 */
	long exportContacts(final String key){

		logd("exportContacts");
		
		return m_PP.exportContacts(new PPCallback(){
			
		public void onSuccess(String json) {

			UnityMessage(key, "onExportContacts", json);
		}

		public void onError(String err) {

			UnityMessage(key, "onExportContactsFail", err);
		}});
	}

	/**
	 * The key comes last here, unlike the login and logout methods where it comes first.
	 */
	void shareInvitation(boolean showAppInstallDialog, final String key) {

		logd("shareInvitation");
		
		m_PP.shareInvitation(m_Activity, showAppInstallDialog, new PPCallback() {

					public void onSuccess(String json) {

						UnityMessage(key, "onShareInvitation", json);
					}

					public void onError(String err) {

						UnityMessage(key, "onShareInvitationFail", err);
					}
				});
	}

	void sendInvitation(String title, String message, String imgURL,
			boolean showAppInstallDialog, final String key) {

		logd("sendInvitation");
		
		m_PP.sendInvitation(m_Activity, title, message, imgURL,
				showAppInstallDialog, new PPCallback() {

					public void onSuccess(String json) {

						UnityMessage(key, "onSendInvitation", json);
					}

					public void onError(String err) {

						UnityMessage(key, "onSendInvitationFail", err);
					}
				});
	}

	void getProfileAll(final String key) {

		logd("getProfileAll");
		
		m_PP.getProfileAll(new PPCallback() {

					public void onSuccess(String json) {

						UnityMessage(key, "onProfileAll", json);
					}

					public void onError(String err) {

						UnityMessage(key, "onProfileAllFail", err);
					}
				});
	}

	/**
	 * Shares onProfile and onProfileFail with openProfile, so only the key tells the two replies
	 * apart.
	 */
	void getProfile(String userID, final String key) {

		logd("getProfile:" + userID);
		
		m_PP.getProfile(userID,
						new PPCallback() {

							public void onSuccess(String json) {

								UnityMessage(key, "onProfile", json);
							}

							public void onError(String err) {

								UnityMessage(key, "onProfileFail", err);
							}
						});
	}

	/**
	 * Synchronous; the SDK's answer is returned directly and nothing is sent to Unity.
	 */
	boolean checkSMSEnable() {

		logd("checkSMSEnable");
		
		return m_PP.checkSMSEnable(m_Activity);
	}
	/**
	 * Reports onCheckPublisherPolicy or its Fail variant with the caller's key; the delegate has
	 * no matching handler.
	 */
	void checkPublisherPolicy(final String key) {

		logd("checkPublisherPolicy");
		
		m_PP.checkPublisherPolicy(m_Activity,
				new PPCallback() {

					public void onSuccess(String json) {

						UnityMessage(key, "onCheckPublisherPolicy", json);
					}

					public void onError(String err) {

						UnityMessage(key, "onCheckPublisherPolicyFail", err);
					}
				});
	}
	
	void openProfile(String userID, final String key) {

		logd("openProfile:" + userID);
		
		m_PP.openProfile(m_Activity, userID,
						new PPCallback() {

							public void onSuccess(String json) {

								UnityMessage(key, "onProfile", json);
							}

							public void onError(String err) {

								UnityMessage(key, "onProfileFail", err);
							}
						});
	}

	void openMemberApprove() {
		
		logd("openMemberApprove");
		
		m_PP.openMemberApprove(m_Activity);
	}

	void openMergeToPmangID() {
		
		logd("openMergeToPmangID");
		
		m_PP.openMergeToPmangID(m_Activity);
	}

	void openTermsAndPolicy() {
		
		logd("openTermsAndPolicy");
		
		m_PP.openTermsAndPolicy(m_Activity);
	}

	/**
	 * The tag is passed to the SDK unchanged, and its boolean result is returned directly.
	 */
	boolean openDashboard(int tag) {

		logd("openDashboard");
		
		return m_PP.openDashboard(m_Activity, tag);
	}
	
	boolean openCustomerCenter(){
		
		logd("openCustomerCenter");
		
		return m_PP.openCustomerCenter(m_Activity);
	}
	
	void openFriendBlock() {
		
		logd("openFriendBlock");
		
		m_PP.openFriendBlock(m_Activity);
	}
	
	void setProperties(String property) {
		
		logd("setProperties");
		
		m_PP.setProperties(property);
	}

	/**
	 * Returns the SDK's integer status unchanged.
	 */
	int checkNetworkStatus() {
		
		logd("checkNetworkStatus");
		
		return m_PP.checkNetworkStatus();
	}
	
	/**
	 * Single-argument overload that logs itself as deprecated; the two-argument form also passes
	 * an extra string.
	 */
	boolean openPromotionBanner(String bannerID) {
		
		logd("openPromotionBanner(deprecated)");
		
		return m_PP.openPromotionBanner(m_Activity, bannerID);
	}

	boolean openPromotionBanner(String bannerID, String extra) {
		
		logd("openPromotionBanner");
		
		return m_PP.openPromotionBanner(m_Activity, bannerID, extra);
	}

	/**
	 * When PPCore reports no logged-in user, it returns false without calling the SDK and without
	 * sending any message to Unity. true only means the request was handed to the SDK. The same
	 * guard is repeated in every purchase overload.
	 */
	boolean purchase(String itemInfo) {
		
		logd("purchase");
		
		if (!PPCore.getInstance().isLoggedIn()) {
			return false;
		} else {
			m_PP.purchase(m_Activity, itemInfo);
		}

		return true;
	}
	
	/**
	 * Single-ID form; the two-argument overload further down logs itself as finishPurchaseV2.
	 */
	void finishPurchase(String paymentID){
		
		logd("finishPurchase");
		
		m_PP.finishPurchase(paymentID);
	}
	
	boolean purchase(String itemInfo, String userPayload) {
		
		logd("purchase with first pay and userPayload");
				
		if (!PPCore.getInstance().isLoggedIn()) {
			return false;
		} else {
			m_PP.purchase(m_Activity, itemInfo, userPayload);
		}
		
		return true;
	}
	
	/**
	 * Adds the first-purchase flag; the guard and return values are the same as in the other
	 * overloads.
	 */
	boolean purchase(String itemInfo, boolean firstPurchase) {
		
		logd("purchase with first pay");
		
		if (!PPCore.getInstance().isLoggedIn()) {
			return false;
		} else {
			m_PP.purchase(m_Activity, itemInfo, firstPurchase);
		}

		return true;
	}
	
	/**
	 * Widest overload, forwarding the first-purchase flag, game payment number and both payload
	 * strings.
	 */
	boolean purchase(String itemInfo, boolean firstPurchase, String gamePaymentNo, String userPayload, String payload) {
		
		logd("purchase with first pay and userPayload");
				
		if (!PPCore.getInstance().isLoggedIn()) {
			return false;
		} else {
			m_PP.purchase(m_Activity, itemInfo, firstPurchase, gamePaymentNo, userPayload, payload);
		}
		
		return true;
	}
	
	void finishPurchase(String gamePaymentNo, String payload){
		
		logd("finishPurchaseV2");
		
		m_PP.finishPurchase(gamePaymentNo, payload);
	}

	/**
	 * The advertising-policy getters and setter forward without logging.
	 */
	boolean isAdvertiseTerm(){
		
		return m_PP.isAdvertiseTerm();
	}
	
	boolean isAdvertiseNightTerm(){
		
		return m_PP.isAdvertiseNightTerm();
	}
	
	void setAdvertisePolicy(boolean canAdvertise, boolean canAdvertiseNight){
		
		m_PP.setAdvertisePolicy(canAdvertise, canAdvertiseNight);
	}
	
	void resetDevice(){
		
		logd("resetDevice");
		
		m_PP.resetDevice();
	}
	
	/**
	 * The key is logged and passed on, and the SDK's string is returned unchanged.
	 */
	String getInfoFromDevice(String key){
		
		logd("getInfoFromDevice:" + key);
		
		return m_PP.getInfoFromDevice(key);
	}
	
	void registerAlarm(int nDelay, long timeStamp, String strTitle){
		
		logd("registerAlarm");
		
		m_PP.registerAlarm(nDelay, timeStamp, strTitle);
	}
	
	/**
	 * Cancels by the integer id the SDK assigned, not by the title or time given to registerAlarm.
	 */
	void cancelAlarm(int uid){
		
		logd("cancelAlarm");
		
		m_PP.cancelAlarm(uid);
	}
	
	/**
	 * Replies use onRequest or onRequestFail with the caller's key; the delegate also forwards
	 * these two names under "main".
	 */
	void request(String url, String method, String charset, boolean https, String jsonData, final String key){
		
		logd("request");
		
		m_PP.request(url, method, charset, https, jsonData, new PPCallback(){

			public void onSuccess(String result) {

				UnityMessage(key, "onRequest", result);
			}

			public void onError(String result) {
				
				UnityMessage(key, "onRequestFail", result);
			}});
	}
	
	/**
	 * Despite the parameter name, this takes one duration value, which goes to the SDK's single
	 * vibration call.
	 */
	void vibrate(long pattern){
	
		logd("vibrateDeviceOnce");
		
		m_PP.vibrate(pattern);
	}
	
	/**
	 * The array and offset go to the SDK unchanged.
	 */
	void vibratePattern(long[] pattern, int offset){
		
		logd("vibrateDevice");
		
		m_PP.vibratePattern(pattern, offset);
	}
	
	void vibrateCancel(){
		
		logd("vibrateCancel");
		
		m_PP.vibrateCancel();
	}
	
	boolean isAvailableGuestLogin(){
		
		return m_PP.isAvailableGuestLogin();
	}
	
	void setExternReferrer(){

		m_PP.setExternReferrer(m_Activity);		
	}
	
	/**
	 * Lifecycle: setGrantPermissions stores the request, grantPermissions adds the fragment,
	 * onResume issues it, and onRequestPermissionsResult reports the result and removes the
	 * fragment. A non-null permissions array marks a request still in progress.
	 */
	public static class GrantPermissionFragment extends Fragment {
        
        private String key;
        private String[] permissions;
        
        /**
         * Stores the array reference as is; the request is not sent until the fragment resumes.
         */
        public void setGrantPermissions(String requestKey, String[] requestPermissions) {
        	
        	key = requestKey;
        	permissions = requestPermissions;
        }
        
        @Override
        public void onResume() { // 화면에 fragment가 그려지면 pending 되어 있던 permission 요청을 수행한다.
            super.onResume();
            
            PPLog.d("GrantPermissionFragment", "onResume");
            
            // A null or empty array removes the fragment at once, and no message reaches Unity.
            if(null != permissions && permissions.length > 0){
            	requestPermissions(permissions, REQUEST_PERMISSION_CODE);
            } else{
            	// permission 없음
            	finishTransaction();
            }
        }

        public void onPause(){
            super.onPause();
            
            PPLog.d("GrantPermissionFragment", "onPause");
        }
                
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] requestPermissions, int[] grantResults) { // 권한 요청에 응답이 오면 finishTransaction()을 호출한다.
            PPLog.d("GrantPermissionFragment", "onRequestPermissionsResult : " + requestCode);
            
            if(requestCode == REQUEST_PERMISSION_CODE){
            	// permission 요청결과 받음
            	if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            		// The reply uses the key stored by setGrantPermissions, not "main".
            		UnityMessage(key, "onGrantPermissions", JSONManager.composeDelegateMsg(0, null));
            	} else{
            		// 900: user denied the permission request
            		UnityMessage(key, "onGrantPermissionsFail", JSONManager.composeDelegateMsg(900, null));
            	}
            } else{
            	// Other request codes go to the superclass, but the fragment is still removed
            	// below.
            	super.onRequestPermissionsResult(requestCode, requestPermissions, grantResults);
            }
            
            finishTransaction();
        }
        
        /**
         * Clearing permissions first lets grantPermissions reuse this fragment instead of creating
         * a new one; the fragment then removes itself through its own FragmentManager.
         */
        private void finishTransaction(){
        	
        	permissions = null;
        	
        	final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
        }
    }
	
	/**
	 * Permissions arrive as one string joined by ':'. Below Android M it reports success under
	 * "main" rather than the caller's key, with nothing requested.
	 */
	void grantPermissions(String requestKey, String permissions){
		
		logd("grantPermissions : " + permissions);
		
		// 안드로이드 M버젼 미만인 경우
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			UnityMessageToMain("onGrantPermissions", JSONManager.composeDelegateMsg(0, null));
		} else{
			
			// String.split drops trailing empty strings, so ":" or "::" yields zero entries and
			// the 500 branch, while "" yields one empty entry and goes on to request it.
			// "android.permission.CAMERA:android.permission.RECORD_AUDIO" yields two entries.
			String[] vals = permissions.split(":");
			
			if (0 >= vals.length) {
				// 권한 없음 (500: invalid permissions)
				UnityMessageToMain("onGrantPermissionsFail", JSONManager.composeDelegateMsg(500, null));
			}else{
				// The shared fragment is reconfigured here, or replaced by a new one while it still
				// holds a pending request. The request itself is sent from its onResume once the
				// fragment is attached.
				if (m_Fragment.permissions != null) {
					m_Fragment = new GrantPermissionFragment();
				}
				// Reconfigure only after the choice above, so a request still in progress keeps
				// its own fragment, key and permissions.
				m_Fragment.setGrantPermissions(requestKey, vals);
				
				final FragmentTransaction transaction = m_Activity.getFragmentManager().beginTransaction();
				// Container id 0 adds the fragment without a view; it exists only to receive
				// lifecycle and permission callbacks.
				transaction.add(0, m_Fragment);
				// commit runs later on the main thread, so the permission request starts from
				// onResume after this method has returned.
				transaction.commit();
			}
		}
	}
	
	/**
	 * Below Android M every permission counts as granted; otherwise the activity's own
	 * checkSelfPermission decides.
	 */
	boolean hasPermission(String permission){
		
		logd("hasPermission : " + permission);
		
		// 안드로이드 M버젼 미만인 경우
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else{
			return m_Activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		}
	} 
}
