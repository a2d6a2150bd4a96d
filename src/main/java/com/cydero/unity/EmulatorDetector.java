/*
 * Answers true as soon as any Build field matches one of the emulator markers.
 */
package com.cydero.unity;

import android.app.Activity;
import android.os.Build;

/**
 * Judges from the Build fields whether the app runs on an emulator.
 */
public class EmulatorDetector {

    public static boolean isEmulator(Activity activity) {
        // The matches are case-sensitive. A fingerprint starting with "Generic" would not count,
        // while "generic/sdk_gphone…" does.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("emulator")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion");
    }
}
