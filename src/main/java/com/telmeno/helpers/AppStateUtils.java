/*
 * Static checks on the app's runtime state: whether its own process is alive in a non-service
 * role, whether a named service class resolves through the package manager, and a poll that waits
 * for the NAO service manager to hand out a service. The methods share no state and can be called
 * in any order. The poll blocks the calling thread for up to about five seconds.
 */
package com.telmeno.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.List;

public class AppStateUtils {

    /**
     * Returns true if any running process has a name equal, ignoring case, to this app's package
     * name and an importance other than IMPORTANCE_SERVICE. A process present only as a service
     * counts as not running.
     */
    public static final boolean isAppRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        boolean running = false;
        String packageName = context.getApplicationContext().getPackageName();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (packageName != null && processInfo.processName.equalsIgnoreCase(packageName)) {
                if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                    Log.restricted(packageName, " is Alive");
                    running = true;
                }
            }
        }
        return running;
    }


    public static boolean isServiceRegistered(Context context, String serviceName) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent;
        try {
            // serviceName must be a fully qualified class name. The explicit intent names that
            // class, so the query can only match that component.
            intent = new Intent(context, Class.forName(serviceName));
            List<ResolveInfo> resolveInfo =
                    packageManager.queryIntentServices(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo.size() > 0) {
                return true;
            }

        } catch (ClassNotFoundException e) {
            // An unknown class name is printed and then falls through to the false result.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Wait for NAO service to be available, up to 5 sec
     *
     * @return true if NAO service is available
     */
    public static boolean waitForNaoService() {
        long startTime = System.currentTimeMillis();
        long timeOutMaxInMs = 5000;
        // Polls every 200 ms and checks the timeout only after each sleep, so a missing service
        // returns false after a little over 5000 ms. An interrupted sleep is printed and polling
        // continues.
        while (NaoServiceManager.getService() == null) {
            Log.alwaysWarn("NaoUtils", "Waiting for NAO service ...");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if ((System.currentTimeMillis() -  startTime) > timeOutMaxInMs) {
                Log.alwaysError("NaoUtils", "timeout waiting for NAO Service");
                return false;
            }
        }
        return true;
    }
}
