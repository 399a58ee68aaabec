/*
 * Checks runtime permissions and reports each one's grant state to a callback. request stores the
 * activity, permissions and callback, collects the permissions not yet granted, and then either
 * reports at once or passes itself to the activity's requestPermissions. Subclasses supply the
 * message text for the declined permissions, and the static request builds that text from a string
 * resource id.
 */
package com.sylelia.feltcards.ui.common;

import androidx.core.app.ActivityCompat;

import com.sylelia.feltcards.ui.activity.BaseActivity;
import com.sylelia.feltcards.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionsRequest {

    /**
     * request adds to this list but never clears it.
     */
    private List<String> declinedPermissions = new ArrayList<>();

    private BaseActivity baseActivity;

    private String[] permissions;

    private PermissionsCallback permissionsCallback;

    private boolean userInteraction = true;

    public abstract String getMessage(List<String> declinedPermissions);

    public String getMessage() {
        return getMessage(declinedPermissions);
    }

    public void request(BaseActivity baseActivity, boolean userInteraction, PermissionsCallback permissionsCallback, String... permissions) {
        this.baseActivity = baseActivity;
        this.permissions = permissions;
        this.permissionsCallback = permissionsCallback;
        this.userInteraction = userInteraction;
        for (String permission : permissions) {
            if(!baseActivity.checkPermission(permission)) {
                this.declinedPermissions.add(permission);
            }
        }
        // When every permission is already granted, the callback runs synchronously with all
        // results true.
        if(this.declinedPermissions.size() == 0) {
            callResult();
            return;
        }
        baseActivity.requestPermissions(this);
    }
    
    /**
     * message is a string resource id, and null means no message.
     */
    public static void request(final BaseActivity baseActivity, final Integer message, final boolean userInteraction, final PermissionsCallback callback, String... permissions) {
        new PermissionsRequest() {
            @Override
            public String getMessage(List<String> declinedPermissions) {
                if(message == null) {
                    return null;
                }
                return baseActivity.getString(message);
            }
        }.request(baseActivity, userInteraction, callback, permissions);
    }

    public boolean isUserInteraction() {
        return userInteraction;
    }

    public List<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    /**
     * Rechecks each permission when called, giving one current result per entry in permissions, in
     * the same order. request must have run first to set the activity and the callback.
     */
    public void callResult() {
        Boolean[] results = new Boolean[permissions.length];
        for(int i = 0; i < permissions.length; i++) {
            results[i] = baseActivity.checkPermission(permissions[i]);
        }
        permissionsCallback.onResult(results);
    }

    /**
     * True if the platform suggests a rationale for at least one requested permission.
     */
    public boolean shouldShowRequestPermissionRationale() {
        boolean shouldShow = false;
        for(String permission : permissions) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(baseActivity, permission)) {
                shouldShow = true;
                break;
            }
        }
        return shouldShow;
    }

    /**
     * True if AppSettings records that any of the requested permissions was asked before.
     */
    public boolean isPermissionAsked() {
        boolean isAsked = false;
        for(String permission : permissions) {
            if(AppSettings.isPermissionAsked(permission)) {
                isAsked = true;
                break;
            }
        }
        return isAsked;
    }

}
