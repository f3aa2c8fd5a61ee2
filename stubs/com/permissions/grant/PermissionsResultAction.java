/*
 * Stand-in for the permission helper library's PermissionsResultAction: what to do once
 * PermissionsManager knows whether the requested permissions were granted.
 */
package com.permissions.grant;

public abstract class PermissionsResultAction {

    /** Every requested permission is granted. */
    public abstract void onGranted();

    /** At least one requested permission was refused. */
    public abstract void onDenied();
}
