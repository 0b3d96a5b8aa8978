package com.brareno.core.internal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk-only image cache shared through static state. Every read and write happens under
 * mDiskCacheLock, and both are no-ops until init has opened the cache.
 */
public class PPImageCache {

	private static final String DISK_CACHE_DIR = "images";

	public static DiskLruCache mDiskLruCache;

	// 50MB
	private static final int diskCacheSize = 1024 * 1024 * 50;

	private static final int BUCKET_COUNT = 5;

	private static File diskCacheDir;

	private static final Object mDiskCacheLock = new Object();
	private static boolean init_error = false;

	public static void addBitmapToCache(String key, Bitmap value) {

		if (key == null || value == null)
			return;

		if (init_error)
			return;

		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null) {
				// The entry is stored under the MD5 hex of the key, so any string is safe to use
				// as a file name.
				DiskLruCache.Key mKey = new DiskLruCache.Key(hashKeyForDisk(key), key);
				OutputStream outputStream = null;
				try {
					DiskLruCache.Snapshot snapshot = mDiskLruCache.get(mKey);
					// An existing entry is never overwritten. A second add under the same key
					// keeps the first bitmap.
					if (snapshot == null) {
						DiskLruCache.Editor editor = mDiskLruCache.edit(mKey);
						if (editor != null) {
							outputStream = editor.newOutputStream();
							// PNG is lossless, so the quality argument of 100 is ignored.
							value.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
							editor.commit();
							outputStream.close();
						} else {
							PPLog.d("pplus_cache", "editor is null");
						}
					} else {
						// already in cache
						snapshot.getInputStream().close();
					}

				} catch (final IOException e) {
					PPLog.e("pplus_cache", "addBitmapToCache - " + e);
				} catch (Exception e) {
					PPLog.e("pplus_cache", "addBitmapToCache - " + e);
				} finally {
					try {
						if (outputStream != null)
							outputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	private static String bytesToHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF stops sign extension. Byte -1 gives "ff", not "ffffffff". The zero
			// pad turns 0x0A into "0a", keeping two chars per byte.
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				builder.append('0');
			}
			builder.append(hex);
		}
		return builder.toString();
	}

	public static Bitmap getBitmapFromDiskCache(String key) {
		if (key == null)
			return null;

		if (init_error)
			return null;

		Bitmap bm = null;
		DiskLruCache.Key mKey = new DiskLruCache.Key(hashKeyForDisk(key), key);
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null) {
				InputStream inputStream = null;

				try {
					PPLog.i("pplus_cache", "GET KEYS : " + mKey.key);
					DiskLruCache.Snapshot snapshot = mDiskLruCache.get(mKey);
					if (snapshot != null) {
						PPLog.d("pplus_cache", "Disk cache hit : " + mKey + " " + mKey.key);
						inputStream = snapshot.getInputStream();
						if (inputStream != null) {
							// The stream is treated as file-backed. decodeFileDescriptor returns
							// null for undecodable data, so callers get null on a miss or on a
							// corrupt entry.
							bm = BitmapFactory.decodeFileDescriptor(((FileInputStream) inputStream).getFD());
						}
					}
				} catch (final IOException e) {
					PPLog.e("pplus_cache", "getBitmapFromDiskCache - " + e);
				} finally {
					try {
						if (inputStream != null)
							inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return bm;
	}

	private static File getDiskCacheDir(Context context, String uniqueName) {
		String cachePath;

		// External storage is used only while it is mounted; otherwise the app's internal cache
		// directory is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cachePath = getExternalCacheDir(context).getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		return new File(cachePath + File.separator + uniqueName);
	}

	private static File getExternalCacheDir(Context context) {
		final String cacheDir = "/Android/data/" + context.getPackageName() + "/lrucache/";
		return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}

	@SuppressWarnings("deprecation")
	public static long getUsableSpace(File path) {
		final StatFs stats = new StatFs(path.getPath());
		// The cast to long comes before the multiply to avoid int overflow. For example, 4096 *
		// 1,000,000 blocks is 4,096,000,000, which is above Integer.MAX_VALUE.
		return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
	}

	/**
	 * Returns 32 lowercase hex chars. If MD5 is unavailable, it falls back to the decimal
	 * hashCode, so names then have a different form.
	 */
	private static String hashKeyForDisk(String key) {
		String cacheKey;
		try {
			final MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(key.getBytes());
			cacheKey = bytesToHexString(mDigest.digest());
		} catch (NoSuchAlgorithmException e) {
			cacheKey = String.valueOf(key.hashCode());
		}
		return cacheKey;
	}

	public static void init(Context context) {
		// Set up disk cache

		diskCacheDir = getDiskCacheDir(context, DISK_CACHE_DIR);
		synchronized (mDiskCacheLock) {
			// Reopens only when there is no cache or it has been closed, so repeated init calls
			// keep the open instance.
			if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
				if (diskCacheDir != null) {
					PPLog.d("pplus_cache", " dir " + diskCacheDir.getPath());
					if (!diskCacheDir.exists()) {
						diskCacheDir.mkdirs();
					}
					try {
						long usableSpace = getUsableSpace(diskCacheDir);
						PPLog.d("pplus_cache", "usable space : " + usableSpace);
						// If free space is not above 52,428,800 bytes, the cache stays null and
						// init_error stays false, so add and get silently do nothing.
						if (usableSpace > diskCacheSize) {
							try {
								mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, BUCKET_COUNT, diskCacheSize);
								PPLog.d("pplus_cache", "DiskLruCache initalized ");
							} catch (final IOException e) {
								diskCacheDir = null;
								PPLog.e("pplus_cache", "initDiskCache - " + e);
							}
						}
						init_error = false;
					} catch (Exception e) {
						PPLog.d("pplus_cache", "PPImageCache catch exception " + e);
						init_error = true;
					}
				}
			}
			mDiskCacheLock.notifyAll(); // Wake any waiting threads
		}
	}

}
