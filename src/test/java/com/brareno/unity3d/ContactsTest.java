/*
 * Drives the facade inherited from UnityScript on a Robolectric game activity. Waiting on each
 * callback key and method name, it checks how contact checks, contact export, SMS and share
 * invitations, and the SMS check depend on runtime permissions and login. A small content provider
 * answers the contacts authority with two fixed people so the contact paths have data.
 */
package com.brareno.unity3d;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends UnityScript {

    /** Stands for the device's contacts: Ann and Bob, in a Google account. */
    public static class Contacts extends ContentProvider {
        /**
         * Builds one row per person in the column order the caller asks for: each requested column
         * is looked up among name, number and account type, so any projection made of those three
         * works.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] person : new String[][] {{"Ann", "0101"}, {"Bob", "0102"}}) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    List<String> column = Arrays.asList(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.RawContacts.ACCOUNT_TYPE);
                    row[i] = new String[] {person[0], person[1], "com.google"}[column.indexOf(projection[i])];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The other operations do nothing and return null or 0, since the tests only read
         * contacts.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsAreCheckedAndExported() throws Exception {
        // Registers the provider under the contacts authority before any call, so the facade's
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Without READ_CONTACTS, both checking and exporting fail with code 900, each reported on
        // its own key.
        facade.checkDeviceContacts();
        assertTrue(await("main", "onCheckDeviceContactsFail").contains("\"code\":900"));
        facade.exportContacts("k0");
        assertTrue(await("k0", "onExportContactsFail").contains("\"code\":900"));
        // Once granted, the check succeeds and reports com.google, the account type the provider
        // returns.
        grant(Manifest.permission.READ_CONTACTS);
        facade.checkDeviceContacts();
        assertTrue(await("main", "onCheckDeviceContacts").contains("\"value\":\"com.google\""));

        // Export returns a number even when it fails: before login it reports code 1001. After a
        // guest login the next export returns one more than the first and reports value 2.
        long first = facade.exportContacts("k1");
        assertTrue(await("k1", "onExportContactsFail").contains("\"code\":1001"));
        facade.loginByGuest("login");
        await("login", "onLogin");
        assertEquals(first + 1, facade.exportContacts("k2"));
        assertTrue(await("k2", "onExportContacts").contains("\"value\":\"2\""));
    }

    @Test
    public void invitationsBySmsAndShare() throws Exception {
        // Without READ_CONTACTS the invitation fails with 900. With it, the semicolon-joined
        // numbers become an smsto uri, and the two texts are joined by a newline in sms_body.
        facade.sendInvitation("Hi", "Play", "0101;0102", false, "k1");
        assertTrue(await("k1", "onSendInvitationFail").contains("\"code\":900"));
        grant(Manifest.permission.READ_CONTACTS);
        facade.sendInvitation("Hi", "Play", "0101;0102", false, "k2");
        Intent sms = shadowOf(game).getNextStartedActivity();
        assertEquals(Uri.parse("smsto:0101;0102"), sms.getData());
        assertEquals("Hi\nPlay", sms.getStringExtra("sms_body"));
        await("k2", "onSendInvitation");

        // Sharing starts a chooser activity and then reports onShareInvitation.
        facade.shareInvitation(true, "k3");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        await("k3", "onShareInvitation");
    }

    @Test
    public void smsNeedsThePhoneStateAndAReadySim() {
        // checkSMSEnable needs READ_PHONE_STATE and a ready SIM: false without the permission,
        // false with an absent SIM, and true only once the SIM is ready.
        assertFalse(facade.checkSMSEnable());
        grant(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(facade.checkSMSEnable());
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(facade.checkSMSEnable());
    }
}
