/*
 * Forwards each permission outcome to Unity through UnitySendMessage. Every message goes to one
 * game object, the method name is chosen by the outcome, and the permission name is the argument.
 * One shared instance holds no state.
 */
package com.cydero.unity;

import com.unity3d.player.UnityPlayer;

/**
 * Sends permission answers to the game object that listens for them in Unity.
 */
public class CoreMessageBridge
{
    /**
     * UnitySendMessage finds the receiver by this name, so it must match the game object in the
     * scene.
     */
    private static final String GAME_OBJECT = "CoreMessageBridge";
    /**
     * These three strings must match method names on that Unity object.
     */
    private static final String PERMISSION_GRANTED = "OnPermissionGranted";
    private static final String PERMISSION_DENIED_SHOW_RATIONALE = "OnPermissionDeniedShowRationale";
    private static final String PERMISSION_DENIED = "OnPermissionDenied";

    private static final CoreMessageBridge instance = new CoreMessageBridge();

    public static CoreMessageBridge getInstance()
    {
        return instance;
    }

    public void onPermissionGranted(String permission)
    {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, PERMISSION_GRANTED, permission);
    }

    public void onPermissionDeniedShowRationale(String permission)
    {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, PERMISSION_DENIED_SHOW_RATIONALE, permission);
    }

    public void onPermissionDenied(String permission)
    {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, PERMISSION_DENIED, permission);
    }
}
