package com.telmeno.helpers;

import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoServiceManager;

/**
 * The SDK's log. restricted is for debug traces, alwaysWarn and alwaysError always print;
 * writeToLog also hands the message to the engine's log once the service is up.
 */
public class Log {

    public static void restricted(String tag, String message) {
        // A null message prints as "null".
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void alwaysWarn(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void alwaysError(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    /**
     * Written as "tag : message" to the engine's log, like NaoContext.writeToLog.
     */
    public static void writeToLog(String tag, String message) {
        NaoServiceManager service = NaoServiceManager.getService();
        NaoContext naoContext = service == null ? null : service.getNaoContext();
        // Before the service and its serviceManager exist, the message still shows, as a warning.
        if (naoContext != null && naoContext.serviceManager != null) {
            naoContext.writeToLog(tag, message);
        } else {
            alwaysWarn(tag, message);
        }
    }
}
