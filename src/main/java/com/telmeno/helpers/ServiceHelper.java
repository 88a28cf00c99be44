package com.telmeno.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

public class ServiceHelper {

    /**
     * Starts the service with startForegroundService from API 26 on, with startService below.
     * @param ensureFgsPermission if true, on API 26+ the service is only started when
     *                            PermissionUtils.needsForegroundServicePermission returns false
     */
    public static void startServiceWithSdkVersion(@NonNull Context context, Intent intent, boolean ensureFgsPermission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ensureFgsPermission) {
                // When the permission check fails the call does nothing and gives the caller no
                // signal.
                if (!PermissionUtils.needsForegroundServicePermission(context)) {
                    // A service started this way must call startForeground soon after, or the
                    // system stops the app.
                    context.startForegroundService(intent);
                }
            } else {
                context.startForegroundService(intent);
            }
        } else {
            context.startService(intent);
        }
    }

    /**
     * Same as passing ensureFgsPermission = false, so on API 26+ the service is always started in
     * the foreground.
     */
    public static void startServiceWithSdkVersion(@NonNull Context context, Intent intent) {
        startServiceWithSdkVersion(context, intent, false);
    }

}
