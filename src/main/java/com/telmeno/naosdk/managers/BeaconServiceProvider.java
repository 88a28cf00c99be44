/*
 * Beacon-proximity form of INAOServiceProvider: it registers an internal BeaconRegionClient with
 * the base class's service manager and relays that client's proximity, range and error callbacks
 * to the app's NAOBeaconProximityListener on the main thread. Start, stop and power mode are all
 * delegated to the service manager with the same internalClient, so unregistering acts on the
 * object that was registered.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOBeaconRegionClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOBeaconProximityListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.TBEACONSTATE;
import com.telmeno.naosdk.api.external.TPOWERMODE;

public class BeaconServiceProvider
        extends INAOServiceProvider<NAOBeaconProximityListener, INAOBeaconRegionClient> {

    public BeaconServiceProvider(Context context,
                                 Class<?> nsmClass,
                                 @NonNull String apiKey,
                                 @NonNull NAOBeaconProximityListener listener,
                                 @NonNull NAOSensorsListener sensorsListener) {
        super(context, nsmClass, apiKey, listener, sensorsListener);
    }

    ////////////////////////////////////////////////////////////////////////
    // Start / stop Services
    ////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean startServices() {
        // Returns the manager's registration result; sensor requests raised by the beacon service
        // go to myISensorRequestListener.
        return getServiceManager().registerBeaconRegionClient(myApiKey, internalClient, myISensorRequestListener);
    }

    @Override
    public void stopServices() {
        getServiceManager().unregisterBeaconRegionClient(internalClient);
    }

    ////////////////////////////////////////////////////////////////////////
    // internal client
    ////////////////////////////////////////////////////////////////////////

    @Override
    protected INAOBeaconRegionClient createInternalClient() {
        // Called by the base class to build internalClient, which startServices and stopServices
        // then pass to the manager.
        return new BeaconRegionClient();
    }

    @Override
    protected void applyPowerMode(@NonNull TPOWERMODE powerMode) {
        getServiceManager().setBeaconProximityClientPowerMode(myPowerMode, internalClient);
    }

    private class BeaconRegionClient extends INAOBeaconRegionClient {

        @Override
        public void onProximityChange(final TBEACONSTATE tbeaconstate, final String uuid) {
            // Each callback is posted rather than called directly, so the external listener runs
            // on the main thread whatever thread the client is called on.
            postToMainThread(new Runnable() {
                public void run() {
                    myExternalListener.onProximityChange(tbeaconstate, uuid);
                }
            });
        }

        @Override
        public void onBeaconRange(final int range, final String uuid) {
            postToMainThread(new Runnable() {
                public void run() {
                    myExternalListener.onBeaconRange(range, uuid);
                }
            });
        }

        @Override
        public void onError(final NAOERRORCODE code, final String msg) {
            // report the incident
            Log.writeToLog(getClass().getName(), "onError code=" + code + " msg=" + msg);
            // if we can tell back the caller
            postToMainThread(new Runnable() {
                public void run() {
                    myExternalListener.onError(code, msg);
                }
            });
        }

    }
}
