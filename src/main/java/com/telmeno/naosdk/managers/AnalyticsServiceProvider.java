/*
 * Connects an analytics client to the native service manager through the generic service-provider
 * base class. startServices registers the client built by createServiceClient together with the
 * API key and sensor request listener. stopServices unregisters it, and power-mode changes are
 * forwarded for that same client. Errors reported to the client are logged and then relayed to the
 * external listener through postToMainThread.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOAnalyticsClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOAnalyticsListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;

public class AnalyticsServiceProvider extends INAOServiceProvider<NAOAnalyticsListener, INAOAnalyticsClient> {

    public AnalyticsServiceProvider(Context context, Class<?> serviceClass, @NonNull String apiKey,
                                    @NonNull NAOAnalyticsListener externalListener,
                                    @NonNull NAOSensorsListener sensorsListener) {
        super(context, serviceClass, apiKey, externalListener, sensorsListener);

    }

    @Override
    protected boolean startServices() {

        // The boolean from registerAnalyticsClient is returned as is, so a refused registration
        // reaches the caller as false.
        return getServiceManager().registerAnalyticsClient(serviceClient, myApiKey, myISensorRequestListener);
    }

    @Override
    public void stopServices(){
        // Unregisters the same serviceClient instance that startServices registered.
        getServiceManager().unregisterAnalyticsClient(serviceClient);
    }

    @Override
    protected INAOAnalyticsClient createServiceClient() {
        return new AnalyticsClientImpl();
    }

    @Override
    public void applyPowerMode(@NonNull TPOWERMODE powerMode) {
        // The value passed to the native manager is the mode being applied.
        getServiceManager().setAnalyticsClientPowerMode(powerMode, serviceClient);
    }

    /**
     * An inner, non-static class, so its callback can reach the provider's myExternalListener and
     * postToMainThread.
     */
    private class AnalyticsClientImpl extends INAOAnalyticsClient {

        @Override
        public void onError(NAOERRORCODE a_code, String a_errorMessage) {
            Log.writeToLog(AnalyticsClientImpl.class.getName(), "onError code=" + a_code + " msg=" + a_errorMessage);
            // The error is logged at once on the reporting thread, while the listener call is
            // handed to postToMainThread.
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    myExternalListener.onError(a_code, a_errorMessage);
                }
            });
        }
    }

    @Override
    protected void pushExternalLocation(Location location) {

    }
}
