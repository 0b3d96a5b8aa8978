/*
 * Robolectric tests that drive the Unity-facing login facade through its screens and callbacks.
 * Each test calls a facade method with a key, works any activity or dialog that comes up (reached
 * with next()), and reads the JSON message that await returns for that key and callback name. The
 * tests shape server answers through the server field (allowAnonymousRegister, addMember). They
 * shape device state through Utility flags, stored files and granted permissions. Successful
 * results carry a "value" object with member fields such as member_no and anonymous_yn.
 */
package com.brareno.unity3d;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brareno.ui.R;
import com.brareno.ui.activity.login.PPLogin;
import com.brareno.ui.activity.login.PPMemberMerge;
import com.brareno.ui.activity.login.PPPublisherPolicy;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.sns.login.PPSnsOAuth;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends UnityScript {

    /**
     * Parses a callback message and returns its "value" object; org.json throws if the message has
     * none, so call it only on success messages.
     */
    private static JSONObject value(String message) throws Exception {
        return new JSONObject(message).getJSONObject("value");
    }

    /**
     * Completes the publisher-policy screen that guest sign-up opens next: ticking only the terms
     * box and pressing OK is enough for the sign-up to go on.
     */
    private void agreePolicy() throws Exception {
        PPPublisherPolicy policy = next(game, PPPublisherPolicy.class);
        ((CheckBox) policy.findViewById(R.id.pp_policy_terms)).setChecked(true);
        policy.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void loginOnANewDeviceSignsUpAGuestThenTheDeviceLogsInByItself() throws Exception {
        // A device id is set on the phone so that, after the reinstall step further down, the same
        // phone can be recognised and its member offered back.
        grant(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei1");
        facade.login("k1");
        // Choosing guest leads to the policy screen; the resulting guest's member_no is the
        // reference value for every later login in this test.
        next(game, PPLogin.class).findViewById(R.id.pp_login_guest).performClick();
        agreePolicy();
        JSONObject guest = value(await("k1", "onLogin"));
        assertEquals("Y", guest.getString("anonymous_yn"));

        // After a restart the second login shows no screen at all, because the device logs in by
        // itself, and it must return the same member.
        start();
        facade.login("k2");
        assertEquals(guest.getLong("member_no"), value(await("k2", "onLogin")).getLong("member_no"));

        // Reinstalled on the same phone: a new udid, and the phone's member is offered back.
        game.deleteFile("brareno.uuid");
        // Deleting the stored udid file and clearing the device-used flag make the next start look
        // like a fresh install.
        Utility.setDeviceUsed(false);
        start();
        facade.login("k3");
        // The offer comes from background work as an alert dialog, so the main looper is idled for
        // up to 500 rounds of 10 ms (about 5 seconds) until one exists; otherwise the click below
        // would have no dialog to act on.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(guest.getLong("member_no"), value(await("k3", "onLogin")).getLong("member_no"));
    }

    @Test
    public void loginNeedsGetAccountsAndASecondOneIsDroppedWhilePending() throws Exception {
        // Without GET_ACCOUNTS the login fails at once, and the failure names the missing
        // permission.
        facade.login("k1");
        assertTrue(await("k1", "onLoginFail").contains("\"permission\":\"android.permission.GET_ACCOUNTS\""));

        grant(Manifest.permission.GET_ACCOUNTS);
        // With anonymous sign-up turned off on the server, the login screen hides its guest
        // button.
        server.allowAnonymousRegister = false;
        facade.login("k2");
        // The k3 login arrives while k2 is still pending and is dropped, so after the one login
        // screen no further activity is queued.
        facade.login("k3");
        assertEquals(View.GONE, next(game, PPLogin.class).findViewById(R.id.pp_login_guest).getVisibility());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void aVmWithoutAllowVmGetsTheNotice() throws Exception {
        grant(Manifest.permission.GET_ACCOUNTS);
        // The "generic" brand makes the device count as a VM; without allow-VM, login shows this
        // notice instead of going on.
        ShadowBuild.setBrand("generic");
        facade.login("k1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("정상적인 접근 경로"));
    }

    @Test
    public void autoLoginFailures() throws Exception {
        grant(Manifest.permission.GET_ACCOUNTS);
        // Marking the device as used makes login attempt an auto-login, which the server refuses;
        // the login screen then shows the server's "no such member" text.
        Utility.setDeviceUsed(true);
        facade.login("k1");
        PPLogin login = next(game, PPLogin.class);
        assertEquals("no such member", ((TextView) login.findViewById(R.id.pp_login_message)).getText().toString());
        // Backing out of that screen ends the pending login with a "canceled" failure.
        login.onBackPressed();
        assertTrue(await("k1", "onLoginFail").contains("\"message\":\"canceled\""));

        // A wrong app_secret makes the server reject the request signature; the error dialog is
        // waited for as above, and only its OK button delivers the failure.
        facade.setProperties("{\"app_secret\": \"wrong\"}");
        facade.login("k2");
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await("k2", "onLoginFail").contains("\"message\":\"bad signature\""));
    }

    @Test
    public void loginByGuestEndsGuestAvailability() throws Exception {
        // Guest login is offered only until a guest has signed up on this device.
        assertTrue(facade.isAvailableGuestLogin());
        facade.loginByGuest("k1");
        assertEquals("Y", value(await("k1", "onLogin")).getString("anonymous_yn"));
        assertFalse(facade.isAvailableGuestLogin());
    }

    @Test
    public void loginBySnsThroughTheProvidersPage() throws Exception {
        // For google the SNS login fails straight away with code 900 rather than opening a
        // provider page.
        facade.loginBySNS("k1", "google");
        assertTrue(await("k1", "onLoginFail").contains("\"code\":900"));

        // Twitter opens the provider page in a WebView. The test hands its client the ppoauth:done
        // redirect carrying token and secret, and token t1 is then stored as the provider access
        // token.
        facade.loginBySNS("k2", "twitter");
        PPSnsOAuth page = next(game, PPSnsOAuth.class);
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ppoauth:done?oauth_token=t1&oauth_token_secret=s1");
        assertEquals("N", value(await("k2", "onLogin")).getString("anonymous_yn"));
        assertEquals("t1", Utility.getSnsOAuthProvider("snsOAuthProviderAccessToken"));

        // A facebook member added on the server with id fb9 is the one returned when the redirect
        // carries access_token=fb9.
        long fiona = server.addMember("facebook", "fb9", "Fiona");
        facade.loginBySNS("k3", "facebook");
        page = next(game, PPSnsOAuth.class);
        web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ppoauth:done?access_token=fb9");
        assertEquals(fiona, value(await("k3", "onLogin")).getLong("member_no"));
    }

    @Test
    public void memberChoiceUsesTheStoredProviderToken() throws Exception {
        // Member choice fails before any SNS login has stored a provider token.
        facade.loginByMemberChoice("k1", 1);
        assertTrue(await("k1", "onLoginFail").contains("\"code\":1003"));

        // The three-argument loginBySNS passes the provider token directly, so no page opens;
        // member choice and autologin then reuse the stored token and reach the same member.
        facade.loginBySNS("k2", "facebook", "fb1");
        long memberNo = value(await("k2", "onLogin")).getLong("member_no");
        facade.loginByMemberChoice("k3", memberNo);
        assertEquals(memberNo, value(await("k3", "onLogin")).getLong("member_no"));
        facade.autologinWithSNS("k4");
        assertEquals(memberNo, value(await("k4", "onLogin")).getLong("member_no"));
    }

    @Test
    public void externProviderAndAccessTokenLogins() throws Exception {
        // An unknown access token fails.
        facade.loginByAccessToken("k1", "nope");
        assertTrue(await("k1", "onLoginFail").contains("\"code\":1001"));

        // Extern-provider login creates a member with the given nickname, and its returned
        // access_token later logs that same member in.
        facade.loginByExternProvider("k2", "kakao", "srl1", "tok1", "Nick", null);
        JSONObject member = value(await("k2", "onLogin"));
        assertEquals("Nick", member.getString("nickname"));
        facade.loginByAccessToken("k3", member.getString("access_token"));
        assertEquals(member.getLong("member_no"), value(await("k3", "onLogin")).getLong("member_no"));
    }

    @Test
    public void logoutsClearWhatTheySay() throws Exception {
        facade.loginByGuest("k1");
        await("k1", "onLogin");
        facade.logout("k2");
        assertEquals("true", new JSONObject(await("k2", "onLogout")).getString("value"));
        // A second logout, with nobody logged in any more, fails.
        facade.logout("k3");
        assertTrue(await("k3", "onLogoutFail").contains("\"code\":1001"));

        facade.loginBySNS("k4", "facebook", "fb1");
        await("k4", "onLogin");
        // Both flags are set just before logoutByExternProvider so that the logout visibly resets
        // them.
        Utility.setAgreeAllPolicy(true);
        Utility.saveLocalPushAllow(true);
        facade.logoutByExternProvider("k5", "facebook");
        await("k5", "onLogout");
        assertFalse(Utility.isAgreeAllEula());
        assertNull(Utility.getLocalPushAllow());

        facade.loginBySNS("k6", "facebook", "fb1");
        await("k6", "onLogin");
        // Two logoutWithSNS calls are made back to back: the first clears the stored provider
        // token, and the second produces no message at all, checked through the absence of the k8
        // key.
        facade.logoutWithSNS("k7");
        facade.logoutWithSNS("k8");
        await("k7", "onLogout");
        assertNull(Utility.getSnsOAuthProvider("snsOAuthProviderAccessToken"));
        assertFalse(UnityPlayer.messages.toString().contains("k8|"));
    }

    @Test
    public void leavingMembersCannotLogInAgain() throws Exception {
        facade.loginByGuest("k1");
        await("k1", "onLogin");
        // Once the guest is unregistered, autologin has nobody to log in and fails.
        facade.unregisterAnonymousUser("k2");
        await("k2", "onUnregisterAnonymousUser");
        facade.autologinWithSNS("k3");
        assertTrue(await("k3", "onLoginFail").contains("\"code\":1002"));

        facade.loginBySNS("k4", "facebook", "fb1");
        await("k4", "onLogin");
        // An SNS member cannot be unregistered as a guest; revoking it through its provider also
        // ends its autologin.
        facade.unregisterAnonymousUser("k5");
        assertTrue(await("k5", "onUnregisterAnonymousUserFail").contains("\"code\":2001"));
        facade.revokeMemberByExternProvider("k6", "facebook");
        await("k6", "onRevoke");
        facade.autologinWithSNS("k7");
        assertTrue(await("k7", "onLoginFail").contains("\"code\":1002"));

        facade.loginBySNS("k8", "twitter", "tw1");
        await("k8", "onLogin");
        // After unregistering through twitter, the test only waits for a bad-token login to fail,
        // so the unregister flow leaves the facade able to answer.
        facade.unregisterMemberByExternProvider("k9", "twitter");
        await("k9", "onUnregister");
        facade.loginByAccessToken("k10", "nope");
        await("k10", "onLoginFail");
    }

    @Test
    public void mergeMakesTheGuestAMember() throws Exception {
        // openMergeToPmangID takes no key, so its answers arrive under "main"; without a logged-in
        // guest it fails.
        facade.openMergeToPmangID();
        assertTrue(await("main", "onLoginFail").contains("\"code\":2001"));

        facade.loginByGuest("k1");
        await("k1", "onLogin");
        facade.openMergeToPmangID();
        // For a logged-in guest the merge screen opens, and submitting an id and password turns
        // the guest into a full member (anonymous_yn "N").
        PPMemberMerge merge = next(game, PPMemberMerge.class);
        ((EditText) merge.findViewById(R.id.pp_login_id)).setText("me");
        ((EditText) merge.findViewById(R.id.pp_login_password)).setText("pw");
        merge.findViewById(R.id.btn_ok).performClick();
        assertEquals("N", value(await("main", "onLogin")).getString("anonymous_yn"));

        // A third attempt, now as a member, only shows the already-logged-in alert.
        facade.openMergeToPmangID();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(game.getString(R.string.pp_pmang_error_msg_already_pmang_loggedin),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
