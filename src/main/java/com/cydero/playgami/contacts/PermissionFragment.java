/*
 * Carries the game's callbacks through one READ_CONTACTS request on a framework fragment. The
 * request goes out when the fragment starts, and the answer comes back to it by request code.
 */
package com.cydero.playgami.contacts;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;

/**
 * Asks for READ_CONTACTS once started, reports 1 when granted and 0 otherwise, then removes itself.
 */
public class PermissionFragment extends Fragment
{
    private static final int REQUEST_CODE = 1;
    private final Callbacks callbacks;

    public PermissionFragment(Callbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // This runs on every start, so the fragment must be gone once it has its answer, or it
        // would ask again.
        requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty result array means the request was cancelled, and that counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        callbacks.OnPermissionResult(granted ? 1 : 0);
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
