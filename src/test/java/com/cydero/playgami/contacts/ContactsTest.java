/*
 * Tests the contacts plugin under Robolectric. A test ContentProvider registered under the
 * contacts authority serves fixed rows. The callbacks object records every permission result, plus
 * the contacts JSON and the looper it arrived on. Permission is covered on three paths: already
 * granted, request code zero, and a fragment-driven dialog answered through receiveResult. The
 * settings shortcut is checked last.
 */
package com.cydero.playgami.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The device's contacts: Ann and Bob have phones, Cid has none. */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The contacts table has three rows. HAS_PHONE_NUMBER is a string, "1" or "0", and
            // Cid's "0" should keep him out of the result.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                contacts.addRow(new Object[] {"1", "Ann", "1"});
                contacts.addRow(new Object[] {"2", "Cid", "0"});
                contacts.addRow(new Object[] {"3", "Bob", "1"});
                return contacts;
            }
            // Any other URI is treated as a per-contact data query. The single column is named for
            // phones or for emails, depending on which URI was asked.
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            MatrixCursor data = new MatrixCursor(new String[] {phones
                    ? ContactsContract.CommonDataKinds.Phone.NUMBER : ContactsContract.CommonDataKinds.Email.DATA});
            // args[0] is taken as the contact id. Id 1 gets two phones and two emails, id 3 gets
            // one phone and no email, and any other id gets an empty cursor.
            if (args[0].equals("1")) {
                data.addRow(new Object[] {phones ? "555-0101" : "ann@example.com"});
                data.addRow(new Object[] {phones ? "555-0102" : "ann@work.example.com"});
            } else if (args[0].equals("3") && phones) {
                data.addRow(new Object[] {"555-0303"});
            }
            return data;
        }

        /**
         * onCreate must return true for the provider to be usable. The write methods are never
         * called by the loader.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The game's proxy: records what it is told and on which looper. */
    private final List<Integer> permissionResults = new ArrayList<>();
    private String contactsJson;
    /**
     * The looper is recorded so the test can prove the result was delivered on the main looper.
     */
    private Looper contactsLooper;
    private final Callbacks callbacks = new Callbacks() {
        @Override
        public void OnPermissionResult(int result) {
            permissionResults.add(result);
        }

        @Override
        public void OnContactsLoaded(String json) {
            contactsJson = json;
            // myLooper returns the calling thread's looper, and null on a thread without one.
            contactsLooper = Looper.myLooper();
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void loadContactsDeliversThoseWithPhonesOnTheCallersLooper() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

        Contacts.LoadContacts(activity, activity.getContentResolver(), callbacks);
        // The poll sleeps and idles up to 500 times, about five seconds, so the posted result can
        // run.
        for (int i = 0; i < 500 && contactsJson == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Cid is left out because he has no phone. Ann and Bob keep the provider's row order, and
        // Bob's missing emails still appear as an empty array.
        assertEquals("{\"Contacts\":["
                + "{\"Name\":\"Ann\",\"Phones\":[\"555-0101\",\"555-0102\"],\"Emails\":[\"ann@example.com\",\"ann@work.example.com\"]},"
                + "{\"Name\":\"Bob\",\"Phones\":[\"555-0303\"],\"Emails\":[]}]}", contactsJson);
        assertSame(Looper.getMainLooper(), contactsLooper);
    }

    @Test
    public void grantedPermissionIsReportedAtOnce() {
        // The check answers 0 or 1, not a boolean: 0 before the grant and 1 after.
        assertEquals(0, Contacts.CheckPermission(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals(1, Contacts.CheckPermission(activity));

        // When the permission is already granted, the callback fires at once with 1, with no
        // looper idle and no dialog.
        Contacts.RequestPermission(activity, callbacks, 7);
        assertEquals(List.of(1), permissionResults);
    }

    @Test
    public void requestCodeZeroReportsDeniedWithoutAsking() {
        // Request code 0 reports 0 without asking, and no fragment is added.
        Contacts.RequestPermission(activity, callbacks, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(0), permissionResults);
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    /** Asks through the fragment, answers with the given result and returns the fragment's report. */
    private List<Integer> answer(int grantResult) {
        // Code 7 is an arbitrary nonzero code, so the request goes through the fragment.
        Contacts.RequestPermission(activity, callbacks, 7);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's request is recorded as an activity started for result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.READ_CONTACTS, names[0]);

        // receiveResult routes the answer back to the fragment, echoing the requested names.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grantResult}));
        shadowOf(Looper.getMainLooper()).idle();
        // The empty fragment list shows the fragment removed itself after reporting.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        // The list is shared by all calls, so results pile up in order.
        return permissionResults;
    }

    @Test
    public void requestAsksAndReportsTheAnswer() {
        // The first answer adds 0 and the second adds 1, giving [0, 1].
        assertEquals(List.of(0), answer(PackageManager.PERMISSION_DENIED));
        assertEquals(List.of(0, 1), answer(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void openSettingsShowsTheDetailsScreen() {
        Contacts.OpenSettings(activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is "package:" followed by the package name.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }
}
