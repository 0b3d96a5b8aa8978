/*
 * Stands in for the native side of the interop classes under Robolectric. Each nested @Implements
 * class replaces the static native methods of one Java proxy. When the Java code hands a result to
 * native code, the call becomes a string holding its arguments and is appended to the shared CALLS
 * list. A test drives the Java side, calls awaitCalls with the number of calls it expects, then
 * reads CALLS in arrival order. The shadows take effect only for classes that the test's
 * Robolectric configuration lists.
 */
package com.linecorp.lgcorelite;

import android.content.Context;
import android.os.Looper;

import com.linecorp.lgcorelite.interop.GetUserProfileCallbackProxy;
import com.linecorp.lgcorelite.interop.GetUsersCallbackProxy;
import com.linecorp.lgcorelite.interop.IsAuthValidCallbackProxy;
import com.linecorp.lgcorelite.interop.LGCoreLiteDelegateProxy;
import com.linecorp.lgcorelite.interop.LGCoreLiteHelper;
import com.linecorp.lgcorelite.interop.SendMessageCallbackProxy;
import com.linecorp.lgcorelite.model.LGLoginData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.Users;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/** Stands for the game's native library: each shadow records the call that reaches it. */
public class NativeSide {
    /**
     * Shared by every shadow and every test in the JVM, and nothing in this class empties it, so
     * the count given to awaitCalls includes earlier entries unless a test clears the list. A
     * copy-on-write list lets record append from any thread while awaitCalls reads the size
     * without locking.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    static void record(String call) {
        System.out.println("native <- " + call);
        CALLS.add(call);
    }

    /** Runs the main looper until count calls have arrived, for at most five seconds. */
    public static void awaitCalls(int count) throws InterruptedException {
        // Loops at most 500 times with a 10 ms sleep, so about five seconds plus the time spent
        // idling. It returns quietly when time runs out: awaitCalls(3) with only two calls
        // recorded leaves after 500 rounds, and the test must check CALLS itself.
        for (int i = 0; i < 500 && CALLS.size() < count; i++) {
            // Runs the tasks already posted to the main looper, where callbacks handed to the main
            // thread wait under Robolectric. The sleep then gives background threads time to post
            // more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Implements(LGCoreLiteHelper.class)
    public static class Helper {
        @Implementation
        protected static void nativeSetContext(Context context) {
            // Only the simple class name is kept, so a test can check what kind of Context was
            // handed over; a null context throws NullPointerException here.
            record("nativeSetContext(" + context.getClass().getSimpleName() + ")");
        }
    }

    @Implements(LGCoreLiteDelegateProxy.class)
    public static class Delegate {
        @Implementation
        protected static void nativeOnLitmusState(int state) {
            record("nativeOnLitmusState(" + state + ")");
        }

        @Implementation
        protected static void nativeOnLoginResult(int state, LGLoginData data, int errCode, String errMsg) {
            // A null data is shown as null, otherwise as mid/displayName. For example, state 1,
            // mid u1, displayName name1 and code 0 record nativeOnLoginResult(1, u1/name1, 0,
            // null).
            record("nativeOnLoginResult(" + state + ", " + (data == null ? null : data.mid + "/" + data.displayName)
                    + ", " + errCode + ", " + errMsg + ")");
        }

        @Implementation
        protected static void nativeOnRetryLogin() {
            record("nativeOnRetryLogin()");
        }
    }

    @Implements(GetUsersCallbackProxy.class)
    public static class UsersCallback {
        @Implementation
        protected static void nativeCall(long id, boolean isSuccess, int code, String errMsg, Users list) {
            record("users(" + id + ", " + isSuccess + ", " + code + ", " + errMsg + ", " + list + ")");
        }

        @Implementation
        protected static void nativeCall2(long id, long extra0, boolean isSuccess, int code, String errMsg, Users list) {
            record("users2(" + id + ", " + extra0 + ", " + isSuccess + ", " + code + ", " + errMsg + ", " + list + ")");
        }
    }

    @Implements(GetUserProfileCallbackProxy.class)
    public static class ProfileCallback {
        @Implementation
        protected static void nativeCall(long id, boolean isSuccess, int code, String errMsg, Profile profile) {
            // errMsg is left out of this record, unlike the users and message records, so a test
            // cannot match on it.
            record("profile(" + id + ", " + isSuccess + ", " + code + ", " + profile + ")");
        }
    }

    @Implements(IsAuthValidCallbackProxy.class)
    public static class AuthCallback {
        @Implementation
        protected static void nativeCall(long id, long extra0, boolean isSuccess, int code, String errMsg, boolean isValid) {
            // errMsg is dropped from this record as well.
            record("authValid(" + id + ", " + extra0 + ", " + isSuccess + ", " + code + ", " + isValid + ")");
        }
    }

    @Implements(SendMessageCallbackProxy.class)
    public static class MessageCallback {
        @Implementation
        protected static void nativeCall(long id, boolean isSuccess, int code, String errMsg) {
            record("message(" + id + ", " + isSuccess + ", " + code + ", " + errMsg + ")");
        }
    }
}
