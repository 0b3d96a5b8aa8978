/*
 * Fetches URL contents on a background AsyncTask for a Unity player, backed by Android's
 * HttpResponseCache, which it reaches only through reflection. open installs the cache under the
 * app's cache directory, and close, delete and flush act on whatever cache is installed. queryData
 * builds a Task that first looks for a cached response matching the request unless reload is set,
 * and otherwise reads the body from the network. It wraps the outcome in a Result and then sends a
 * fixed message to a Unity game object. A Task's mResult stays null until it finishes, which is
 * what isBusy reports.
 */
package com.brareno.unity3d;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CachedWWW {
	public static final String CACHE_RESPONSE_NAME = "java.net.CacheResponse";
	public static final String HTTP_CACHE_NAME = "android.net.http.HttpResponseCache";
	public static final String CACHE_CONTROL = "Cache-Control";
	public static final String TAG = "CachedWWW";

	/**
	 * Carries the HTTP status and message that the connection reported when reading the body
	 * failed.
	 */
	public static class HttpException extends IOException {
		private static final long serialVersionUID = 1L;
		public int code;
		public String message;
		HttpException(IOException e, int code, String message) {
			super(e);
			this.code = code;
			this.message = message;
		}
	}

	/**
	 * Success sets 200/OK with data, an HttpException copies its status, any other exception
	 * becomes 502, and the message-only form, used for cancellation, leaves code 0 and data null.
	 */
	private static class Result
	{
		public byte[] data;
		public boolean cached;
		public int code;
		public String message;
		public Exception error;

		public Result(byte[] data, boolean cached) {
			this.data = data;
			this.cached = cached;
			this.code = 200;
			this.message = "OK";
		}

		public Result(HttpException err) {
			this.error = err;
			this.code = err.code;
			this.message = err.message;
		}

		public Result(Exception err) {
			this.error = err;
			this.code = 502;
			this.message = "Bad gateway - " + err.getMessage();
		}

		public Result(String message) {
			this.message = message;
		}
	}

	public static abstract class OnComplete
	{
		public abstract void onComplete(Result result);
	}

	public static abstract class Task extends AsyncTask<Void, Void, Result>
	{
		/**
		 * Written on the UI thread in onPostExecute or onCancelled; volatile lets other threads
		 * see the finished result.
		 */
		protected volatile Result mResult;

		public byte[] getData() {
			return (mResult != null) ? mResult.data : null;
		}

		public boolean hasData() {
			return getData() != null;
		}

		public String getMessage() {
			return (mResult != null) ? mResult.message : "";
		}

		public int getStatusCode() {
			return (mResult != null) ? mResult.code : 0;
		}

		public boolean isBusy() {
			return mResult == null;
		}

		public boolean isCached() {
			return (mResult != null) ? mResult.cached : false;
		}
	}

	private Task createTask(final String urlString, final Map<String, String> requestProperties, final boolean reload, final OnComplete callback) {
		return new Task() {
			@Override
			protected Result doInBackground(Void... params)
			{
				Result result;
				try {
					URL url = new URL(urlString);

					byte[] data = null;
					boolean cached = false;

					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					// Lets the installed HttpResponseCache take part in this request.
					con.setUseCaches(true);

					// addRequestProperty appends values, so a name that appears more than once
					// keeps all of its values.
					if (requestProperties != null) {
						Iterator<Map.Entry<String, String>> iterator = requestProperties.entrySet().iterator();
						while(iterator.hasNext()) {
							Map.Entry<String, String> entry = iterator.next();
							con.addRequestProperty(entry.getKey(), entry.getValue());
						}
					}
					// 30*24*60*60 = 2,592,000 seconds; this replaces any Cache-Control value the
					// caller gave and accepts cached responses up to 30 days past their expiry.
					con.setRequestProperty(CACHE_CONTROL, "max-stale=" + 30 * 24 * 60 * 60);  // 30 days

					if (!reload) {
						// try to get cached data first
						try {
							// The request headers are passed so that the cache can match the
							// stored response against them; on a miss or any error data stays null
							// and the code falls back to the network.
							data = getCachedData(url.toURI(), "GET", con.getRequestProperties());
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}

					if (data != null) {
						cached = true;
					} else {
						if (reload) {
							// For a reload, no-cache replaces max-stale so that the cache checks
							// with the server.
							con.setRequestProperty(CACHE_CONTROL, "no-cache");
						}
						// read response as usual
						data = readResponseBody(con);
					}
					result = new Result(data, cached);
				} catch (HttpException err) {
					err.printStackTrace();
					result = new Result(err);
				} catch (Exception err) {
					err.printStackTrace();
					result = new Result(err);
				}
				return result;
			}

			@Override
			protected void onCancelled(Result result) {
				// A cancelled task ignores any partial result, but the callback still runs.
				mResult = new Result("Cancelled");
				callback.onComplete(mResult);
			}

			@Override
			protected void onPostExecute(Result result) {
				mResult = result;
				callback.onComplete(mResult);
			}

			@Override
			protected void onPreExecute()
			{
			}
		};
	}

	public synchronized static void close() {
		try {
			Object cache = getInstalledCache();
			if (cache != null) {
				Class.forName(HTTP_CACHE_NAME).getMethod("close").invoke(cache);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public synchronized static void delete() {
		try {
			Object cache = getInstalledCache();
			if (cache != null) {
				Class.forName(HTTP_CACHE_NAME).getMethod("delete").invoke(cache);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public synchronized static void flush() {
		try {
			Object cache = getInstalledCache();
			if (cache != null) {
				Class.forName(HTTP_CACHE_NAME).getMethod("flush").invoke(cache);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	@SuppressWarnings("rawtypes")
	private byte[] getCachedData(URI uri, String reqMethod, Map<String, List<String>> reqHeader) throws IOException {
		byte[] data = null;

		// Returns null when no cache is installed.
		Object cache = getInstalledCache();
		if (cache != null) {
			try {
				Object cacheResponse = Class.forName(HTTP_CACHE_NAME).getMethod("get", URI.class, String.class, Map.class)
						.invoke(cache, uri, reqMethod, reqHeader);
				if (cacheResponse != null) {
					Object body = Class.forName(CACHE_RESPONSE_NAME).getMethod("getBody").invoke(cacheResponse);
					data = streamToByteArray((InputStream)body);
				}
			} catch (Exception err) {
				// ignore error
				err.printStackTrace();
			}
		}
		return data;
	}


	private static Object getInstalledCache() {
		Object cache = null;
		try {
			// getInstalled is static, hence the null target; it yields null when no cache has been
			// installed.
			cache = Class.forName(HTTP_CACHE_NAME).getMethod("getInstalled", new Class[] {})
					.invoke(null, new Object[] {});
		} catch (Exception err) {
			err.printStackTrace();
		}
		return cache;
	}

	public synchronized static boolean open(Context context) {
		// 10 * 1024 * 1024 = 10,485,760 bytes.
		return open(context, 10 * 1024 * 1024);
	}

	public synchronized static boolean open(Context context, long maxSize) {
		boolean success = true;
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				System.setProperty("http.keepAlive", "false");
			}

			File workDir = new File(context.getApplicationContext().getCacheDir(), "CachedWWW");
			// Long.TYPE matches install's primitive long parameter; if this fails, for example
			// because the class is missing, open returns false.
			Class.forName(HTTP_CACHE_NAME).getMethod("install", File.class, Long.TYPE)
					.invoke(null, workDir, maxSize);
		} catch (Exception err) {
			err.printStackTrace();
			success = false;
		}
		return success;
	}

	private static byte[] readResponseBody(HttpURLConnection con) throws IOException {
		try {
			InputStream is = con.getInputStream();
			return streamToByteArray(is);
		} catch (IOException err) {
			// getInputStream throws on error statuses, so the status is read afterwards; a
			// non-zero code becomes an HttpException, and otherwise the original error is
			// rethrown.
			int code = con.getResponseCode();
			String message = con.getResponseMessage();
			con.disconnect();
			if (code != 0) {
				throw (new HttpException(err, code, message));
			}
			throw err;
		}
	}

	private static byte[] streamToByteArray(InputStream is) throws IOException {
		byte[] data = null;
		// A null stream gives null data, which callers treat the same as a cache miss.
		if (is == null) {
			return data;
		}

		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
			for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
				os.write(buffer, 0, len);
			}
			data = os.toByteArray();
		} finally {
			try {
				is.close();
			} catch (IOException err) {
			}
		}
		return data;
	}

	public Task queryData(final Activity activity, final String gameObject,
			final String methodName, final String message, final String url) {
		return queryData(activity, gameObject, methodName, message, url, null, false);
	}

	public Task queryData(final Activity activity, final String gameObject,
			final String methodName, final String message, final String url, final boolean reload) {
		return queryData(activity, gameObject, methodName, message, url, null, reload);
	}

	public Task queryData(final Activity activity, final String gameObject,
			final String methodName, final String message, final String url, final Map<String, String> requestHeader, final boolean reload) {
		// The Result is ignored; Unity gets the same message whether the fetch succeeded, failed
		// or was cancelled.
		OnComplete complete = new OnComplete() {
			@Override
			public void onComplete(Result result) {
				UnityPlayer.UnitySendMessage(gameObject, methodName, message);
			}
		};

		final Task task = createTask(url, requestHeader, reload, complete);

		// AsyncTask is started on the UI thread
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				task.execute();
			}
		});

		// Returned before execute has run, so isBusy reports true until the task finishes.
		return task;
	}

}
