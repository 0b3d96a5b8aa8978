/*
 * Robolectric tests for purchases and unfinished transactions. facade.purchase starts
 * PPPurchaseActivity, which checks the logged-in member's pay limit and certification with the
 * server before continuing; refusals reach Unity as onPurchaseFail under "main". Unfinished
 * transactions sit in the TRANSACTION_PREFS shared preferences. The facade finishes them by
 * transaction id or pay id, and counts or retries them. Loops that idle the main looper and sleep
 * wait for work finished on other threads.
 */
package com.brareno.unity3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPPurchaseActivity;
import com.brareno.ui.activity.login.PPMemberApprove;
import com.brareno.ui.internal.Utility;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends UnityScript {

    /**
     * Logs in a guest, adds the consumable "gem" priced 1000, then sets the pay limit for member 1
     * to the given limit, amount already paid and certification requirement.
     */
    private void loginWithLimit(long limit, long paid, boolean requireCert) throws Exception {
        facade.loginByGuest("login");
        await("login", "onLogin");
        server.addItem("gem", 1000, "consumable");
        server.setPayLimit(1, limit, paid, requireCert);
    }

    /** Runs the main looper until the purchase screen is done. */
    private static void awaitFinish(Activity activity) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, so it returns after about 5 seconds even if the
        // activity never finishes; callers assert on the result themselves.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void purchaseNeedsALogin() {
        // Without a login, purchase returns false and starts no activity.
        assertFalse(facade.purchase("gem"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void anAllowedPurchaseGoesToTheStoresInputActivity() throws Exception {
        loginWithLimit(5000, 0, false);
        // Within the limit, the purchase screen goes on and finishes with RESULT_CANCELED here,
        // without sending onPurchaseFail.
        assertTrue(facade.purchase("gem", "payload"));
        PPPurchaseActivity purchase = next(game, PPPurchaseActivity.class);
        awaitFinish(purchase);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        assertFalse(UnityPlayer.messages.toString().contains("onPurchaseFail"));
    }

    @Test
    public void limitsRefuseThePurchase() throws Exception {
        // A limit of 1500 with 1000 already paid leaves 500, less than the gem's 1000, so the
        // purchase is refused and reports remaining_amount 500.
        loginWithLimit(1500, 1000, false);
        facade.purchase("gem");
        next(game, PPPurchaseActivity.class);
        String exceeded = await("main", "onPurchaseFail");
        assertTrue(exceeded, exceeded.contains("\"code\":3002") && exceeded.contains("\"remaining_amount\":500"));

        // Messages are cleared before each further case so that await sees the new failure, not
        // the one before; the true flag and an unknown item each fail with their own code.
        UnityPlayer.messages.clear();
        server.setPayLimit(1, 5000, 1000, false);
        facade.purchase("gem", true);
        next(game, PPPurchaseActivity.class);
        assertTrue(await("main", "onPurchaseFail").contains("\"code\":3003"));

        UnityPlayer.messages.clear();
        facade.purchase("unknown");
        next(game, PPPurchaseActivity.class);
        assertTrue(await("main", "onPurchaseFail").contains("\"code\":3004"));
    }

    @Test
    public void certificationIsAskedCanceledOrPassed() throws Exception {
        loginWithLimit(5000, 0, true);
        // Passing member details directly in the five-argument call, while certification is
        // required, fails with 3001.
        facade.purchase("gem", false, "no1", "ci", "20200101");
        next(game, PPPurchaseActivity.class);
        assertTrue(await("main", "onPurchaseFail").contains("\"code\":3001"));

        UnityPlayer.messages.clear();
        // Without those details the screen starts a certification activity for result, with
        // request code 1 and state "pay"; the loop skips any other started activity until it finds
        // that one.
        facade.purchase("gem");
        PPPurchaseActivity purchase = next(game, PPPurchaseActivity.class);
        ShadowActivity.IntentForResult approve = null;
        for (int i = 0; i < 500 && (approve == null || approve.requestCode != 1); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            approve = shadowOf(purchase).getNextStartedActivityForResult();
            Thread.sleep(approve == null ? 10 : 0);
        }
        assertEquals("pay", approve.intent.getStringExtra("state"));
        // Answering RESULT_OK_ALREADY_PURCHASED makes the purchase fail with 3005.
        shadowOf(purchase).receiveResult(approve.intent, PPImpl.RESULT_OK_ALREADY_PURCHASED, null);
        assertTrue(await("main", "onPurchaseFail").contains("\"code\":3005"));

        facade.purchase("gem");
        purchase = next(game, PPPurchaseActivity.class);
        // This time the certification page itself is driven: its WebView gets the ppapprove:done
        // redirect and it finishes with RESULT_OK.
        PPMemberApprove page = next(purchase, PPMemberApprove.class);
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ppapprove:done");
        awaitFinish(page);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // That result is handed to the purchase screen by hand, using the certUrl from the request
        // captured earlier; the purchase then continues and ends RESULT_CANCELED like the allowed
        // case.
        shadowOf(purchase).receiveResult(new Intent(purchase, PPMemberApprove.class).putExtra("state", "pay")
                .putExtra("certUrl", approve.intent.getStringExtra("certUrl")), Activity.RESULT_OK, null);
        awaitFinish(purchase);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
    }

    /**
     * Writes an unfinished transaction straight into the transaction preferences, keyed by its
     * transaction id, with JSON holding transaction_id and pay_id; commit writes synchronously, so
     * the facade sees it at once.
     */
    private static void unfinished(String transactionId, String payId) {
        game().getSharedPreferences(Utility.TRANSACTION_PREFS, Context.MODE_PRIVATE).edit()
                .putString(transactionId, "{\"transaction_id\":\"" + transactionId + "\",\"pay_id\":\"" + payId + "\"}").commit();
    }

    /**
     * Static access to the Robolectric application, needed because unfinished is static and cannot
     * reach the instance field game.
     */
    private static Context game() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void finishPurchaseLeavesTheUnfinishedStoreByStore() throws Exception {
        // An empty transaction id together with a null pay id is refused by exception.
        try {
            facade.finishPurchase("", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        unfinished("t1", "p1");
        unfinished("t2", "p2");
        unfinished("t3", "p3");
        // t1 is removed by transaction id and p2 by pay id, which leaves only t3: a count of 1.
        facade.finishPurchase("t1");
        facade.finishPurchase("", "p2");
        facade.retrieveUnfinishedPurchaseItemCount();
        assertEquals("1", await("main", "onUnfinishedPurchaseItemCount"));

        // Under OZMARKET, finishing t3 by transaction id leaves it in place, and so does finishing
        // it by pay id p3 under TSTORE; the count stays 1. Under TSTORE, finishing by transaction
        // id removes it, giving 0.
        facade.setProperties("{\"android_target_market\": \"OZMARKET\"}");
        facade.finishPurchase("t3");
        facade.setProperties("{\"android_target_market\": \"TSTORE\"}");
        facade.finishPurchase("", "p3");
        UnityPlayer.messages.clear();
        facade.retrieveUnfinishedPurchaseItemCount();
        assertEquals("1", await("main", "onUnfinishedPurchaseItemCount"));
        facade.finishPurchase("t3");
        UnityPlayer.messages.clear();
        facade.retrieveUnfinishedPurchaseItemCount();
        assertEquals("0", await("main", "onUnfinishedPurchaseItemCount"));
    }

    @Test
    public void unfinishedPurchasesAreRetriedAlsoOnLogin() throws Exception {
        unfinished("t1", "p1");
        unfinished("t2", "p2");
        // The retry sends a start message, one onRetryPurchase per stored transaction (two here)
        // and an end message, and the regex checks that order.
        facade.retryUnfinishedPurchase();
        String messages = UnityPlayer.messages.toString();
        assertTrue(messages, messages.matches(".*onRetryUnfinishedPurchaseStart.*onRetryPurchase.*onRetryPurchase.*onRetryUnfinishedPurchaseEnd.*"));

        UnityPlayer.messages.clear();
        // With android_use_retry_unfinished_purchase_onlogin set, a guest login also runs the
        // retry, so an end message arrives under "main".
        facade.setProperties("{\"android_use_retry_unfinished_purchase_onlogin\": true}");
        facade.loginByGuest("login");
        await("login", "onLogin");
        await("main", "onRetryUnfinishedPurchaseEnd");
    }
}
