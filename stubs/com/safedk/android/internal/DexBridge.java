// Stand-in for the SafeDK ad SDK monitor's hook: the game supplies the real one. Does nothing.
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge
{
    public static void appClassOnCreateBefore(Application application)
    {
    }
}
