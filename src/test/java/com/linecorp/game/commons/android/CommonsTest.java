/*
 * Tests three helpers: AES128 string encryption keyed by a seed, the order LGFuse enforces between
 * first and then calls, and Log's per-tag debug levels.
 */
package com.linecorp.game.commons.android;

import java.security.Security;
import java.util.concurrent.Callable;

import org.apache.harmony.security.provider.crypto.CryptoProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CommonsTest {

    @Test
    public void aesWithASeedRoundTripsAndRepeats() throws Exception {
        Security.addProvider(new CryptoProvider());
        // The same seed and text give the same hex twice, and another seed gives different hex, so
        // output depends only on seed and text; decrypt and the hex helpers round-trip.
        String hex = AES128.encrypt("seed", "hello world");
        assertEquals(hex, AES128.encrypt("seed", "hello world"));
        assertNotEquals(hex, AES128.encrypt("other", "hello world"));
        assertEquals("hello world", AES128.decrypt("seed", hex));
        assertEquals("AB", AES128.fromHex(AES128.toHex("AB")));
    }

    @Test
    public void fuseRunsFirstOnceAndOnlyWhenDefused() throws Exception {
        LGFuse fuse = new LGFuse();
        Callable<String> call = new Callable<String>() {
            @Override
            public String call() {
                return "ran";
            }
        };
        // On a fresh fuse, then before first throws MissingFirstCall, and first before defuse
        // throws NotDefusedYet.
        try {
            fuse.then(call);
            fail();
        } catch (LGFuse.MissingFirstCall expected) {
        }
        try {
            fuse.first(call);
            fail();
        } catch (LGFuse.NotDefusedYet expected) {
        }
        // After defuse, first runs the callable and returns its value, then does the same, and a
        // second first throws FirstCallAlreadyDone.
        LGFuse defused = new LGFuse();
        defused.defuse();
        assertEquals("ran", defused.first(call));
        assertEquals("ran", defused.then(call));
        try {
            defused.first(call);
            fail();
        } catch (LGFuse.FirstCallAlreadyDone expected) {
        }
    }

    @Test
    public void debugLevelGatesLogging() {
        // At LOW, ERROR is still loggable, but Log.d returns -1, the value the test treats as
        // suppressed; HIGH lets it through and NONE suppresses it again.
        Log.setDebugLevel("t", "LOW");
        assertTrue(Log.isLoggable("t", Log.ERROR));
        assertEquals(-1, Log.d("t", "hidden"));
        Log.setDebugLevel("t", "HIGH");
        assertNotEquals(-1, Log.d("t", "shown"));
        Log.setDebugLevel("t", "NONE");
        assertEquals(-1, Log.d("t", "hidden"));
    }
}
