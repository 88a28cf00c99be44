package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telmeno.naosdk.managers.BeaconServiceProvider;

/**
 * A controlling handle to a NAO beacon proximity service provider.
 */
public final class NAOBeaconProximityHandle extends NAOServiceHandle<
        BeaconServiceProvider
        > {

    public NAOBeaconProximityHandle(
            Context context,
            Class<?> serviceCls,
            @NonNull String apiKey,
            @NonNull NAOBeaconProximityListener listener,
            @NonNull NAOSensorsListener sensorListener
    ) {
        // The provider keeps both listeners; nothing starts before start() is called.
        this.provider = new BeaconServiceProvider(
                context,serviceCls, apiKey, listener, sensorListener);
    }

}
