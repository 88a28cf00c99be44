/*
 * Static helpers around the NAO service. One checks by reflection whether a class name loads and
 * resolves to a service the package manager can start. The other polls NaoServiceManager until it
 * hands back a service or five seconds have passed.
 */
package com.telmeno.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.telmeno.naosdk.managers.NaoServiceManager;

import java.util.List;

public class NaoServiceUtils {

    public static boolean isServiceRegistered(Context ctx, String className){
        PackageManager pm = ctx.getPackageManager();
        Class<?> clazz;
        try {
            // An unknown class name is printed and reported as not registered, without asking the
            // package manager.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        Intent intent = new Intent(ctx, clazz);
        // Only services matching an explicit intent for the loaded class count; an empty list
        // means the class exists but no service entry resolves for it.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.size() > 0) {
            return true;
        }

        return false;
    }

    public static boolean waitForNaoService() {
        long startTime = System.currentTimeMillis();
        long timeout = 5000;

        while (NaoServiceManager.getService() == null) {
            Log.alwaysWarn("NaoUtils", "Waiting for NAO service ...");
            try {
                // An interrupt is printed and swallowed, so the loop keeps waiting rather than
                // ending early.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The elapsed time is checked after each 200 ms sleep, so the loop gives up on the
            // first check past 5000 ms, after about 25 rounds.
            if (System.currentTimeMillis() - startTime > timeout) {
                Log.alwaysError("NaoUtils", "timeout waiting for NAO Service");
                return false;
            }
        }

        return true;
    }

}
