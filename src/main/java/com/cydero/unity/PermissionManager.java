/*
 * Requests one runtime permission for the Unity activity by adding a headless support Fragment,
 * and reports the answer to CoreMessageBridge as granted, denied with rationale, or denied.
 * requestPermission skips the fragment when the permission is already held. The fragment asks in
 * onStart, removes itself once answered, and posts the matching callback on the UI thread.
 * showAppInfo opens this app's settings page in a new task kept out of the recent apps list.
 * getUnityActivity casts UnityPlayer.currentActivity, so the activity must be a FragmentActivity.
 */
package com.cydero.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

public class PermissionManager
{
    private final static String TAG = PermissionManager.class.getName();
    /**
     * Bundle key that carries the permission name from newInstance to onStart.
     */
    private final static String PERMISSION_NAME_ARG = "permissionName";

    //Request permission by using the Unity current Activity
    public static void requestPermission(String permissionName)
    {
        // An already-held permission produces no callback at all.
        if (!hasPermission(permissionName))
        {
            showPermissionFragment(permissionName, getUnityActivity());
        }
    }

    private static void showPermissionFragment(String permissionName, FragmentActivity activity)
    {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        PermimissionManagerFragment permissionFragment = PermimissionManagerFragment.newInstance(permissionName);
        // Container id 0 adds the fragment without a view; commit is asynchronous, so onStart and
        // the request come later.
        fragmentManager.beginTransaction().add(0, permissionFragment).commit();
    }

    public static void showAppInfo()
    {
        Activity activity = getUnityActivity();

        if (activity == null)
        {
            return;
        }

        Intent myAppSettings = new Intent();
        myAppSettings.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setData(Uri.parse("package:" + activity.getPackageName()));
        // NEW_TASK starts settings in its own task, NO_HISTORY drops it from the back stack once
        // the user leaves, and EXCLUDE_FROM_RECENTS keeps it out of the recent apps list.
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, myAppSettings);
    }

    public static boolean hasPermission(String permissionName)
    {
        FragmentActivity activity = getUnityActivity();

         // Outside an incoming IPC call, checkCallingOrSelfPermission checks this app's own grant.
         return activity.getApplicationContext().checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    private static  FragmentActivity getUnityActivity() {
        // Throws ClassCastException if the Unity activity is not a FragmentActivity.
        return (FragmentActivity)UnityPlayer.currentActivity;
    }

    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
        {
            return;
        }
        activity.startActivity(intent);
    }

    public static class PermimissionManagerFragment extends Fragment
    {
        public static PermimissionManagerFragment newInstance(String permissionName)
        {
            PermimissionManagerFragment permissionRequester = new PermimissionManagerFragment();
            Bundle arg = new Bundle();
            arg.putString(PERMISSION_NAME_ARG, permissionName);
            permissionRequester.setArguments(arg);

            return permissionRequester;
        }

        @Override
        public void onStart()
        {
            super.onStart();
            // A missing argument yields "", which skips the request.
            final String permissionName = getArguments().getString(PERMISSION_NAME_ARG, "");


            if (permissionName != null && !permissionName.isEmpty())
            {
                // Request code 0 is the value onRequestPermissionsResult checks for.
                requestPermissions(new String[] { permissionName }, 0);
            }
        }

        @Override
        public void onRequestPermissionsResult(final int requestCode, final String permissions[], int[] grantResults)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // An empty permissions array, which Android sends when the request is interrupted,
            // leaves the fragment attached and sends no callback.
            if (requestCode == 0 && permissions != null && permissions.length > 0)
            {
                // The request is answered, so this fragment must not ask again on its next start.
                getParentFragmentManager().beginTransaction().remove(this).commit();

                // Only the first entry is read, since the fragment asks for a single permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // runOnUiThread runs the callback at once when already on the UI thread and
                    // posts it otherwise.
                    getUnityActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CoreMessageBridge.getInstance().onPermissionGranted(permissions[0]);
                        }
                    });
                }
                else if (shouldShowRequestPermissionRationale(permissions[0]))
                {
                    // shouldShowRequestPermissionRationale is true after a plain denial; after
                    // "don't ask again" or a policy block it is false, and that case goes to
                    // onPermissionDenied.
                    getUnityActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CoreMessageBridge.getInstance().onPermissionDeniedShowRationale(permissions[0]);
                        }
                    });
                }
                else
                {
                    getUnityActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CoreMessageBridge.getInstance().onPermissionDenied(permissions[0]);
                        }
                    });
                }
            }
        }
    }
}
