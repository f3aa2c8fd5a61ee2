/*
 * Stand-in for the permission helper library's PermissionsManager (the library is not served):
 * a small replacement over ContextCompat.checkSelfPermission and
 * ActivityCompat.requestPermissions. The activity passes its onRequestPermissionsResult on to
 * notifyPermissionsChange, which answers the waiting actions.
 */
package com.permissions.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PermissionsManager {

    private static final int REQUEST_CODE = 1;
    private static PermissionsManager instance = null;

    /** An action and the permissions it still waits for. */
    private static final class PendingAction {
        final PermissionsResultAction action;
        final List<String> missing;
        boolean denied = false;

        PendingAction(PermissionsResultAction action, List<String> missing) {
            this.action = action;
            this.missing = missing;
        }
    }

    private final List<PendingAction> pendingActions = new ArrayList<PendingAction>();

    private PermissionsManager() {
    }

    public static PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    /**
     * Runs action.onGranted() at once when every permission is already granted; otherwise asks
     * for the missing ones and keeps the action until notifyPermissionsChange answers it.
     */
    public void requestPermissions(Activity activity, String[] permissions, PermissionsResultAction action) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        pendingActions.add(new PendingAction(action, missing));
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    /**
     * Takes the answer of a permission request. An action that waits for a refused permission
     * gets onDenied(), one whose permissions are now all granted gets onGranted(); both are
     * then forgotten.
     */
    public void notifyPermissionsChange(String[] permissions, int[] results) {
        List<PendingAction> done = new ArrayList<PendingAction>();
        Iterator<PendingAction> iterator = pendingActions.iterator();
        while (iterator.hasNext()) {
            PendingAction pending = iterator.next();
            for (int i = 0; i < permissions.length && i < results.length; i++) {
                if (pending.missing.contains(permissions[i])) {
                    if (results[i] == PackageManager.PERMISSION_GRANTED) {
                        pending.missing.remove(permissions[i]);
                    } else {
                        pending.denied = true;
                    }
                }
            }
            if (pending.denied || pending.missing.isEmpty()) {
                iterator.remove();
                done.add(pending);
            }
        }
        // The actions run after the list is settled, so one may start a new request.
        for (PendingAction pending : done) {
            if (pending.denied) {
                pending.action.onDenied();
            } else {
                pending.action.onGranted();
            }
        }
    }
}
