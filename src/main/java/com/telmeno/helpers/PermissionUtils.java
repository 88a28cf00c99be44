/*
 * Permission checks made against the application context, with the call chosen by API level.
 */
package com.telmeno.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

public class PermissionUtils {

    public static boolean needsForegroundServicePermission(@NonNull Context context) {
        // True only on API 28 when FOREGROUND_SERVICE is not granted; every other level returns
        // false without checking.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P
                && !hasPermission(context, "android.permission.FOREGROUND_SERVICE");
    }

    public static boolean hasPermission(final Context context, final String permission) {
        // From API 23 on, checkSelfPermission is used; below it, checkCallingOrSelfPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return context.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
