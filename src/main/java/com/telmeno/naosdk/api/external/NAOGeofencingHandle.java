/*
 * Wraps a GeofencingProvider in a handle. The constructor builds that provider and stores it in
 * the provider field inherited from NAOServiceHandle.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telmeno.naosdk.managers.GeofencingProvider;

/**
 * A controlling handle to a NAO geofencing service provider.
 */
public final class NAOGeofencingHandle extends NAOServiceHandle<
        GeofencingProvider
        > {

    /**
     * Each argument is forwarded unchanged to the provider. The apiKey and both listeners are
     * marked non-null, while the context and the service class are not.
     */
    public NAOGeofencingHandle(
            Context context,
            Class<?> serviceCls,
            @NonNull String apiKey,
            @NonNull NAOGeofencingListener listener,
            @NonNull NAOSensorsListener sensorListener
    ) {
        this.provider = new GeofencingProvider(
                context,serviceCls, apiKey, listener, sensorListener);
    }

}
