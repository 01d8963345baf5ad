/*
 * Wraps CommonBaseActivity.needPermissions with fixed permission sets for storage, contacts and
 * coarse location, giving callers one success or failure callback per request.
 */
package com.valretro.common.activity;

import android.Manifest;
import android.os.Build;

public class PermissionUtil {
    public static void requestExternalStorage(CommonBaseActivity activity, PermissionListener listener) {
        activity.needPermissions(listener,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    public static void requestContact(CommonBaseActivity activity, PermissionListener listener) {
        activity.needPermissions(listener, Manifest.permission.READ_CONTACTS);
    }

    public static void requestLocation(CommonBaseActivity activity, PermissionListener listener) {
        activity.needPermissions(listener, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void requestMediaStoreInsert(CommonBaseActivity activity, PermissionListener listener) {
        // From Android 10, inserting through MediaStore needs no storage permission, so success is
        // reported at once; older versions request read and write storage.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listener.onPermissionSuccess();
        } else {
            requestExternalStorage(activity, listener);
        }
    }
}
