/*
 * Robolectric tests for the web-backed service screens: promotion banners, inspection notices,
 * in-app browser pages from the API host, customer center, terms, member approval, publisher
 * policy and advertising consent. The server field supplies banners and inspection state. Each
 * screen is driven through its views or its WebView's client, and results are read from Unity
 * messages under "main" or the caller's key. One test runs a local HTTP server to decide when
 * banner images arrive.
 */
package com.brareno.unity3d;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brareno.ui.R;
import com.brareno.ui.activity.PPCustomerCenter;
import com.brareno.ui.activity.PPInLinkWebViewActivity;
import com.brareno.ui.activity.PPInspection;
import com.brareno.ui.activity.PPPromotionBanner;
import com.brareno.ui.activity.PPTermsAndPolicy;
import com.brareno.ui.activity.login.PPLogin;
import com.brareno.ui.activity.login.PPMemberApprove;
import com.brareno.ui.activity.login.PPPublisherPolicy;
import com.brareno.ui.internal.Utility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest extends UnityScript {

    /**
     * Returns the last URL loaded into the WebView with the given id, as its Robolectric shadow
     * records it; the activity's layout must contain a WebView under that id.
     */
    private static String shownUrl(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void bannersShowInTurnAndHideForTheirDays() throws Exception {
        server.addBanner(1, "HTML", "a", "http://127.0.0.1/a", 1, false);
        server.addBanner(2, "HTML", "b", "http://127.0.0.1/b", 3, false);
        // Banners show in id order. The first has a one-day setting, so its label is the "hide
        // today" string; ticking it and closing moves to the second, whose three-day setting reads
        // "Do not show for 3 days".
        assertTrue(facade.openPromotionBanner("", "payload"));
        PPPromotionBanner banner = next(game, PPPromotionBanner.class);
        assertEquals("http://127.0.0.1/a", shownUrl(banner, R.id.pp_webview));
        assertEquals(banner.getString(R.string.pp_banner_hide_today), ((TextView) banner.findViewById(R.id.pp_banner_check_today)).getText());
        ((CheckBox) banner.findViewById(R.id.pp_banner_check)).setChecked(true);
        banner.findViewById(R.id.btn_close).performClick();
        assertEquals("http://127.0.0.1/b", shownUrl(banner, R.id.pp_webview));
        assertEquals("Do not show for 3 days", ((TextView) banner.findViewById(R.id.pp_banner_check_today)).getText());
        WebView web = (WebView) banner.findViewById(R.id.pp_webview);
        // A link followed inside the banner opens the in-app browser with that URL, while the
        // banner screen stays open.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/link");
        assertEquals("http://127.0.0.1/link", next(banner, PPInLinkWebViewActivity.class).getIntent().getStringExtra("url"));
        // Closing the last banner finishes the screen, reports "1" through onViewClose and clears
        // the stored payload.
        banner.findViewById(R.id.btn_close).performClick();
        assertTrue(banner.isFinishing());
        assertEquals("1", await("main", "onViewClose"));
        assertEquals("", Utility.getPromotionBannerPayload());

        // Reopening starts at banner b, because a was hidden for the day by its ticked box and b's
        // box was never ticked.
        facade.openPromotionBanner("", "payload");
        assertEquals("http://127.0.0.1/b", shownUrl(next(game, PPPromotionBanner.class), R.id.pp_webview));
    }

    @Test
    public void anImageThatArrivesLateStaysWithItsBanner() throws Exception {
        // One latch per image path: the handler blocks each request until its latch is counted
        // down (or 5 seconds pass) and then answers 404. This lets the test decide when each image
        // arrives, and the cached thread pool lets both requests wait at the same time.
        final Map<String, CountDownLatch> held = new ConcurrentHashMap<String, CountDownLatch>();
        held.put("/one.png", new CountDownLatch(1));
        held.put("/two.png", new CountDownLatch(1));
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.setExecutor(Executors.newCachedThreadPool());
        images.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    held.get(exchange.getRequestURI().getPath()).await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        images.start();
        String host = "http://127.0.0.1:" + images.getAddress().getPort();
        server.addBanner(1, "IMG", "a", host + "/one.png", 0, false);
        server.addBanner(2, "IMG", "b", host + "/two.png", 0, false);
        facade.openPromotionBanner("", "");
        PPPromotionBanner banner = next(game, PPPromotionBanner.class);
        // Closing moves to banner two while banner one's image is still held back.
        banner.findViewById(R.id.btn_close).performClick();
        View progress = banner.findViewById(R.id.progress_bar5);
        shadowOf(Looper.getMainLooper()).idle();
        // Once one.png is released, the loop waits until its late answer posts work to the main
        // looper. After that work runs, the progress bar must still be visible, because the answer
        // belongs to banner one and must not end banner two's loading.
        held.get("/one.png").countDown();
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Only releasing two.png hides the progress bar.
        held.get("/two.png").countDown();
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(View.INVISIBLE, progress.getVisibility());
        images.stop(0);
    }

    @Test
    public void keywordsAndSingleBanners() throws Exception {
        server.addBanner(1, "HTML", "a", "http://127.0.0.1/a", 0, false);
        server.addBanner(2, "HTML", "b", "http://127.0.0.1/b", 0, false);
        // A keyword opens only the matching banner b, and one close finishes the screen.
        facade.openPromotionBanner("b");
        PPPromotionBanner banner = next(game, PPPromotionBanner.class);
        assertEquals("http://127.0.0.1/b", shownUrl(banner, R.id.pp_webview));
        banner.findViewById(R.id.btn_close).performClick();
        assertTrue(banner.isFinishing());

        UnityPlayer.messages.clear();
        // A keyword with no banner starts nothing and reports onViewClose "1" at once.
        facade.openPromotionBanner("c", "");
        assertEquals("1", await("main", "onViewClose"));
        assertNull(shadowOf(game).getNextStartedActivity());

        // After banner 3 is added with its last flag true, opening all banners shows a screen that
        // finishes on its first close and reports "2".
        server.addBanner(3, "HTML", "s", "http://127.0.0.1/s", 0, true);
        UnityPlayer.messages.clear();
        facade.openPromotionBanner("", "");
        banner = next(game, PPPromotionBanner.class);
        banner.findViewById(R.id.btn_close).performClick();
        assertTrue(banner.isFinishing());
        assertEquals("2", await("main", "onViewClose"));
    }

    @Test
    public void anOpenInspectionShowsItsNoticeFirst() throws Exception {
        // With inspection on, login first shows the notice page; back is ignored, and only its
        // close button goes on to the login screen.
        server.setInspection(true, "http://127.0.0.1/notice", true);
        grant(Manifest.permission.GET_ACCOUNTS);
        facade.login("k1");
        PPInspection notice = next(game, PPInspection.class);
        assertEquals("http://127.0.0.1/notice", shownUrl(notice, R.id.pp_webview));
        notice.onBackPressed();
        assertFalse(notice.isFinishing());
        notice.findViewById(R.id.btn_close).performClick();
        next(notice, PPLogin.class);

        server.addBanner(1, "HTML", "a", "http://127.0.0.1/a", 0, false);
        // The notice also comes before a banner. When the last setInspection flag is false,
        // closing the notice shows the inspection alert instead of going on.
        facade.openPromotionBanner("a", "");
        next(game, PPInspection.class).findViewById(R.id.btn_close).performClick();
        next(game, PPPromotionBanner.class);

        server.setInspection(true, "http://127.0.0.1/notice", false);
        facade.openPromotionBanner("a", "");
        next(game, PPInspection.class).findViewById(R.id.btn_close).performClick();
        assertEquals(game.getString(R.string.pp_inspection_noti),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void servicePagesComeFromTheApiHost() throws Exception {
        // The dashboard refuses to open before login.
        assertFalse(facade.openDashboard(0));
        facade.loginByGuest("login");
        await("login", "onLogin");
        assertTrue(facade.openDashboard(0));
        assertTrue(next(game, PPInLinkWebViewActivity.class).getIntent().getStringExtra("url").endsWith("/web/dashboard"));
        facade.openFriendBlock();
        PPInLinkWebViewActivity browser = next(game, PPInLinkWebViewActivity.class);
        assertTrue(shownUrl(browser, R.id.webview).endsWith("/web/friends/block"));
        WebView web = (WebView) browser.findViewById(R.id.webview);
        // Two finished pages build the history: back returns to u1, and once u1 has finished
        // again, forward is enabled and goes to u2.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/u1");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/u2");
        browser.findViewById(R.id.btn_back).performClick();
        assertEquals("http://127.0.0.1/u1", shownUrl(browser, R.id.webview));
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/u1");
        assertTrue(browser.findViewById(R.id.btn_forward).isEnabled());
        browser.findViewById(R.id.btn_forward).performClick();
        assertEquals("http://127.0.0.1/u2", shownUrl(browser, R.id.webview));
        for (String url : new String[] {"http://127.0.0.1/u2", "http://127.0.0.1/u3", "http://127.0.0.1/u4"}) {
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
        }
        // The back key moves through page history rather than closing the browser; the second
        // press comes while u3 is starting, and u3 ends up as the loaded page.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1/u3", null);
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("http://127.0.0.1/u3", shownUrl(browser, R.id.webview));
        assertFalse(browser.isFinishing());

        // The PORTRAIT csboard setting fixes the customer center's requested orientation.
        facade.setProperties("{\"android_csboard_orientation\": \"PORTRAIT\"}");
        assertTrue(facade.openCustomerCenter());
        PPCustomerCenter center = next(game, PPCustomerCenter.class);
        assertTrue(shownUrl(center, R.id.webview).endsWith("/web/customer_center"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, center.getRequestedOrientation());
        facade.openTermsAndPolicy();
        assertTrue(shownUrl(next(game, PPTermsAndPolicy.class), R.id.webview).endsWith("/web/terms"));

        // The member-approve page loads /web/cert, and its ppapprove:done redirect reports
        // onMemberApproved with adult_auth_yn Y.
        facade.openMemberApprove();
        PPMemberApprove approve = next(game, PPMemberApprove.class);
        web = (WebView) ((ViewGroup) approve.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/web/cert"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ppapprove:done");
        assertTrue(await("main", "onMemberApproved").contains("\"adult_auth_yn\":\"Y\""));
    }

    @Test
    public void publisherPolicyIsAskedUntilAgreed() throws Exception {
        facade.checkPublisherPolicy("k1");
        PPPublisherPolicy policy = next(game, PPPublisherPolicy.class);
        // Backing out fails the check as canceled; ticking terms and marketing, then OK, succeeds,
        // sets both agreement flags and finishes the screen with RESULT_OK.
        policy.onBackPressed();
        assertTrue(await("k1", "onCheckPublisherPolicyFail").contains("\"message\":\"canceled\""));

        facade.checkPublisherPolicy("k2");
        policy = next(game, PPPublisherPolicy.class);
        ((CheckBox) policy.findViewById(R.id.pp_policy_terms)).setChecked(true);
        ((CheckBox) policy.findViewById(R.id.pp_policy_marketing)).setChecked(true);
        policy.findViewById(R.id.btn_ok).performClick();
        assertEquals("{\"code\":0,\"message\":\"success\",\"value\":\"true\"}", await("k2", "onCheckPublisherPolicy"));
        assertTrue(Utility.isAgreeAllEula() && Utility.isAgreeMobileServiceEula());
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());

        // Once agreed, a third check answers at once without opening a screen.
        facade.checkPublisherPolicy("k3");
        await("k3", "onCheckPublisherPolicy");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void advertisePolicyIsStoredOnceAccepted() throws Exception {
        facade.setAdvertisePolicy(false, true);
        // The toast follows a background request, so the main looper is polled until one appears;
        // its text ends with both choices declined.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("advertising declined, night-time advertising declined"));
        facade.setAdvertisePolicy(true, true);
        // Accepting both is stored asynchronously, so the night flag is polled until it reads
        // true.
        for (int i = 0; i < 500 && !facade.isAdvertiseNightTerm(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(facade.isAdvertiseTerm() && facade.isAdvertiseNightTerm());
    }
}
