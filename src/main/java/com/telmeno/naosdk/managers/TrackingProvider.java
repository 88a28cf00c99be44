/*
 * Connects a tracking client to the shared service manager for an external NAOTrackingListener.
 * The client from createServiceClient is registered with the API key and the sensor request
 * listener on start, unregistered on stop and given power mode changes. Pushed external locations
 * are ignored. Its single callback, onError, logs the error and relays it to the listener on the
 * main thread.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.INAOTrackingClient;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOTrackingListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;

public class TrackingProvider extends INAOServiceProvider<NAOTrackingListener, INAOTrackingClient> {

	public TrackingProvider(Context context, Class<?> serviceClass, @NonNull String apiKey, @NonNull NAOTrackingListener listener, @NonNull NAOSensorsListener sensorsListener) {
		super(context, serviceClass, apiKey, listener, sensorsListener);
	}

	@Override
	protected INAOTrackingClient createServiceClient() {
		return new TrackingClient();
	}

	@Override
	protected boolean startServices() {
		// Returns the manager's result directly, so a failed registration shows up as false to the
		// caller.
		return getServiceManager().registerTrackingClient(serviceClient, myApiKey, myISensorRequestListener);
	}

	@Override
	protected void stopServices() {
		getServiceManager().unregisterTrackingClient(serviceClient);
	}

	@Override
	protected void applyPowerMode(@NonNull TPOWERMODE powerMode) {
		// Unlike beacon reporting, the mode is passed on to the manager for this client.
		getServiceManager().setTrackingClientPowerMode(powerMode, serviceClient);
	}

	@Override
	protected void pushExternalLocation(Location location) {
		// Not applicable for tracking
	}

	private class TrackingClient extends INAOTrackingClient {

		private TrackingClient() {
		}

		@Override
		public void onError(final NAOERRORCODE errorCode, final String errorMessage) {
			Log.writeToLog(TrackingClient.class.getName(), "onError code=" + errorCode + " msg=" + errorMessage);
			// The log line is written at once on the calling thread; only the listener call waits
			// for the main thread.
			postToMainThread(new Runnable() {
				public void run() {
					myExternalListener.onError(errorCode, errorMessage);
				}
			});
		}

	}
}
