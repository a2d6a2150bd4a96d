/*
 * Application subclass that installs MultiDex, initializes Firebase, publishes itself through a
 * static instance and registers UnityActivityManager with ActivityManagerFactory at startup.
 * onCreate logs and calls DexBridge.appClassOnCreateBefore. It then delegates to a static method
 * that first runs Application.onCreate through super$onCreate and then does the rest of the setup.
 * The class also reports the current mobile data network type as a numeric string, or "Unknown"
 * when that cannot be read.
 */
package com.cydero.unity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.cydero.ActivityManagerFactory;

public class CyderoUnityApplication extends Application {

	private static final String TAG = "CyderoUnityApplication";

	// Private class attributes
	private static CyderoUnityApplication instance;
	/**
	 * Fetched on first use in getCurrentNetworkTypeImpl for API 33 and later.
	 */
	private TelephonyManager telephonyManager;
	
	/**
	 * Returns null until the setup in onCreate has stored the instance.
	 */
	public static CyderoUnityApplication getApplication() {
		return instance;
	}

	/**
	 * Throws NullPointerException if called before instance is set.
	 */
	public static Context getContext() {
		return getApplication().getApplicationContext();
	}
	
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // Installing in attachBaseContext loads secondary dex files before other app code
            // runs; the NoClassDefFoundError catch lets builds without the MultiDex library
            // continue.
            MultiDex.install(this);
        }
        catch (NoClassDefFoundError e) {
            Log.i(TAG, "MultiDex.install() failed, but this is normal for non-Multidex builds.");
        }
    }

	public static CyderoUnityApplication getInstance() {
		return instance;
	}

    public String getCurrentNetworkTypeImpl() {
        try {
            int networkType;
            // Up to API 32 the subtype of the active NetworkInfo is used; with no active network
            // getSubtype throws, which the catch below turns into "Unknown".
            if (Build.VERSION.SDK_INT <= 32) {
               NetworkInfo networkInfo = getNetworkInfo();
               networkType = networkInfo.getSubtype();
            } else {
                // From API 33 the data network type needs READ_BASIC_PHONE_STATE
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_BASIC_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Current getCurrentNetworkTypeImpl could not resolve the network. " +
                            "Ensure READ_BASIC_PHONE_STATE permission for API 33+.");
                    return "Unknown";
                }

                // The TelephonyManager is cached in the field, so only the first call looks it up.
                if (telephonyManager == null) {
                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                }

                networkType = telephonyManager.getDataNetworkType();
            }

            // The type constant is returned as its decimal text.
            return Integer.toString(networkType);
        }
        catch(Exception ex) {
            Log.w(TAG, "Failed to get network type due to exception: " + ex);
            return "Unknown";
        }
    }

    /**
     * Relies on the static application context, so it only works after onCreate has set instance;
     * it can return null when no network is active.
     */
    public static NetworkInfo getNetworkInfo() {
        Context context = CyderoUnityApplication.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

	@Override
	public  void onCreate() {
		Logger.d("SafeDK|SafeDK: App> Lcom/cydero/unity/CyderoUnityApplication;->onCreate()V");
		DexBridge.appClassOnCreateBefore(this);
		// All startup work happens in the static method so it runs after
		// DexBridge.appClassOnCreateBefore.
		safedk_ScopelyUnityApplication_onCreate_fdf9f263ff94025a0ba6410c67f8ca7e(this);
    }

    public static void safedk_ScopelyUnityApplication_onCreate_fdf9f263ff94025a0ba6410c67f8ca7e(CyderoUnityApplication application) {
        // A static method cannot call super directly, so Application.onCreate is reached through
        // the private super$onCreate helper, before any other setup.
        application.super$onCreate();

        try {
            FirebaseApp firebaseApp = FirebaseApp.initializeApp(application);
            // A null result means no default Firebase options were found, and startup continues
            // after a warning.
            if (firebaseApp == null) {
                Log.w(TAG, "FirebaseApp after initialization is null no default project setup");
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to initialize the FirebaseApp", e);
        }
		
		// instance is set only after Firebase init, so getApplication and getContext cannot be
		// used during it.
		instance = application;
		
		try {
		    // Force initialization of AsyncTask on the UI thread
		    Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		    // ignored
		}
		
		final UnityActivityManager unityActivityManager = UnityActivityManager.getInstance();
		unityActivityManager.initialize(application);
		// UnityActivityManager is initialized with the application before it is registered with
		// the factory.
		ActivityManagerFactory.setActivityManager(unityActivityManager);
    }

    private void super$onCreate() {
        super.onCreate();
    }
}
