package com.cydero.unity;

/**
 * The Google advertising id and whether ad tracking is enabled, that is, not limited by the user.
 */
public class AdvertisingIdInfo {

    private final String googleAdvertisingId;
    private final boolean adTrackingEnabled;

    public AdvertisingIdInfo(String googleAdvertisingId, boolean adTrackingEnabled) {
        this.googleAdvertisingId = googleAdvertisingId;
        this.adTrackingEnabled = adTrackingEnabled;
    }

    public String getGoogleAdvertisingId() {
        return googleAdvertisingId;
    }

    public boolean isAdTrackingEnabled() {
        return adTrackingEnabled;
    }
}
