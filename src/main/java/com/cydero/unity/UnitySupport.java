package com.cydero.unity;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Asks Google Play services for the advertising id.
 */
public class UnitySupport {

    private static final String TAG = "UnitySupport";

    /**
     * null when the id cannot be had, such as without Play services or on the main thread.
     */
    public static AdvertisingIdInfo getAdvertisingIdInfo() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(CyderoUnityApplication.getContext());
            return new AdvertisingIdInfo(info.getId(), !info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            Log.w(TAG, "Unable to get the advertising id: " + e);
            return null;
        }
    }
}
