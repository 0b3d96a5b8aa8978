/*
 * Drives LGCoreLite from a JUnit test under Robolectric, with the NativeSide shadows taking the
 * place of the interop classes named in @Config. The helper gets a started Activity first. An SDK
 * context is then filled with an account and a friend list, and the core logs in and asks for
 * non-game friends, with a NativeSide.awaitCalls wait after each step.
 */
import android.app.Activity;

import com.linecorp.lgcorelite.LGCoreLite;
import com.linecorp.lgcorelite.NativeSide;
import com.linecorp.lgcorelite.interop.GetUsersCallbackProxy;
import com.linecorp.lgcorelite.interop.LGCoreLiteDelegateProxy;
import com.linecorp.lgcorelite.interop.LGCoreLiteHelper;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Plays the game's native code for com.linecorp.lgcorelite: init, login, then the non-game friends.
 * Robolectric shadows stand for the native side and print each call that reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.linecorp.lgcorelite.interop", shadows = {NativeSide.Helper.class,
        NativeSide.Delegate.class, NativeSide.UsersCallback.class})
public class NativeHostExample {

    @Test
    public void run() throws Exception {
        // init comes before any LGCoreLite is built, with an Activity that Robolectric has taken
        // through setup.
        LGCoreLiteHelper.init(Robolectric.buildActivity(Activity.class).setup().get());

        LineSdkContext sdk = new LineSdkContext();
        sdk.getAuthManager().account = new User("me", "Player");
        for (String mid : new String[] {"a", "b", "c", "d", "e"}) {
            sdk.getApiClient().friends.add(new User(mid, "Friend " + mid));
        }
        // b and d are in both lists, and a, c and e are only in friends.
        sdk.getApiClient().sameChannelFriends.add(new User("b", "Friend b"));
        sdk.getApiClient().sameChannelFriends.add(new User("d", "Friend d"));

        LGCoreLite core = new LGCoreLite(sdk);
        core.login(new LGCoreLiteDelegateProxy());
        // The friends request starts only after this wait; the count passed rises from 3 here to 4
        // below.
        NativeSide.awaitCalls(3);
        core.getMyNonGameFriends(new GetUsersCallbackProxy(1, 2));
        NativeSide.awaitCalls(4);
    }
}
