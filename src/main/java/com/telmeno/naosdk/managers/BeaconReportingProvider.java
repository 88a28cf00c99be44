/*
 * Plugs a beacon-reporting client into the shared service manager for an external
 * NAOBeaconReportingListener. startServices registers the client built by createServiceClient with
 * the API key and the sensor request listener, and stopServices unregisters that same
 * serviceClient object. Power mode requests are only logged, and pushed external locations are
 * dropped. The inner client's only callback, onError, logs the error and relays it to the external
 * listener on the main thread.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOBeaconReportingClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOBeaconReportingListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;

public class BeaconReportingProvider extends INAOServiceProvider<NAOBeaconReportingListener, INAOBeaconReportingClient> {

    public BeaconReportingProvider(Context context, Class<?> serviceClass, @NonNull String apiKey, @NonNull NAOBeaconReportingListener listener, @NonNull NAOSensorsListener sensorsListener) {
        super(context, serviceClass, apiKey, listener, sensorsListener);
    }

    @Override
    protected INAOBeaconReportingClient createServiceClient() {
        return new BeaconReportingClient();
    }

    @Override
    protected boolean startServices() {
        // The manager's boolean answer is returned unchanged as the start result.
        return getServiceManager().registerBeaconReportingClient(serviceClient, myApiKey, myISensorRequestListener);
    }

    @Override
    public void stopServices() {
        getServiceManager().unregisterBeaconReportingClient(serviceClient);
    }

    @Override
    public void applyPowerMode(@NonNull TPOWERMODE powerMode) {
        // No call reaches the service manager here, so the requested mode never changes beacon
        // reporting.
        Log.restricted(BeaconReportingProvider.class.getName(), "set Power Mode has no effect for Beacon Reporting client");
    }

    @Override
    protected void pushExternalLocation(Location location) {
        // Not applicable for beacon reporting
    }

    private class BeaconReportingClient extends INAOBeaconReportingClient {

        private BeaconReportingClient() {
        }

        @Override
        public void onError(final NAOERRORCODE errorCode, final String errorMessage) {
            Log.writeToLog(BeaconReportingClient.class.getName(), "onError code=" + errorCode + " msg=" + errorMessage);
            // Logging happens at once on the calling thread, while the listener call waits for the
            // main thread; the final parameters are captured by the Runnable.
            postToMainThread(new Runnable() {
                public void run() {
                    myExternalListener.onError(errorCode, errorMessage);
                }
            });
        }

    }
}
