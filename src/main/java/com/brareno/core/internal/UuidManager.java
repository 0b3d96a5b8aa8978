/*
 * Supplies an identifier string for the app, trying in order its own private file, then a file of
 * the same name in any installed app's data directory, then a fresh random UUID. A value copied
 * from another app, or newly generated, is written back to the app's own file. That way later
 * calls, and the same lookup running in another app, find it without generating again. Only the
 * first line of a file is read, and read failures are logged and treated as "not found".
 * deleteUuidFile removes the local copy, so the next getUuid resolves again.
 */
package com.brareno.core.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;

class UuidManager {

  private static final String TAG = "pplus";
  private static final String UUID_FILE_NAME = "brareno.uuid";

  public static void deleteUuidFile(Context ctx) {
    ctx.deleteFile(UUID_FILE_NAME);
  }

  static String generateUuid() {
    return UUID.randomUUID().toString();
  }

  /**
   * Ignores ctx and never writes the value, so every call returns a different UUID that is
   * separate from the stored one.
   */
  static String getAloneUuid(Context ctx) {
    String uuid = generateUuid();

    PPLog.d(TAG, "generate new alone uuid:" + uuid);
    return uuid;
  }

  // Looks for the file under the same files-dir suffix in every installed app's data dir.
  private static File getFileFromDevice(Context ctx, String fileName) {
    // Returns the first match in PackageManager's list order, or null if no app has the file.
    File f = null;
    // Derives the files-dir suffix relative to the data dir, e.g. "/data/data/com.a/files" minus
    // "/data/data/com.a" gives "/files". This assumes the files dir path starts with the data dir
    // path.
    String filesDirPath = ctx.getFilesDir().getAbsolutePath()
        .substring(ctx.getApplicationInfo().dataDir.length());

    List<ApplicationInfo> applicationInfos = ctx.getPackageManager().getInstalledApplications(
        PackageManager.GET_META_DATA);

    for (ApplicationInfo applicationInfo : applicationInfos) {
      f = new File(applicationInfo.dataDir + filesDirPath, fileName);
      PPLog.d(TAG, "search file in " + applicationInfo.dataDir);
      if (f.exists()) {
        PPLog.d(TAG, "searched file in " + applicationInfo.dataDir);
        break;
      }

      // Reset so that when the loop ends without a match, the last candidate path is not returned.
      f = null;
    }

    return f;
  }

  /**
   * The order matters: the local copy wins, a shared copy is adopted next, and a new UUID is
   * created only when both are missing.
   */
  static String getUuid(Context ctx) {
    String uuid = tryGetUuidFromAppContext(ctx);

    if (uuid == null) {
      uuid = tryGetUuidFromOtherAppContext(ctx);
    }

    if (uuid == null) {
      uuid = generateUuid();
      // Persisting here means the next call is answered by tryGetUuidFromAppContext.
      writeUuidToFile(ctx, uuid);

      PPLog.d(TAG, "generate new uuid");
    }

    return uuid;
  }

  static String readUuidFromInputStream(InputStream is) throws Exception {
    InputStreamReader isr = null;
    BufferedReader reader = null;

    try {
      isr = new InputStreamReader(is);
      reader = new BufferedReader(isr);

      // Only the first line is returned, and an empty file yields null, which callers treat as "no
      // uuid".
      return reader.readLine();
    } catch (Exception ex) {
      PPLog.w(TAG, "failed to read uuid content from input stream" + ex);
      // Rethrown after logging; both callers catch Throwable and fall back to null.
      throw ex;
    } finally {
      Util.closeQuietly(reader);
      Util.closeQuietly(isr);

    }
  }

  private static String tryGetUuidFromAppContext(Context ctx) {
    String str = null;
    InputStream is = null;

    try {
      // Checking the listing first returns null for a missing file without going through
      // openFileInput's exception.
      String[] fileNames = ctx.fileList();
      if (fileNames == null) {
        return null;
      }

      boolean fileExist = false;
      for (String fn : fileNames) {
        if (fn.equals(UUID_FILE_NAME)) {
          fileExist = true;
          break;
        }
      }

      if (!fileExist) {
        return null;
      }

      is = ctx.openFileInput(UUID_FILE_NAME);

      str = readUuidFromInputStream(is);
      PPLog.d(TAG, "got uuid from app local");
    } catch (Throwable t) {
      PPLog.w(TAG, t);
    } finally {
      Util.closeQuietly(is);
    }

    return str;
  }

  private static String tryGetUuidFromOtherAppContext(Context ctx) {
    File f = getFileFromDevice(ctx, UUID_FILE_NAME);
    String uuid = null;

    if (f != null) {
      FileInputStream is = null;
      try {
        is = new FileInputStream(f);

        uuid = readUuidFromInputStream(is);
        PPLog.d(TAG, "got uuid from other app " + f.getAbsolutePath());
      } catch (Throwable ex) {
        PPLog.w(TAG, ex);
      } finally {
        Util.closeQuietly(is);
      }

      // Copied locally only on a successful read, so the device-wide scan is not repeated next
      // time.
      if (uuid != null) {
        writeUuidToFile(ctx, uuid);
      }

    }

    return uuid;
  }

  static void writeUuidToFile(Context ctx, String uuid) {
    FileOutputStream fos = null;
    OutputStreamWriter osw = null;
    BufferedWriter writer = null;

    try {
      // World-readable mode lets getFileFromDevice in another app open this file, and
      // openFileOutput replaces any existing content.
      fos = ctx.openFileOutput(UUID_FILE_NAME, Context.MODE_WORLD_READABLE);
      osw = new OutputStreamWriter(fos, "utf-8");
      writer = new BufferedWriter(osw);

      writer.write(uuid);

    } catch (Exception ex) {
      // Write failures are swallowed, so getUuid still returns the value even if it was not
      // stored.
      PPLog.w(TAG, "failed to write uuid to file:" + ex);
    } finally {
      // Closed outermost first so the buffered text is flushed before the underlying stream
      // closes.
      Util.closeQuietly(writer);
      Util.closeQuietly(osw);
      Util.closeQuietly(fos);
    }

  }
}
