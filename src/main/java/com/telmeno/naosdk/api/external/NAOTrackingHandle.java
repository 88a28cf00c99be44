package com.telmeno.naosdk.api.external;

import android.content.Context;

import androidx.annotation.NonNull;

import com.telmeno.naosdk.managers.TrackingProvider;

/**
 * Handle for the NAO tracking service. This class is public and available to API users.
 */
public final class NAOTrackingHandle extends NAOServiceHandle<TrackingProvider>
{
	//#region Constructors
    public NAOTrackingHandle(final Context context, final Class<?> naoServiceProviderClass,
                             @NonNull String naoApiKey, @NonNull NAOTrackingListener trackingListener,
                             @NonNull NAOSensorsListener sensorsListener) {
    	// The tracking handle owns one provider, and all lifecycle calls inherited from the base
    	// handle reach it.
    	provider = new TrackingProvider(context, naoServiceProviderClass,
                naoApiKey, trackingListener, sensorsListener);

    }
	//#endregion

}
