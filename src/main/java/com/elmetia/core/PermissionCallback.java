/*
 * A caller subclasses this, names the permission and gets the answer in onResult.
 */
package com.elmetia.core;

/**
 * Asks for one runtime permission and receives the answer.
 */
public abstract class PermissionCallback {

    /**
     * The runtime permission name this request is for.
     */
    public final String permission;

    public PermissionCallback(String permission) {
        this.permission = permission;
    }

    /**
     * @param granted true when the permission is held
     * @param denied true when the user refused it for good (never ask again)
     */
    public abstract void onResult(boolean granted, boolean denied);
}
