/*
 * Reads the device address book and hands it, as a JSON string, to a Callbacks object; it also
 * checks or requests READ_CONTACTS and opens the app's settings page. LoadContacts records the
 * calling thread's Looper and starts a background thread. That thread collects contacts that have
 * a phone number, along with their numbers and emails, serializes them as
 * {"Contacts":[{"Name","Phones","Emails"},...]} and posts the string back to the recorded Looper.
 * A static field holds the current loader thread, and starting a new load interrupts the previous
 * one. RequestPermission answers at once when access is granted or requestCode is 0; otherwise it
 * adds a PermissionFragment to the activity.
 */
package com.cydero.playgami.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contacts
{
    private final static String TAG = "Playgami_Contacts";
    /**
     * Latest thread started by LoadContacts; both LoadContacts and the thread body read it to
     * interrupt it.
     */
    private static Thread _loaderThread = null;
    /**
     * Holder for one contact's display name and its phone and email lists; GetContacts fills the
     * fields directly.
     */
    public static class ContactDataModel
    {
        private String Name;
        private ArrayList<String> Phones = new ArrayList<>();
        private ArrayList<String> Emails = new ArrayList<>();
        /**
         * A null Name leaves the key out, since org.json's put with a null value removes the
         * mapping; on JSONException the partly filled object is still returned after logging.
         */
        public JSONObject ToJSON()
        {
            JSONObject json = new JSONObject();
            try
            {
                json.put("Name", this.Name);

                JSONArray jsPhoneArray = new JSONArray();
                for (String phone : this.Phones)
                {
                    jsPhoneArray.put(phone);
                }
                json.put("Phones", jsPhoneArray);

                JSONArray jsEmailArray = new JSONArray();
                for (String email : this.Emails)
                {
                    jsEmailArray.put(email);
                }
                json.put("Emails", jsEmailArray);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Error calling ToJSON: " + e.getMessage());
            }
            return json;
        }
    }

    /**
     * Reports 1 when READ_CONTACTS is granted and 0 otherwise, as an int rather than a boolean.
     */
    public static int CheckPermission(Context context)
    {
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED)
        {
            return 1;
        }

        return 0;
    }

    /**
     * requestCode 0 means check only: without the permission it reports 0 and shows no prompt,
     * while any other value hands the callbacks to a PermissionFragment.
     */
    public static void RequestPermission(Context context, final Callbacks callbacks, int requestCode)
    {
        int permissionCode = CheckPermission(context);

        if (permissionCode == 1)
        {
            callbacks.OnPermissionResult(1);
            return;
        }
        else if (requestCode == 0)
        {
            callbacks.OnPermissionResult(0);
            return;
        }

        Fragment permissionFragment = new PermissionFragment(callbacks);
        Bundle args = new Bundle();
        permissionFragment.setArguments(args);

        // context must be an Activity here, or the cast throws ClassCastException; container id 0
        // adds the fragment without a view.
        Activity activity = (Activity)context;
        activity.getFragmentManager().beginTransaction().add(0, permissionFragment).commit();
    }

    public static void OpenSettings(Context context)
    {
        // The "package:<name>" URI points the app-details settings screen at this app.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(uri);
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, settingsIntent);
    }

    private static ArrayList<ContactDataModel> GetContacts(ContentResolver cr)
    {
        ArrayList<ContactDataModel> phoneContacts = new ArrayList<>();
        // Queries all contact rows; only those whose HAS_PHONE_NUMBER parses to more than 0 are
        // kept, so contacts with only an email are left out.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        if (cur != null)
        {
            while (cur.moveToNext())
            {
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
                {
                    ContactDataModel contact = new ContactDataModel();

                    String contact_id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    contact.Name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // Each kept contact costs one phone query and one email query filtered by its
                    // _ID; a null cursor leaves the empty list the model was created with.
                    Cursor cPhone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contact_id}, null);

                    if (cPhone != null)
                    {
                        contact.Phones = getArrayListFromCursor(cPhone, ContactsContract.CommonDataKinds.Phone.NUMBER);
                    }

                    Cursor cEmail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contact_id}, null);

                    if (cEmail != null)
                    {
                        // For email rows the DATA column holds the address.
                        contact.Emails = getArrayListFromCursor(cEmail, ContactsContract.CommonDataKinds.Email.DATA);
                    }

                    phoneContacts.add(contact);
                }
            }
            cur.close();
        }

        return phoneContacts;
    }

    /**
     * Reads the named column as a string from every remaining row and closes the cursor, so
     * callers must not use it afterwards.
     */
    private static ArrayList getArrayListFromCursor(Cursor cursor, String columnName)
    {
        ArrayList values = new ArrayList();

        while (cursor.moveToNext())
        {
            values.add(cursor.getString(cursor.getColumnIndex(columnName)));
        }

        cursor.close();

        return values;
    }

    /**
     * Runs on the loader thread; the JSON is built here and OnContactsLoaded is posted to the
     * captured Looper, so the callback runs on the thread that called LoadContacts.
     */
    public static void LoadContactsThread(final Looper unityThreadLooper,
                                          final ContentResolver cr,
                                          final Callbacks callbacks)
    {
        ArrayList<Contacts.ContactDataModel> contacts = GetContacts(cr);

        JSONObject json = new JSONObject();

        try
        {
            JSONArray jsContactsArray = new JSONArray();

            for (Contacts.ContactDataModel contact : contacts)
            {
                JSONObject jsContact = contact.ToJSON();

                JSONArray jsPhonesArray = new JSONArray();

                for (String phone : contact.Phones)
                {
                    jsPhonesArray.put(phone);
                }

                // Rebuilds Phones and Emails from the same lists, replacing the arrays ToJSON
                // already wrote with equal contents.
                jsContact.put("Phones", jsPhonesArray);

                JSONArray jsEmailsArray = new JSONArray();

                for (String email : contact.Emails)
                {
                    jsEmailsArray.put(email);
                }
                
                jsContact.put("Emails", jsEmailsArray);
                jsContactsArray.put(jsContact);
            }

            json.put("Contacts", jsContactsArray);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Error calling LoadContactsThread: " + e.getMessage());
        }

        // After a JSONException the string holds whatever was built before the failure, e.g. "{}"
        // if the contacts array was never put.
        final String jsonResponse = json.toString();
        Handler handler = new Handler(unityThreadLooper);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callbacks.OnContactsLoaded(jsonResponse);
            }
        });

        // Interrupts whatever thread the static field holds now, which is this thread unless
        // LoadContacts has started another in the meantime.
        _loaderThread.interrupt();
    }

    public static void LoadContacts(final Context context, final ContentResolver cr, final Callbacks callbacks)
    {

        if (_loaderThread != null)
        {
            // Interrupting only sets the earlier thread's flag; the earlier thread is not waited
            // for.
            _loaderThread.interrupt();
        }

        // Looper.myLooper() is null on a thread without a Looper, and new Handler(null) then
        // throws on the loader thread, so this must be called from a Looper thread.
        final Looper unityThreadLooper = Looper.myLooper();

        _loaderThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LoadContactsThread(unityThreadLooper, cr, callbacks);
            }
        });

        _loaderThread.start();
    }

    /**
     * Logs a debug line, then starts the activity unless the intent is null.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
        {
            return;
        }
        context.startActivity(intent);
    }
}
