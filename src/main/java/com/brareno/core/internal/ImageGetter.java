/*
 * Loads bitmaps on PPCore's worker pool, scales them, and writes them to temporary PNG files.
 * getImage tries PPImageCache, then downloads into a file through PPCore's RequestProcessor and
 * decodes it. It posts the outcome to PPCore's handler, so callbacks run on that handler's thread.
 * PPCore.init must have run, because getInstance is used inside the task.
 */
package com.brareno.core.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.request.UrlFileGetRequest;
import com.brareno.core.internal.request.dto.UrlFile;
import com.brareno.core.internal.util.Cache;
import com.brareno.core.internal.util.PPImageCache;
import com.brareno.core.internal.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

public class ImageGetter {
    private ImageGetter() {}

    /**
     * Loads the image off the main thread: the disk cache first when useCache, else the url. The callback
     * runs on PPCore's handler; a timed-out download arrives as TimeoutException.
     */
    public static void getImage(final ImageCallbackAdapter callback, final String url, final boolean useCache) {
        PPCore.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = useCache ? PPImageCache.getBitmapFromDiskCache(url) : null;
                Throwable error = null;
                if (bitmap == null) {
                    try {
                        UrlFile urlFile = PPCore.getInstance().getRequestProcessor().exec(new UrlFileGetRequest(url), null);
                        // decodeFile returns null for data it cannot read; that becomes an
                        // IOException below instead of a null bitmap reaching onLoad.
                        bitmap = BitmapFactory.decodeFile(urlFile.file.getPath());
                        if (bitmap == null) {
                            error = new IOException("not an image: " + url);
                        } else if (useCache) {
                            // Only freshly downloaded images are cached, and only when useCache is
                            // set.
                            PPImageCache.addBitmapToCache(url, bitmap);
                        }
                    } catch (InterruptedIOException e) {
                        // InterruptedIOException covers socket read timeouts and becomes a
                        // TimeoutException. Every other Throwable, runtime errors included, is
                        // passed on unchanged.
                        error = new TimeoutException(url);
                    } catch (Throwable t) {
                        error = t;
                    }
                }
                // Copied into finals so the posted Runnable can capture them; exactly one of
                // onLoad and onError runs.
                final Bitmap loaded = bitmap;
                final Throwable failure = error;
                PPCore.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            callback.onLoad(loaded);
                        } else {
                            callback.onError(failure);
                        }
                    }
                });
            }
        });
    }

    /**
     * Scales to size {width, height}; a config other than null also converts the pixels.
     */
    public static Bitmap resize(Bitmap bitmap, Bitmap.Config config, int[] size) {
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
        // size must hold at least width and height. With a null config the scaled bitmap is
        // returned as it is, and otherwise an immutable copy in that config.
        return config == null ? resized : resized.copy(config, false);
    }

    public static File createTempPngFile(Bitmap bitmap) {
        FileOutputStream fos = null;
        try {
            // The file goes in Cache.getTmpDir and is marked for deletion when the VM exits. An
            // IOException is rethrown unchecked as IllegalStateException, and the stream is closed
            // in every case.
            File file = File.createTempFile("pp_img", ".png", Cache.getTmpDir());
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            file.deleteOnExit();
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            Util.closeQuietly(fos);
        }
    }
}
