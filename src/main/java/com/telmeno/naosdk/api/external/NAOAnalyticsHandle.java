/*
 * Wraps an AnalyticsServiceProvider in a handle. The constructor builds the provider from its
 * arguments and stores it in the provider field inherited from NAOServiceHandle.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telmeno.naosdk.managers.AnalyticsServiceProvider;

/**
 * A controlling handle to a NAO analytics service provider.
 */
public final class NAOAnalyticsHandle extends NAOServiceHandle<
        AnalyticsServiceProvider> {

    /**
     * Every argument goes to the provider unchanged. The key and both listeners are marked
     * non-null, while the context and the service class are not.
     */
    public NAOAnalyticsHandle(
            Context context,
            Class<?> serviceCls,
            @NonNull String apiKey,
            @NonNull NAOAnalyticsListener listener,
            @NonNull NAOSensorsListener sensorListener
    ) {
        this.provider = new AnalyticsServiceProvider(
                context,serviceCls, apiKey, listener, sensorListener);
    }

}
