/*
 * Robolectric tests for push messaging and for CachedWWW. After login, the push service is asked
 * to register with the configured sender id. A registration broadcast to GCMReceiver then stores
 * the id and turns local push on. Received messages become notifications whose tap intent opens
 * PPGCMGatewayActivity, which starts an activity chosen by the message type. The last test fetches
 * pages from a local HTTP server through CachedWWW and checks the status and data each task holds.
 */
package com.brareno.unity3d;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.brareno.google.android.gcm.GCMReceiver;
import com.brareno.google.android.gcm.GCMRegistrar;
import com.brareno.ui.activity.PPGCMGatewayActivity;
import com.brareno.ui.internal.Utility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends UnityScript {

    @Test
    public void registrationAfterLoginReachesTheServer() throws Exception {
        // Installing a package under the push service's package name makes the service appear
        // present, so login goes on to start the register service.
        PackageInfo pushService = new PackageInfo();
        pushService.packageName = GCMRegistrar.SERVICE_PACKAGE;
        shadowOf(game.getPackageManager()).installPackage(pushService);
        facade.setProperties("{\"android_gcm_sender_id\": \"sender1\"}");
        facade.loginByGuest("login");
        await("login", "onLogin");
        Intent register = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMRegistrar.ACTION_REGISTER, register.getAction());
        assertEquals("sender1", register.getStringExtra("sender"));

        // The registration id arrives as an ACTION_REGISTRATION broadcast; the follow-up work ends
        // off the main thread, so the local push flag is polled until it is set.
        new GCMReceiver().onReceive(game, new Intent(GCMRegistrar.ACTION_REGISTRATION).putExtra("registration_id", "reg1"));
        for (int i = 0; i < 500 && Utility.getLocalPushAllow() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Boolean.TRUE, Utility.getLocalPushAllow());
        assertEquals("reg1", GCMRegistrar.getRegistrationId(game));
    }

    /**
     * Clears all notifications so the one posted by this message is at index 0, delivers a push
     * with the given type and url, and builds the gateway activity from that notification's
     * content intent, as a tap would.
     */
    private PPGCMGatewayActivity tap(String type, String url) {
        ((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        new GCMReceiver().onReceive(game, new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("type", type).putExtra("title", "T")
                .putExtra("content", "C").putExtra("url", url).putExtra("extra_info", "x1"));
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(PPGCMGatewayActivity.class, tap).setup().get();
    }

    @Test
    public void aTappedPushMessageOpensWhatItsTypeSays() {
        // With the game package installed as a launcher entry, a GAME push naming another package
        // still launches this game.
        SettingsTest.installLauncher(game, game.getPackageName());
        // AD opens its url as the intent data; FIGHT starts an activity that carries execute_type
        // "fight" and the message's extra_info.
        assertEquals(Uri.parse("http://127.0.0.1/ad"), shadowOf(tap("AD", "http://127.0.0.1/ad")).getNextStartedActivity().getData());
        Intent game1 = shadowOf(tap("GAME", "com.other.game")).getNextStartedActivity();
        assertEquals(game.getPackageName(), game1.getComponent().getPackageName());
        Intent fight = shadowOf(tap("FIGHT", null)).getNextStartedActivity();
        assertEquals("fight", fight.getStringExtra("execute_type"));
        assertEquals("x1", fight.getStringExtra("extra_info"));
        // A gateway opened with an empty intent finishes at once.
        assertTrue(Robolectric.buildActivity(PPGCMGatewayActivity.class, new Intent()).setup().get().isFinishing());
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        // A POLL message and a message without a type post no notification.
        new GCMReceiver().onReceive(game, new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("type", "POLL"));
        new GCMReceiver().onReceive(game, new Intent(GCMRegistrar.ACTION_RECEIVE));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /**
     * Waits for each task in turn, idling the main looper for up to 500 rounds of 10 ms per task,
     * until isBusy turns false.
     */
    private static void awaitDone(CachedWWW.Task... tasks) throws InterruptedException {
        for (CachedWWW.Task task : tasks) {
            for (int i = 0; i < 500 && task.isBusy(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void cachedWwwAnswersUnityWithThePage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL; the
        // handler answers 200 only for /page and 404 for any other path, both with body "hello".
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "hello".getBytes();
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/page") ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        pages.start();
        String base = "http://127.0.0.1:" + pages.getAddress().getPort();
        CachedWWW www = new CachedWWW();
        // The first task's arguments show up among Unity's messages as "Go.Mo: Me".
        CachedWWW.Task page = www.queryData(game, "Go", "Mo", "Me", base + "/page", true);
        CachedWWW.Task missing = www.queryData(game, "Go", "Mo", "Me2", base + "/missing");
        awaitDone(page, missing);
        // The server is stopped before the third request, so the connection is refused and the
        // task reports 502.
        pages.stop(0);
        CachedWWW.Task refused = www.queryData(game, "Go", "Mo", "Me3", base + "/page");
        awaitDone(refused);
        assertEquals("hello", new String(page.getData()));
        assertEquals(200, page.getStatusCode());
        assertEquals(404, missing.getStatusCode());
        assertEquals(502, refused.getStatusCode());
        assertTrue(UnityPlayer.messages.contains("Go.Mo: Me"));
    }
}
