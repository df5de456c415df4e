/*
 * Wraps one runtime permission for a listener that must also be the Activity asking for it.
 * checkPermission does nothing when the permission is granted; otherwise it calls exactly one of
 * the three listener callbacks. requestPermission opens the system dialog with
 * PDFSuiteActivity.REQUEST_PERMISSION as the request code. A boolean preference keyed by the
 * permission name, defaulting to true, separates a first request from a never-ask-again denial;
 * this class only reads that preference.
 */
package com.talrodex.pdfsuitelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class PermissionManager {

    private final Context context;
    private final String permission;
    PermissionAskListener listener;

    /**
     * The listener is cast to Context, and later to Activity and AppCompatActivity, so any other
     * listener type throws ClassCastException.
     */
    public PermissionManager(PermissionAskListener listener, String permission) {
        this.listener = listener;
        this.permission = permission;
        this.context = (Context) listener;
    }

    public static boolean isPermissionAvailable(Context context, String permission) {

        int hasPermission = ActivityCompat.checkSelfPermission(context, permission);
        return hasPermission == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldAskPermission() {
        return !isPermissionAvailable(context, permission);
    }

    public void checkPermission() {

        if (shouldAskPermission()) {

            // A true rationale flag means the user denied the permission before without choosing
            // never ask again.
            if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context, permission)) {
                listener.onPermissionPreviouslyDenied();
            } else {
                // A false rationale flag occurs both before the first request and after never ask
                // again; a stored true leads to onNeedPermission, and false leads to the settings
                // callback.
                boolean blocked = SharedPrefsUtils.getBooleanPref(permission, true);
                if (blocked) {
                    listener.onNeedPermission();
                } else {
                    listener.onPermissionPreviouslyDeniedWithNeverAskAgain();
                }
            }
        }
    }

    /**
     * Requests the permission without checking its current state first.
     */
    public void requestPermission() {

        // The result arrives in the activity's onRequestPermissionsResult with this request code.
        ActivityCompat.requestPermissions(
                (Activity) context,
                new String[]{permission},
                PDFSuiteActivity.REQUEST_PERMISSION);
    }

    public interface PermissionAskListener {
        /**
         * Callback to ask permission
         */
        void onNeedPermission();

        /**
         * Callback to explain permissions
         */
        void onPermissionPreviouslyDenied();

        /**
         * Callback to show settings
         */
        void onPermissionPreviouslyDeniedWithNeverAskAgain();
    }
}
