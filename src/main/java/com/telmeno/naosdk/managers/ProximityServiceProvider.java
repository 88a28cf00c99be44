/*
 * Connects a beacon proximity client to the native service manager through the generic
 * service-provider base class. The client built by createServiceClient is registered with the API
 * key and sensor request listener in startServices and unregistered in stopServices. It also
 * receives power-mode changes. Proximity changes, range updates and errors arriving at the client
 * are relayed to the external listener through postToMainThread, with errors logged first.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOProximityClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOBeaconProximityListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.TBEACONSTATE;
import com.telmeno.naosdk.api.external.TPOWERMODE;

public class ProximityServiceProvider extends INAOServiceProvider<NAOBeaconProximityListener, INAOProximityClient> {
    public ProximityServiceProvider(Context context, Class<?> serviceClass,
                                    @NonNull String apiKey,
                                    @NonNull NAOBeaconProximityListener externalListener,
                                    @NonNull NAOSensorsListener sensorsListener
    ) {
        super(context, serviceClass, apiKey, externalListener, sensorsListener);
    }

    @Override
    protected boolean startServices() {
        // The registration result is returned unchanged, so it is false when the manager refuses
        // the client.
        return getServiceManager().registerProximityClient(serviceClient, myApiKey, myISensorRequestListener);
    }

    @Override
    public void stopServices(){
        // Unregisters the same serviceClient instance that startServices registered.
        getServiceManager().unregisterProximityClient(serviceClient);
    }

    @Override
    protected INAOProximityClient createServiceClient() {
        return new ProximityClientImpl();
    }

    @Override
    protected void applyPowerMode(@NonNull TPOWERMODE powerMode) {
        // The native manager receives the mode being applied.
        getServiceManager().setBeaconProximityClientPowerMode(powerMode, serviceClient);
    }

    @Override
    protected void pushExternalLocation(Location location) {

    }

    /**
     * An inner class, so its callbacks can use the provider's myExternalListener. The parameters
     * are effectively final, which lets the anonymous Runnables read them when they run later.
     */
    private class ProximityClientImpl extends INAOProximityClient {

        @Override
        public void onProximityChange(TBEACONSTATE state, String beaconUUID) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    myExternalListener.onProximityChange(state, beaconUUID);
                }
            });
        }

        @Override
        public void onBeaconRange(int proximity, String beaconUUID) {
            // proximity is passed through exactly as the int received, with no conversion.
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    myExternalListener.onBeaconRange(proximity, beaconUUID);
                }
            });
        }

        @Override
        public void onError(NAOERRORCODE a_code, String a_errorMessage) {
            // Logged immediately on the reporting thread, before the listener call is posted.
            Log.writeToLog(ProximityClientImpl.class.getName(), "onError code=" + a_code + " msg=" + a_errorMessage);
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    myExternalListener.onError(a_code, a_errorMessage);
                }
            });
        }
    }
}
