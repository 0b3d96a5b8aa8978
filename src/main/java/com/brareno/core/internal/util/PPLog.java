package com.brareno.core.internal.util;

import android.os.Environment;
import android.util.Log;

import com.brareno.core.LogLevel;
import com.brareno.core.internal.PPCore;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * application logging utility with forced debugging mode (using ppdebug.txt file)
 */
public class PPLog {

	/**
	 * Null means the file has not been checked yet. After the first check the result is fixed for
	 * the life of the process, so creating or deleting the file later has no effect.
	 */
	private static Boolean forcedDebugMode = null;

	private static synchronized void checkDebugFile() {
		try {
			File f = new File(Environment.getExternalStorageDirectory().getPath() + "/ppdebug.txt");
			forcedDebugMode = f.exists();
			Log.d("pplus", "isForcedDebugMode:" + forcedDebugMode);
		} catch (Exception e) {
			forcedDebugMode = false;
		}
	}

	public static Boolean checkForcedDebugMode() {
		if (forcedDebugMode != null)
			return forcedDebugMode;

		checkDebugFile();
		return forcedDebugMode;
	}

	public static void d(String msg) {
		d("pplus", msg);
	}

	public static void d(String tag, String msg) {
		if (PPCore.isLoggable(LogLevel.DEBUG) || checkForcedDebugMode()) {
			Log.d(tag, msg);
		}
	}

	public static void e(String msg) {
		e("pplus", msg);
	}

	/**
	 * Errors are logged regardless of the configured log level.
	 */
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
	
	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	/**
	 * Logged under "pplus".
	 */
	public static void e(String msg, Throwable tr) {
		e("pplus", msg, tr);
	}

	public static void i(String msg) {
		i("pplus", msg);
	}

	public static void i(String tag, String msg) {
		if (PPCore.isLoggable(LogLevel.INFO) || checkForcedDebugMode()) {
			Log.i(tag, msg);
		}
	}

	/**
	 * Only nested objects and arrays are copied. Primitive elements of an array are dropped, as
	 * are empty objects.
	 */
	private static JSONArray iterArray(JSONArray dolly, JSONArray array) {
		try {
			if (dolly == null) {
				dolly = new JSONArray();
			}

			for (int i = 0; i < array.length(); i++) {
				Object obj = array.get(i);
				if (obj == null) {
					continue;
				}
				if (obj instanceof JSONObject) {
					JSONObject subObj = (JSONObject) obj;
					if (subObj.keys() != null && subObj.keys().hasNext()) {
						dolly.put(iterDepth(null, subObj));
					}
				} else if (obj instanceof JSONArray) {
					dolly.put(iterArray(null, (JSONArray) obj));
				}
			}
		} catch (JSONException e) {
			PPLog.e("pplus", "iterArray", e);
		}

		return dolly;
	}

	/**
	 * Copies the object with values under secure keys replaced by "***". On JSONException the
	 * partial copy built so far is returned.
	 */
	private static JSONObject iterDepth(JSONObject dolly, JSONObject parent) {
		try {
			if (dolly == null) {
				dolly = new JSONObject();
			}

			Iterator<String> keys = parent.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object obj = parent.get(key);
				if (obj == null) {
					continue;
				}
				if (obj instanceof JSONObject) {
					JSONObject subObj = (JSONObject) obj;
					if (subObj.keys() != null && subObj.keys().hasNext()) {
						dolly.put(key, iterDepth(null, subObj));
					}
				} else if (obj instanceof JSONArray) {
					dolly.put(key, iterArray(null, (JSONArray) obj));
				} else {
					if (Util.isSecureAttribute(key)) {
						dolly.put(key, "***");
					} else {
						dolly.put(key, obj);
					}
				}
			}
		} catch (JSONException e) {
			PPLog.e("pplus", "iterDepth", e);
		}

		return dolly;
	}
	
	public static void printRemovedSecureLog(String str) {
		try {
			JSONObject json = new JSONObject(str);
			PPLog.i("pplus_network", "resp json object:" + iterDepth(null, json));
		} catch (Exception e) {
			PPLog.i("pplus_network", "resp body:" + str);
			PPLog.v("pplus_network", "logging error. you can ignore this.");
		}
	}

	public static void v(String msg) {
		v("pplus", msg);
	}

	/**
	 * Verbose output is gated by the DEBUG level, the same as d().
	 */
	public static void v(String tag, String msg) {
		if (PPCore.isLoggable(LogLevel.DEBUG) || checkForcedDebugMode()) {
			Log.v(tag, msg);
		}
	}

	public static void w(String msg) {
		w("pplus", msg);
	}
	
	public static void w(String tag, String msg) {
		if (PPCore.isLoggable(LogLevel.WARN) || checkForcedDebugMode()) {
			Log.w(tag, msg);
		}
	}
	
	public static void w(String tag, String msg, Throwable tr) {
		if (PPCore.isLoggable(LogLevel.WARN) || checkForcedDebugMode()) {
			Log.w(tag, msg, tr);
		}
	}

	public static void w(String msg, Throwable tr) {
		w("pplus", msg, tr);
	}
}
