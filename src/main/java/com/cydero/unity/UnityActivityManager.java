/*
 * Knows the current activity only after initialize has registered the single instance with the
 * Application. Until then, getCurrentActivity returns null. Only the resumed and destroyed
 * callbacks change state.
 */
package com.cydero.unity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the activity lifecycle to know the app's current activity: the last one resumed, until
 * it is destroyed.
 */
public class UnityActivityManager implements Application.ActivityLifecycleCallbacks {

    private static final UnityActivityManager instance = new UnityActivityManager();
    /**
     * This is null before the first resume and after the current activity is destroyed.
     */
    private Activity currentActivity;

    public static UnityActivityManager getInstance() {
        return instance;
    }

    /**
     * This must run before the first activity resumes, or that resume is missed.
     */
    public void initialize(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Pausing and stopping leave this field set, so a backgrounded activity stays current
        // until another one resumes or it is destroyed.
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the current activity clears the field. Destroying some other activity leaves the
        // current one in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
