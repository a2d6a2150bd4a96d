// Stand-in for the SafeDK ad SDK monitor's logger: the game supplies the real one. Writes to the log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger
{
    public static void d(String message)
    {
        Log.d("SafeDK", message);
    }
}
