/*
 * Wraps a BeaconReportingProvider in a handle. Construction creates the provider once from the
 * given arguments and stores it in the provider field inherited from NAOServiceHandle.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telmeno.naosdk.managers.BeaconReportingProvider;

/**
 * A controlling handle to a NAO beacon reporting service provider.
 */
public final class NAOBeaconReportingHandle extends NAOServiceHandle<
        BeaconReportingProvider
        > {

    public NAOBeaconReportingHandle(
            Context context,
            Class<?> serviceCls,
            @NonNull String apiKey,
            @NonNull NAOBeaconReportingListener listener,
            @NonNull NAOSensorsListener sensorListener
    ) {
        // The context and service class are passed first, then the key and both listeners, all
        // unchanged.
        this.provider = new BeaconReportingProvider(
                context,serviceCls, apiKey, listener, sensorListener);
    }

}
