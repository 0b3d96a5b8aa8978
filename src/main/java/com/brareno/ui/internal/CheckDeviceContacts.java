/*
 * Without READ_CONTACTS the delegate is told permission denied. Otherwise every raw contact's
 * account type is read and kept once each, in first-seen order. The types are sent comma-joined as
 * the message's string value.
 */
package com.brareno.ui.internal;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.brareno.ui.PPImpl;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tells the delegate which account types hold the device's contacts (onCheckDeviceContacts), or that
 * READ_CONTACTS is missing (onCheckDeviceContactsFail, 900).
 */
public class CheckDeviceContacts {
    private CheckDeviceContacts() {}

    public static void run(Activity activity) {
        // Fails with {"code":900,"message":"permission denied"} and queries nothing.
        if (activity.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ((PPImpl) PPImpl.getInstanceIfValid()).getDelegate().onCheckDeviceContactsFail(JSONManager.composeDelegateMsg(900, null));
            return;
        }
        Set<String> providers = new LinkedHashSet<String>();
        Cursor cursor = activity.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts.ACCOUNT_TYPE}, null, null, null);
        // A null cursor skips the loop, and the delegate gets an empty value.
        while (cursor != null && cursor.moveToNext()) {
            // A null account type becomes the text null rather than being skipped.
            providers.add(String.valueOf(cursor.getString(0)));
        }
        if (cursor != null) {
            cursor.close();
        }
        StringBuilder joined = new StringBuilder();
        for (String provider : providers) {
            // Types x, y, x read in that order give "x,y".
            joined.append(joined.length() == 0 ? "" : ",").append(provider);
        }
        ((PPImpl) PPImpl.getInstanceIfValid()).getDelegate().onCheckDeviceContacts(
                JSONManager.composeDelegateMsgWithValue(0, joined.toString()));
    }
}
