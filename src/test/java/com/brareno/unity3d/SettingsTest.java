/*
 * Drives PPFacade the way a game script would, starting from the game activity and facade that
 * UnityScript prepared with app id 7 against a local API server. Each test pushes JSON through
 * setProperties or calls a facade method, then checks the outcome in PPCore's config, in
 * Robolectric shadows (toasts, vibrator, alarms, notifications, started activities) or in messages
 * awaited on the Unity side. The facade answers many calls asynchronously, so tests idle the main
 * looper or poll with short real sleeps. Some tests register a launcher activity first, so that
 * intents resolving a package's main entry point have a target.
 */
package com.brareno.unity3d;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;

import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.ReferrerReceiver;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPGCMGatewayActivity;
import com.brareno.ui.internal.Utility;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends UnityScript {

    /** The game's own launcher activity, which the push gateway opens. */
    static void installLauncher(Context ctx, String packageName) {
        // Registers a ResolveInfo for the MAIN/LAUNCHER intent limited to the package, with
        // activity name packageName + ".Main", so the shadow package manager treats that package
        // as installed and launchable.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    @Test
    public void setPropertiesReachesTheConfig() {
        // The JSON holds no target_server, yet DEV is asserted below: that value comes from
        // start()'s earlier setProperties and survives this call.
        facade.setProperties("{\"app_id\": 9, \"log_level\": \"WARN\", \"android_screen_orientation\": \"PORTRAIT\","
                + " \"android_target_market\": \"TSTORE\", \"android_tstore_application_id\": \"T1\", \"android_gcm_sender_id\": \"s1\","
                + " \"external_platform_session_id\": \"sess\", \"request_timeout\": 3000}");
        PPConfig config = PPCore.getInstance().getConfig();
        assertEquals(9, config.appId);
        assertEquals(PPConfig.ApiServer.DEV, config.targetServer);
        assertEquals(LogLevel.WARN, config.optionalConfig.logLevel);
        assertEquals(PPConfig.ScreenOrientation.PORTRAIT, config.optionalConfig.csboardOrientation);
        assertEquals(PPConfig.PG.TSTORE, config.optionalConfig.pg);
        assertEquals("s1", config.optionalConfig.gcmSenderId);
        // The TStore application id is not kept in PPConfig; it is read back from the purchase
        // init map of the current PPImpl instance.
        assertEquals("T1", ((PPImpl) PPImpl.getInstanceIfValid()).getPurchaseInitMap().get("android_tstore_application_id"));
        assertEquals("sess", PPCore.getInstance().getExternalSessionId());
        assertEquals(3000, PPCore.getRequestTimeout());
        // The request timeout is static, so it is set back to 10000 before the test ends.
        PPCore.setRequestTimeout(10000);
        // Idling the main looper for 300 ms lets the posted toast naming the DEV environment
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("pplus DEV environment", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnexportedReferrerReceiverStopsSetProperties() throws Exception {
        PackageManager pm = game.getPackageManager();
        // Every receiver in the game's package info is marked exported except ReferrerReceiver,
        // which the next line confirms through the package manager.
        for (ActivityInfo receiver : shadowOf(pm).getInternalMutablePackageInfo(game.getPackageName()).receivers) {
            receiver.exported = !receiver.name.equals(ReferrerReceiver.class.getName());
        }
        assertFalse(pm.getReceiverInfo(new ComponentName(game, ReferrerReceiver.class), 0).exported);
        try {
            // With the referrer receiver unexported, setProperties throws, and app id stays 7 from
            // start(), so the failed call changed nothing.
            facade.setProperties("{\"app_id\": 8}");
            fail();
        } catch (RuntimeException expected) {
        }
        assertEquals(7, PPCore.getInstance().getConfig().appId);
        // android_disable_referrer_receiver_check skips that check, so the same app id 8 is then
        // accepted.
        facade.setProperties("{\"app_id\": 8, \"android_disable_referrer_receiver_check\": true}");
        assertEquals(8, PPCore.getInstance().getConfig().appId);
    }

    @Test
    public void crackAppsAndTheInstallReferrer() throws Exception {
        // The server lists com.crack as a crack tool, and installLauncher makes that package look
        // installed on the device.
        server.addCrackApp("com.crack");
        installLauncher(game, "com.crack");
        SharedPreferences referrer = game.getSharedPreferences("referrer_shared_preference", Context.MODE_PRIVATE);
        // The referrer broadcast goes straight to the receiver; the second loop below waits for
        // the "referrer" key to leave this preference file.
        new ReferrerReceiver().onReceive(game, new Intent().putExtra("referrer", "utm_source=ad"));
        facade.setProperties("{\"android_check_crack_tools\": true}");
        // Each round idles the looper 300 ms and sleeps 10 ms, for at most 500 rounds, until the
        // latest toast starts with the crack package; String.valueOf turns a missing toast into
        // "null" so startsWith never meets null.
        for (int i = 0; i < 500 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("com.crack"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(10);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("com.crack"));
        // Each round advances the looper 5 s, for at most 500 rounds, until the referrer entry is
        // gone.
        for (int i = 0; i < 500 && referrer.contains("referrer"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(10);
        }
        assertFalse(referrer.contains("referrer"));
    }

    @Test
    public void deviceInformation() throws Exception {
        // "shared" is written to brareno.uuid; with share_udid false the udid must not be taken
        // from that file.
        game.openFileOutput("brareno.uuid", Context.MODE_PRIVATE).write("shared".getBytes());
        facade.setProperties("{\"share_udid\": false}");
        assertFalse(PPCore.getInstance().getUdid().equals("shared"));
        // Key handling: "UDID" returns the udid, "imei" an empty string, an unknown key null, and
        // an empty key throws IllegalArgumentException.
        assertEquals(PPCore.getInstance().getUdid(), facade.getInfoFromDevice("UDID"));
        assertEquals("", facade.getInfoFromDevice("imei"));
        assertNull(facade.getInfoFromDevice("color"));
        try {
            facade.getInfoFromDevice("");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // checkNetworkStatus returns the active network's type, and -1 once there is no active
        // network.
        assertEquals(cm.getActiveNetworkInfo().getType(), facade.checkNetworkStatus());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, facade.checkNetworkStatus());

        facade.loginByGuest("login");
        await("login", "onLogin");
        // The publisher policy is agreed, then resetDevice must leave the EULA no longer fully
        // agreed.
        Utility.setAgreePublisherPolicy(true);
        facade.resetDevice();
        assertFalse(Utility.isAgreeAllEula());
        String answer = "";
        // After the reset, SNS autologin is retried under keys k0 to k19, each awaited for any
        // method, until one answers onLoginFail with code 1002; the assertion message shows the
        // last answer.
        for (int i = 0; i < 20 && !answer.startsWith("onLoginFail|{\"code\":1002"); i++) {
            facade.autologinWithSNS("k" + i);
            answer = await("k" + i, null);
        }
        assertTrue(answer, answer.startsWith("onLoginFail|{\"code\":1002"));
    }

    @Test
    public void vibrationAndAlarms() throws Exception {
        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        facade.vibrate(200);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        // The pattern {0, 100, 50} is passed with repeat index 1, which the shadow records as-is.
        facade.vibratePattern(new long[] {0, 100, 50}, 1);
        assertEquals(1, shadowOf(vibrator).getRepeat());
        facade.vibrateCancel();
        assertFalse(shadowOf(vibrator).isVibrating());

        AlarmManager am = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        // The alarm is set 60 s ahead under id 5, the id later used for the notification and for
        // cancelling.
        long at = System.currentTimeMillis() + 60000;
        facade.registerAlarm(5, at, "Come back");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        // Sending the alarm's PendingIntent by hand and idling posts notification 5, whose tap
        // intent carries gcm_type ALARM.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getNotification(5).contentIntent).getSavedIntent();
        assertEquals(PPGCMGatewayActivity.MSGTYPE.ALARM, tap.getSerializableExtra("gcm_type"));
        installLauncher(game, game.getPackageName());
        // Built from the tap intent with the game's launcher registered, the gateway starts the
        // game with execute_type "alarm" and the alarm id as the string "5".
        PPGCMGatewayActivity gateway = org.robolectric.Robolectric.buildActivity(PPGCMGatewayActivity.class, tap).setup().get();
        Intent opened = shadowOf(gateway).getNextStartedActivity();
        assertEquals("alarm", opened.getStringExtra("execute_type"));
        assertEquals("5", opened.getStringExtra("extra_info"));

        facade.cancelAlarm(5);
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void requestsToTheApiHost() throws Exception {
        // The echo answer must hold the POST body as an escaped JSON string and the method name.
        facade.request("/game/echo", "POST", "UTF-8", false, "{\"a\":1}", "k1");
        String answer = await("k1", "onRequest");
        assertTrue(answer, answer.contains("\"body\":\"{\\\"a\\\":1}\"") && answer.contains("\"method\":\"POST\""));
        // With the server stopped the request fails with code 408; the server is restarted so that
        // @After stopServer stops a running server.
        server.stop();
        facade.request("/game/echo", "GET", "UTF-8", false, null, "k2");
        assertTrue(await("k2", "onRequestFail").contains("\"code\":408"));
        server.start();
    }

    @Test
    public void permissionsAreAskedThroughTheFragment() throws Exception {
        // ":" splits into no permission names; the failure, code 500, arrives under key "main",
        // not "k0".
        facade.grantPermissions("k0", ":");
        assertTrue(await("main", "onGrantPermissionsFail").contains("\"code\":500"));
        facade.grantPermissions("k1", Manifest.permission.CAMERA + ":" + Manifest.permission.RECORD_AUDIO);
        facade.grantPermissions("k2", Manifest.permission.CAMERA);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragments are copied in the order that k1's and then k2's requests added them.
        List<Fragment> fragments = new ArrayList<Fragment>(game.getFragmentManager().getFragments());
        // Of the two permission-request intents, one carries one name and the other two, with
        // RECORD_AUDIO second.
        assertEquals(1, shadowOf(game).getNextStartedActivityForResult().intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).length);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(game).getNextStartedActivityForResult().intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[1]);
        // A denied CAMERA result to k1's fragment fails k1 with code 900, although k1 also asked
        // for RECORD_AUDIO.
        fragments.get(0).onRequestPermissionsResult(PPFacade.REQUEST_PERMISSION_CODE, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(await("k1", "onGrantPermissionsFail").contains("\"code\":900"));
        fragments.get(1).onRequestPermissionsResult(PPFacade.REQUEST_PERMISSION_CODE, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(await("k2", "onGrantPermissions").contains("\"code\":0"));
        // Results delivered to a fragment grant nothing; hasPermission turns true only after
        // grant() changes the shadow application.
        assertFalse(facade.hasPermission(Manifest.permission.CAMERA));
        grant(Manifest.permission.CAMERA);
        assertTrue(facade.hasPermission(Manifest.permission.CAMERA));
        facade.setExternReferrer();
    }
}
