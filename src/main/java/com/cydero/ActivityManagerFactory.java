package com.cydero;

import com.cydero.unity.UnityActivityManager;

/**
 * Hands out the activity manager that the application registered when it started.
 */
public class ActivityManagerFactory {

    private static UnityActivityManager activityManager;

    public static void setActivityManager(UnityActivityManager manager) {
        activityManager = manager;
    }

    public static UnityActivityManager getActivityManager() {
        return activityManager;
    }
}
