/*
 * Connects a geofencing client to the shared service manager and relays its events to an external
 * NAOGeofencingListener on the main thread. The client from createServiceClient is registered with
 * the API key and the sensor request listener on start and unregistered on stop. Power mode
 * changes are applied to that same client. Replay uses a GeofenceReplay built on the external
 * listener. Alerts and errors reach any geofencing listener, but enter and exit events reach it
 * only when it also implements NAOGeofenceListener. getGeofenceData reads site data straight from
 * the running service context.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOGeofencingClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofenceData;
import com.telmeno.naosdk.api.external.NAOGeofenceListener;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TALERTRULE;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.replay.GeofenceReplay;
import com.telmeno.replay.ReplayBase;

/**
 * Geofencing service provider
 */
public class GeofencingProvider extends INAOServiceProvider<NAOGeofencingListener, INAOGeofencingClient> {

	public GeofencingProvider(Context context, Class<?> serviceClass, @NonNull String apiKey, @NonNull NAOGeofencingListener listener, @NonNull
			NAOSensorsListener sensorsListener) {
		super(context, serviceClass, apiKey, listener, sensorsListener);
	}

	@Override
	protected INAOGeofencingClient createServiceClient() {
		return new GeofencingClient();
	}

	@Override
	protected boolean startServices() {
		return getServiceManager().registerGeofencingClient(serviceClient, myApiKey, myISensorRequestListener);
	}

	@Override
	protected void stopServices() {
		getServiceManager().unregisterGeofencingClient(serviceClient);
	}

	@Override
	protected ReplayBase createEmulatorHelper() {
		// The replay helper receives the external listener and the context, not serviceClient.
		return new GeofenceReplay(myExternalListener, myContext);
	}

	@Override
	protected void applyPowerMode(@NonNull TPOWERMODE powerMode) {
		getServiceManager().setGeofencingClientPowerMode(powerMode, serviceClient);
	}

	@Override
	protected void pushExternalLocation(Location location) {
		// Not applicable for geofencing
	}

	private class GeofencingClient extends INAOGeofencingClient {

		private GeofencingClient() {
		}

		@Override
		public void onFireNaoAlert(final NaoAlert alert, final TALERTRULE rule) {
			Log.writeToLog(GeofencingClient.class.getName(), "fireAlert : " + alert.getName());
			postToMainThread(new Runnable() {
				public void run() {
					myExternalListener.onFireNaoAlert(alert);
				}
			});
		}

		@Override
		public void onGeofenceStatusChange(TALERTRULE enterOrExitRule, final int id, final String naoPosId) {
			// A listener that implements only NAOGeofencingListener gets no enter or exit
			// callback, and the event is dropped without logging.
			if (myExternalListener instanceof NAOGeofenceListener) {
				switch (enterOrExitRule) {
					case ENTERGEOFENCERULE : {
						postToMainThread(new Runnable() {
							public void run() {
								((NAOGeofenceListener)myExternalListener).onEnterGeofence(id, naoPosId);
							}
						});
						break;
					}
					case EXITGEOFENCERULE : {
						postToMainThread(new Runnable() {
							public void run() {
								((NAOGeofenceListener)myExternalListener).onExitGeofence(id, naoPosId);
							}
						});
						break;
					}
					// Any other rule value is ignored.
					default : break;
				}
			}
		}

		@Override
		public void onError(final NAOERRORCODE errorCode, final String errorMessage) {
			Log.writeToLog(GeofencingClient.class.getName(), "onError code=" + errorCode + " msg=" + errorMessage);
			postToMainThread(new Runnable() {
				public void run() {
					myExternalListener.onError(errorCode, errorMessage);
				}
			});
		}

	}
	/**
	 * Returns null when no service context exists or when the lookup throws a RuntimeException.
	 * That exception is logged rather than passed on, so callers must handle null.
	 */
	public NAOGeofenceData getGeofenceData(int siteId) {
		NAOGeofenceData geofence = null;
		if (NaoServiceManager.getService().getNaoContext() != null) {
			try {
				geofence = NaoServiceManager.getService().getNaoContext().serviceManager.getGeofenceData(siteId);
			} catch (RuntimeException e) {
				Log.alwaysError(GeofencingProvider.class.getSimpleName(), e.getMessage());
			}
		}
		return geofence;
	}
}
