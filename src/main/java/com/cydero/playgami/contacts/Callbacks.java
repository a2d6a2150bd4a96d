package com.cydero.playgami.contacts;

/**
 * Implemented by the game, which hands it in to receive the permission result and the contacts.
 */
public interface Callbacks
{
    void OnPermissionResult(int result);

    void OnContactsLoaded(String json);
}
