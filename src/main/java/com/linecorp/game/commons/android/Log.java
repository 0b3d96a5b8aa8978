/*
 * Wraps android.util.Log with one process-wide minimum level held in mLoggingLevel. Each d, i and
 * e call is forwarded only when its level reaches that minimum, and it returns -1 when the message
 * is dropped. Each message gets a prefix holding a method name and line number, taken from the
 * caller's frame or, in the overloads that take a Throwable, from that throwable's top frame.
 * setDebugLevel maps a level name to a minimum, and flood splits long text into chunks sent
 * through d.
 */
package com.linecorp.game.commons.android;

public class Log {

	private Log() {}

	public final static int DEBUG = android.util.Log.DEBUG;

	public final static int ERROR = android.util.Log.ERROR;

	public final static int INFO = android.util.Log.INFO;
	/**
	 * Higher than every Android priority (ERROR is 6, ASSERT is 7), so with NONE as the minimum
	 * isLoggable is false for every level used here.
	 */
	public final static int NONE = 8;

	final private static int DIVIDER_CHAR_COUNT_SF = 900;
	/**
	 * Static and shared by every caller without locking; it starts at NONE, so nothing is logged
	 * until a level is set.
	 */
	private static int mLoggingLevel = NONE;

	public static int d(String tag, String msg) {
		int result = -1;

		if (Log.isLoggable(tag, DEBUG)) {
			// Frame 0 is this method and frame 1 is whoever called Log.d, so the prefix names the
			// calling method and line.
			StackTraceElement stackTraceElement = (new Throwable()).getStackTrace()[1];
			result = android.util.Log.d(tag, "[" + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber() + "] " + msg);
		}

		return result;
	}

	public static int d(String tag, String msg, Throwable tr) {
		int result = -1;

		if (Log.isLoggable(tag, DEBUG)) {
			// Uses the top frame of tr's stack trace, so the prefix names where tr was created
			// rather than who called this method.
			StackTraceElement stackTraceElement = tr.getStackTrace()[0];
			result = android.util.Log.d(tag, "[" + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber() + "] " + msg, tr);
		}
		return result;
	}

	public static int e(String tag, String msg) {
		int result = -1;

		if (Log.isLoggable(tag, ERROR)) {
			StackTraceElement stackTraceElement = (new Throwable()).getStackTrace()[1];
			result = android.util.Log.e(tag, "[" + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber() + "] " + msg);
		}

		return result;
	}

	public static int e(String tag, String msg, Throwable tr) {
		int result = -1;

		if (Log.isLoggable(tag, ERROR)) {
			StackTraceElement stackTraceElement = tr.getStackTrace()[0];
			result = android.util.Log.e(tag, "[" + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber() + "] " + msg, tr);
		}
		return result;
	}

	public static void flood(String tag, String msg) {

		if (tag == null || msg == null) {
			return;
		}

		// Makes length/900 + 1 passes: a 1800-character message logs 0-900, 900-1800 and then an
		// empty 1800-1800 chunk, and an empty message logs one empty line. Because each chunk goes
		// through d, the prefix names flood as the caller.
		for (int i = 0; i <= msg.length() / DIVIDER_CHAR_COUNT_SF; i++) {

			int start = i * DIVIDER_CHAR_COUNT_SF;
			int end = (i + 1) * DIVIDER_CHAR_COUNT_SF;
			end = end > msg.length() ? msg.length() : end;
			d(tag, msg.substring(start, end));

		}
	}

	public static int i(String tag, String msg) {
		int result = -1;

		if (Log.isLoggable(tag, INFO)) {
			StackTraceElement stackTraceElement = (new Throwable()).getStackTrace()[1];
			result = android.util.Log.i(tag, "[" + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber() + "] " + msg);
		}

		return result;
	}

	public static int i(String tag, String msg, Throwable tr) {
		int result = -1;

		if (Log.isLoggable(tag, INFO)) {
			StackTraceElement stackTraceElement = tr.getStackTrace()[0];
			result = android.util.Log.i(tag, "[" + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber() + "] " + msg, tr);
		}
		return result;
	}

	public static boolean isLoggable(String tag, int level) {
		// The tag is ignored and only the shared minimum is compared: at INFO (4) a DEBUG (3) call
		// is dropped, while an ERROR (6) call passes.
		return level >= mLoggingLevel;
	}

	/**
	 * 로그레벨 문자열(HIGH, MIDDLE, LOW, NONE)에 따라 로그 찍을 레벨을 설정한다.
	 *
	 * @param tag 로그태그
	 * @param debugLevel 로그레벨
	 */
	public static void setDebugLevel(String tag, String debugLevel) {

		// Written straight to android.util.Log, so this line appears whatever the current level
		// is.
		android.util.Log.i(tag, "Set Debug Level: "+debugLevel);

		// High  == 3 == DEBUG == D
		// MIDDLE == 4 == INFO? == I
		// Low  == 6 == ERROR == E
		if ("HIGH".equalsIgnoreCase(debugLevel)) {
			Log.setLoggingLevel(DEBUG);
		} else if ("MIDDLE".equalsIgnoreCase(debugLevel)) {
			Log.setLoggingLevel(INFO);
		} else if ("LOW".equalsIgnoreCase(debugLevel)) {
			Log.setLoggingLevel(ERROR);
		} else
			if ("NONE".equalsIgnoreCase(debugLevel)
				|| "".equalsIgnoreCase(debugLevel)) {
			// Any name not matched above leaves the current level unchanged.
			android.util.Log.i(tag, "DON'T DISPLAY DEBUG LOG. debugLevel: "+debugLevel);
			Log.setLoggingLevel(NONE);
		}
	}

	/**
	 * 로그 찍을 레벨 설정.
	 *
	 * @param loggingLevel 로그 레벨 [DEBUG, INFO, ERROR, NONE 중 택 1, 기본값은 NONE]
	 */
	public static void setLoggingLevel(int loggingLevel) {
		Log.mLoggingLevel = loggingLevel;
	}
}
