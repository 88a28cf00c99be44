/*
 * Wraps a ProximityServiceProvider in a handle. The constructor builds that provider from its
 * arguments and keeps it in the provider field inherited from NAOServiceHandle.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telmeno.naosdk.managers.ProximityServiceProvider;

/**
 * A controlling handle to a NAO beacon proximity service provider.
 */
public final class NAOBeaconProximityHandle extends NAOServiceHandle<
        ProximityServiceProvider
        > {

    public NAOBeaconProximityHandle(
            Context context,
            Class<?> serviceCls,
            @NonNull String apiKey,
            @NonNull NAOBeaconProximityListener listener,
            @NonNull NAOSensorsListener sensorListener
    ) {
        // The key, the beacon proximity listener and the sensor listener are handed over
        // unchanged, in the same order as the constructor's parameters.
        this.provider = new ProximityServiceProvider(
                context,serviceCls, apiKey, listener, sensorListener);
    }

}
