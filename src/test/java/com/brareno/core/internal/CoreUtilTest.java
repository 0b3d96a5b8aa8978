/*
 * Robolectric tests of the core's helpers: path-parameter filling and map building in Util, hex
 * formatting of digests, and masking of secure keys in network logs. They also cover the bitmap
 * disk cache, the per-app UUID, and App's choice of title image by width. Every test runs after
 * PPCore.init with a DEV config and DEBUG log level.
 */
package com.brareno.core.internal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.util.PPImageCache;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilTest {

    @Before
    public void setUp() {
        PPConfig.OptionalConfig opt = new PPConfig.OptionalConfig();
        opt.logLevel = LogLevel.DEBUG;
        PPCore.init(RuntimeEnvironment.getApplication(), new PPConfig(7, "key", "secret", PPConfig.ApiServer.DEV, false, opt),
                new Handler(Looper.getMainLooper()), null);
    }

    @Test
    public void pathParamsAreFilledAndRemoved() {
        // Placeholders are filled from the map and, with the last argument true, their keys are
        // removed: gameId and userId go, while keep stays. A null map leaves the path as written.
        Map<String, Object> params = Util.newMap("gameId", 10, "userId", 7, "keep", 1);
        assertEquals("/games/10/users/7", Util.applyPathParam("/games/{gameId}/users/{userId}", params, true));
        assertEquals(Util.newMap("keep", 1), params);
        assertEquals("/a/{b}", Util.applyPathParam("/a/{b}", null, true));
    }

    @Test
    public void newMapDropsAnOddKeyAndStopsAtANullKey() {
        // Pairs are read in order. A trailing key with no value is dropped, and a null key stops
        // reading, so the pair after it (c to 3) is lost as well.
        assertEquals(Util.newMap("a", 1), Util.newMap("a", 1, "b"));
        assertEquals(Util.newMap("a", 1), Util.newMap("a", 1, null, 2, "c", 3));
    }

    @Test
    public void md5KeepsLeadingZeros() {
        // The input's digest begins with a zero, so the length and prefix checks catch hex
        // formatting that drops leading zeros; the SHA-1 check does the same at forty characters.
        String md5 = Util.getMd5("jk8ssl");
        assertEquals(32, md5.length());
        assertTrue(md5, md5.startsWith("0"));
        assertEquals("0028ef240549cb7ab1132715184b34ffe550a444", Util.getSHA1("a106"));
    }

    @Test
    public void secureKeysAreMaskedInTheLog() {
        ShadowLog.clear();
        // The access token and the nested password must be hidden, while ordinary keys such as
        // nickname stay readable. The whole message must appear as one log line under the
        // pplus_network tag.
        PPLog.printRemovedSecureLog("{\"access_token\":\"abc123\",\"data\":{\"nickname\":\"n\",\"passwd\":\"pw\"}}");
        assertEquals(1, ShadowLog.getLogsForTag("pplus_network").size());
        String masked = ShadowLog.getLogsForTag("pplus_network").get(0).msg;
        assertFalse(masked, masked.contains("abc123") || masked.contains("pw\""));
        assertTrue(masked, masked.contains("\"nickname\":\"n\""));
    }

    @Test
    public void imageCacheStoresThenReads() {
        // Gives Robolectric's StatFs figures for the root path, so disk-space queries made while
        // the cache starts get these numbers.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        PPImageCache.init(RuntimeEnvironment.getApplication());
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The url must miss before it is added; after adding, the 4 by 3 red bitmap must come back
        // from disk with the same width and pixel colour.
        assertNull(PPImageCache.getBitmapFromDiskCache("http://img/1"));
        PPImageCache.addBitmapToCache("http://img/1", bitmap);
        Bitmap read = PPImageCache.getBitmapFromDiskCache("http://img/1");
        assertEquals(4, read.getWidth());
        assertEquals(Color.RED, read.getPixel(1, 1));
    }

    @Test
    public void oneUuidPerApp() {
        String uuid = UuidManager.getUuid(RuntimeEnvironment.getApplication());
        assertEquals(uuid, UuidManager.getUuid(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void appImageIsTheLargestNotWiderThanAsked() {
        // Keys are widths. Asking for 150 gives m, the largest width not above 150 being 100.
        // Asking for 20 finds no width that low, and the result is l, the 200 entry.
        App app = Util.getGson().fromJson("{\"title_img_urls\":{\"50\":\"s\",\"100\":\"m\",\"200\":\"l\"}}", App.class);
        assertEquals("m", app.getImageUrl(150));
        assertEquals("l", app.getImageUrl(20));
    }
}
