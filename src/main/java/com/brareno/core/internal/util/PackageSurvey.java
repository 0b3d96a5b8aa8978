package com.brareno.core.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PackageSurvey {
	/**
	 * Uses the platform default charset.
	 */
	private static byte[] compress(String str) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream(str.length());
		GZIPOutputStream gzip = new GZIPOutputStream(os);

		try {
			gzip.write(str.getBytes());

			// Closing finishes the gzip stream, and only then do the bytes in os form complete
			// gzip data. The null assignment stops finally from closing it twice.
			gzip.close();
			gzip = null;

			return os.toByteArray();

		} finally {
			if (gzip != null) {
				gzip.close();
			}

			if (os != null) {
				os.close();
			}
		}

	}

	private static String decompress(byte[] compressed) throws IOException {
		final StringBuilder outStr = new StringBuilder();

		ByteArrayInputStream is = new ByteArrayInputStream(compressed);
		GZIPInputStream gis = new GZIPInputStream(is, 1024);

		try {
			String line;
			byte[] data = new byte[1024];
			int len = 0;

			while ((len = gis.read(data)) != -1) {
				line = new String(data, 0, len);
				outStr.append(line);
			}
		} finally {
			gis.close();
			is.close();
		}

		return outStr.toString();
	}

	public static String getAllNonSystemPackages(Context context) {
		String dedupString = null;
		try {
			String pkgList = getPackageList(context);
			// An empty list is digits-only, so no packages gives null. An IOException also gives
			// null. Otherwise the result is gzip bytes in single-line Base64.
			dedupString = !TextUtils.isDigitsOnly(pkgList) ? android.util.Base64.encodeToString(compress(pkgList),
					android.util.Base64.NO_WRAP) : null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return dedupString;
	}

	/**
	 * Returns the installed non-system package names, each followed by ';'.
	 */
	private static String getPackageList(Context context) {
		StringBuilder builder = new StringBuilder();
		try {
			PackageManager pm = context.getPackageManager();

			List<PackageInfo> packages = pm.getInstalledPackages(0);
			for (PackageInfo packageInfo : packages) {
				String packageName = packageInfo.packageName;
				// Keeps only packages without FLAG_SYSTEM. On an exception, the names gathered so
				// far are returned.
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					builder.append(packageName).append(";");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return builder.toString();
	}

	public static boolean isInstalledPackage(Context context, List<String> packageNames) {
		try {
			PackageManager pm = context.getPackageManager();

			List<PackageInfo> packages = pm.getInstalledPackages(0);
			for (PackageInfo packageInfo : packages) {
				String installedPackage = packageInfo.packageName;
				for (String packageName : packageNames) {
					// This is a substring match, so "com.a" also matches "com.a.b". An empty name
					// matches every package, and an empty list gives false.
					if (installedPackage.contains(packageName)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
