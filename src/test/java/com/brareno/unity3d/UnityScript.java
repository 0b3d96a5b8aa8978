package com.brareno.unity3d;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brareno.ui.internal.CallbackManager;
import com.unity3d.player.UnityPlayer;

import apiserver.ApiServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Unity side: a game activity, PPFacade initialized and pointed at the API server stand-in,
 * and the messages that reach UnitySendMessage.
 */
public abstract class UnityScript {
    protected ApiServerStandIn server;
    protected Activity game;
    protected PPFacade facade;
    private int port;

    @Before
    public void startGame() throws Exception {
        for (String key : new String[] {CallbackManager.LOGIN, CallbackManager.LOGOUT, CallbackManager.SNS_OAUTH,
                CallbackManager.SHARE_INVITATION, CallbackManager.SEND_INVITATION, CallbackManager.CHECK_TERM_AND_POLICY,
                CallbackManager.OPEN_PROFILE}) {
            CallbackManager.getAndRemove(key);
        }
        UnityPlayer.messages.clear();
        server = new ApiServerStandIn(7, "secret");
        port = server.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        start();
    }

    /** What the game does at each start: a new PPFacade, initialize, then setProperties pointing at the stand-in. */
    protected void start() {
        facade = new PPFacade();
        facade.initialize(null);
        facade.setProperties("{\"app_id\": 7, \"app_key\": \"key\", \"app_secret\": \"secret\", \"target_server\": \"DEV\","
                + " \"develop_env_server_host\": \"127.0.0.1\", \"develop_env_server_port\": " + port + "}");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Runs the main looper (for at most five seconds) until "key|method|..." (any method when null) reached Unity; returns the rest. */
    protected static String await(String key, String method) throws InterruptedException {
        String prefix = "BrareNo.OnEvent: " + key + "|" + (method == null ? "" : method + "|");
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : UnityPlayer.messages) {
                if (message.startsWith(prefix)) {
                    return message.substring(prefix.length());
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + UnityPlayer.messages);
    }

    /** Runs the main looper until the activity started the next screen, and opens it. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(from).getNextStartedActivity();
            Thread.sleep(intent == null ? 10 : 0);
        }
        assertNotNull("nothing started from " + from, intent);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
