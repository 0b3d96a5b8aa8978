/*
 * Tests LGCoreLite against an SDK context whose auth manager and API client are filled in memory.
 * NativeSide shadows the interop classes, so each native callback is recorded as a string in
 * NativeSide.CALLS. setUp signs in account m0/Me with friends a to e, each named by its upper-case
 * mid, and makes b and d same-channel friends. Each test drives one core call, waits with
 * awaitCalls for a count of recorded calls, then compares the strings. These strings carry
 * callback ids, a success flag, an error code and message, and users.
 */
package com.linecorp.lgcorelite;

import android.app.Activity;

import com.linecorp.lgcorelite.interop.GetUserProfileCallbackProxy;
import com.linecorp.lgcorelite.interop.GetUsersCallbackProxy;
import com.linecorp.lgcorelite.interop.IsAuthValidCallbackProxy;
import com.linecorp.lgcorelite.interop.LGCoreLiteDelegateProxy;
import com.linecorp.lgcorelite.interop.LGCoreLiteHelper;
import com.linecorp.lgcorelite.interop.SendMessageCallbackProxy;

import java.util.Arrays;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.exception.LineSdkApiError;
import jp.line.android.sdk.exception.LineSdkApiException;
import jp.line.android.sdk.exception.LineSdkApiServerError;
import jp.line.android.sdk.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The interop package is instrumented so that the listed NativeSide shadow classes apply to its
 * classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.linecorp.lgcorelite.interop", shadows = {NativeSide.Helper.class,
        NativeSide.Delegate.class, NativeSide.UsersCallback.class, NativeSide.ProfileCallback.class,
        NativeSide.AuthCallback.class, NativeSide.MessageCallback.class})
public class LGCoreLiteTest {
    private LineSdkContext sdk;
    private LGCoreLite core;

    @Before
    public void setUp() {
        // The helper is initialised with a fresh activity, and CALLS is cleared, so each test
        // counts its calls from zero.
        LGCoreLiteHelper.init(Robolectric.buildActivity(Activity.class).setup().get());
        NativeSide.CALLS.clear();
        sdk = new LineSdkContext();
        sdk.getAuthManager().account = new User("m0", "Me");
        for (String mid : Arrays.asList("a", "b", "c", "d", "e")) {
            sdk.getApiClient().friends.add(new User(mid, mid.toUpperCase()));
        }
        sdk.getApiClient().sameChannelFriends.add(new User("b", "B"));
        sdk.getApiClient().sameChannelFriends.add(new User("d", "D"));
        core = new LGCoreLite(sdk);
    }

    // Waits for the two calls a login produces, litmus state and login result, then removes
    // exactly those two, so the test's own calls start where they would without a login.
    private void login() throws InterruptedException {
        int before = NativeSide.CALLS.size();
        core.login(new LGCoreLiteDelegateProxy());
        NativeSide.awaitCalls(before + 2);
        NativeSide.CALLS.subList(before, before + 2).clear();
    }

    @Test
    public void loginReportsLitmusStateThenTheSignedInUser() throws Exception {
        core.login(new LGCoreLiteDelegateProxy());
        NativeSide.awaitCalls(2);
        assertEquals(Arrays.asList("nativeOnLitmusState(0)", "nativeOnLoginResult(0, m0/Me, 0, null)"), NativeSide.CALLS);
    }

    @Test
    public void loginCancelAndExpiredStoredToken() throws Exception {
        // With no account, login's second call reports status 2, error 12 and "Login canceled.".
        sdk.getAuthManager().account = null;
        core.login(new LGCoreLiteDelegateProxy());
        NativeSide.awaitCalls(2);
        assertEquals("nativeOnLoginResult(2, null, 12, Login canceled.)", NativeSide.CALLS.get(1));

        sdk.getAuthManager().account = new User("m0", "Me");
        login();
        // After a successful login, a 401 failure makes the next login's second call, index 3
        // behind the two canceled-login calls, a retry request, and the stored token is cleared.
        sdk.getAuthManager().failure = new LineSdkApiException(LineSdkApiError.SERVER_ERROR, 401, null);
        core.login(new LGCoreLiteDelegateProxy());
        NativeSide.awaitCalls(4);
        assertEquals("nativeOnRetryLogin()", NativeSide.CALLS.get(3));
        assertNull(sdk.getAuthManager().getAccessToken());
    }

    @Test
    public void nonGameFriendsAreTheFriendsLessTheGameFriends() throws Exception {
        login();
        // The two-id proxy reports as users2 with ids 7 and 9; non-game friends are a to e less
        // same-channel b and d, giving a, c, e in order.
        core.getMyNonGameFriends(new GetUsersCallbackProxy(7, 9));
        NativeSide.awaitCalls(1);
        assertEquals(Arrays.asList("users2(7, 9, true, 0, , [a(A), c(C), e(E)])"), NativeSide.CALLS);
    }

    @Test
    public void friendsArePagedWholeAndInOrder() throws Exception {
        sdk.getApiClient().friends.clear();
        StringBuilder expected = new StringBuilder();
        // 1203 friends, each f<i>(F), must arrive whole and in order in a single callback.
        for (int i = 0; i < 1203; i++) {
            sdk.getApiClient().friends.add(new User("f" + i, "F"));
            expected.append(i == 0 ? "" : ", ").append("f").append(i).append("(F)");
        }
        login();
        core.getMyFriends(new GetUsersCallbackProxy(1));
        NativeSide.awaitCalls(1);
        assertEquals("users(1, true, 0, , [" + expected + "])", NativeSide.CALLS.get(0));
    }

    @Test
    public void gameFriendsFailuresBecomeErrorCodes() throws Exception {
        // Before login there is no token, giving code 22. A server error body "busy" gives 31 with
        // its message, an illegal response without a body gives 31 with "ILLEGAL_RESPONSE (HTTP
        // 200)", and a 401 gives 21 and clears the token.
        core.getMyGameFriends(new GetUsersCallbackProxy(1));
        NativeSide.awaitCalls(1);
        login();
        sdk.getAuthManager().failure = new LineSdkApiException(LineSdkApiError.SERVER_ERROR, 500, new LineSdkApiServerError(3, "busy"));
        core.getMyGameFriends(new GetUsersCallbackProxy(2));
        NativeSide.awaitCalls(2);
        sdk.getAuthManager().failure = new LineSdkApiException(LineSdkApiError.ILLEGAL_RESPONSE, 200, null);
        core.getMyGameFriends(new GetUsersCallbackProxy(3));
        NativeSide.awaitCalls(3);
        sdk.getAuthManager().failure = new LineSdkApiException(LineSdkApiError.SERVER_ERROR, 401, null);
        core.getMyNonGameFriends(new GetUsersCallbackProxy(4));
        NativeSide.awaitCalls(4);
        assertEquals(Arrays.asList("users(1, false, 22, The access token does not exist., [])",
                "users(2, false, 31, busy, [])",
                "users(3, false, 31, ILLEGAL_RESPONSE (HTTP 200), [])",
                "users2(4, 0, false, 21, The access token was expired., [])"), NativeSide.CALLS);
        assertNull(sdk.getAuthManager().getAccessToken());
    }

    @Test
    public void myProfileReachesNative() throws Exception {
        login();
        core.getMyProfile(new GetUserProfileCallbackProxy(5));
        NativeSide.awaitCalls(1);
        assertEquals(Arrays.asList("profile(5, true, 0, m0(Me))"), NativeSide.CALLS);
    }

    @Test
    public void profilesOfTheGivenMids() throws Exception {
        login();
        // The unknown mid x is dropped, so only c and e come back.
        core.getProfiles(Arrays.asList("c", "e", "x"), new GetUsersCallbackProxy(6));
        NativeSide.awaitCalls(1);
        assertEquals(Arrays.asList("users(6, true, 0, , [c(C), e(E)])"), NativeSide.CALLS);
    }

    @Test
    public void authIsValidOnlyWithAToken() throws Exception {
        // The first check runs before login and reports false with code 22; awaitCalls(2) counts
        // it because login() removed only its own two calls.
        core.isAuthValid(new IsAuthValidCallbackProxy(8, 1));
        login();
        core.isAuthValid(new IsAuthValidCallbackProxy(8, 2));
        NativeSide.awaitCalls(2);
        assertEquals(Arrays.asList("authValid(8, 1, false, 22, false)", "authValid(8, 2, true, 0, true)"), NativeSide.CALLS);
    }

    @Test
    public void sendMessageReachesTheFriend() throws Exception {
        login();
        // Besides the success callback, the API client records the sent text as "a: hi".
        core.sendMessage("a", "hi", new SendMessageCallbackProxy(4));
        NativeSide.awaitCalls(1);
        assertEquals(Arrays.asList("message(4, true, 0, )"), NativeSide.CALLS);
        assertEquals(Arrays.asList("a: hi"), sdk.getApiClient().sentMessages);
    }
}
