/*
 * Runs a PPFacade script in a Robolectric test against a server started on the local host. Each
 * facade call is followed by a wait on UnityPlayer.messages, and the awaited size grows by one per
 * step. The main looper is idled while waiting, so work posted to it can run.
 */
package com.brareno.unity3d;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import apiserver.ApiServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a Unity script against the API server stand-in: initialize, setProperties, loginByGuest,
 * getProfileAll, logout. Each message that reaches UnitySendMessage is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Polls at most 500 times, idling the main looper and sleeping 10 ms each time, so it gives up
     * after roughly five seconds. It returns quietly when the count is not reached; there is no
     * assertion.
     */
    private static void awaitMessages(int count) throws InterruptedException {
        for (int i = 0; i < 500 && UnityPlayer.messages.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        ApiServerStandIn server = new ApiServerStandIn(7, "secret");
        int port = server.start();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        PPFacade facade = new PPFacade();
        facade.initialize(null);
        // DEV with a non-empty develop_env_server_host is the case in which PPCore.setConfig
        // builds its RequestProcessor for that host and port. The app id 7 and the secret match
        // the values the server was built with.
        facade.setProperties("{\"app_id\": 7, \"app_key\": \"key\", \"app_secret\": \"secret\", \"target_server\": \"DEV\","
                + " \"develop_env_server_host\": \"127.0.0.1\", \"develop_env_server_port\": " + port + "}");
        facade.loginByGuest("guest");
        awaitMessages(1);
        facade.getProfileAll("profile");
        awaitMessages(2);
        facade.logout("bye");
        awaitMessages(3);
        server.stop();
    }
}
