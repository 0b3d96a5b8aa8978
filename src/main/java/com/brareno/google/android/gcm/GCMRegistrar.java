package com.brareno.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

/**
 * Registration with the push service: the device must carry the service, the app's manifest must declare
 * what the service needs, and the registration id the service answers (GCMReceiver) is kept here.
 */
public final class GCMRegistrar {
    public static final String SERVICE_PACKAGE = "com.google.android.gsf";
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFS = "pp_gcm";

    private GCMRegistrar() {}

    /** Throws UnsupportedOperationException on a device without the push service. */
    public static void checkDevice(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + SERVICE_PACKAGE);
        }
    }

    /** Throws IllegalStateException when the manifest lacks the push permissions or a receiver for the service's messages. */
    public static void checkManifest(Context ctx) {
        String packageName = ctx.getPackageName();
        PackageManager pm = ctx.getPackageManager();
        try {
            String[] requested = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            List<String> permissions = requested == null ? Arrays.<String>asList() : Arrays.asList(requested);
            for (String needed : new String[] {packageName + ".permission.C2D_MESSAGE", "com.google.android.c2dm.permission.RECEIVE"}) {
                if (!permissions.contains(needed)) {
                    throw new IllegalStateException("Application does not define permission " + needed);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get info for package " + packageName);
        }
        for (String action : new String[] {ACTION_RECEIVE, ACTION_REGISTRATION}) {
            if (pm.queryBroadcastReceivers(new Intent(action).setPackage(packageName), 0).isEmpty()) {
                throw new IllegalStateException("No receiver for action " + action);
            }
        }
    }

    /** The kept registration id, or "" when there is none. */
    public static String getRegistrationId(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
    }

    static void setRegistrationId(Context ctx, String regId) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
    }

    /** Asks the push service for a registration id; it answers GCMReceiver. */
    public static void register(Context ctx, String senderId) {
        Intent intent = new Intent(ACTION_REGISTER).setPackage(SERVICE_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), 0));
        intent.putExtra("sender", senderId);
        ctx.startService(intent);
    }
}
