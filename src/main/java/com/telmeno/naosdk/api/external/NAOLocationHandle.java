package com.telmeno.naosdk.api.external;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.naosdk.managers.LocationProvider;

/**
 * Handle for the location service.
 */
public final class NAOLocationHandle extends NAOServiceHandle<LocationProvider>
{
    //#region Constructors
    /**
     * Constructor for this class.
     * @param context the Android context (mainly the current Android Activity) from which the SDK is instantiated.
     * @param naoServiceProviderClass the service class.
     * @param naoApiKey the NAO API-KEY.
     * @param trackingListener the listener to receive events from this location handle.
     * @param sensorsListener the listener to receive sensor events.
     */
    public NAOLocationHandle(final Context context, final Class<?> naoServiceProviderClass, @NonNull String naoApiKey, @NonNull NAOLocationListener trackingListener, @NonNull NAOSensorsListener sensorsListener) {
    	// The handle owns exactly one provider, created here. Every inherited start, stop and sync
    	// call reaches this instance.
    	provider = new LocationProvider(context, naoServiceProviderClass, naoApiKey, trackingListener, sensorsListener);
    }
    //#endregion

    //#region Methods
    /**
     * Returns the versions of the NAO databases currently stored in the phone memory.
     * @return the database versions.
     */
    public String getDatabaseVersions() {
        return provider.getDatabaseVersions();
    }
    
	/**
	 * This method allows the usage of an external location.
	 *
	 * @param location the inserted external location, with all the accuracy and coordinates fille up.
	 */
	public void setExternaLocation(Location location) {

		// A null location is dropped silently, and the provider never sees it.
		if (location != null) {

			// Any provider failure is logged and swallowed, so the caller gets no error back.
			try {
				provider.setExternalLocation(location);

			} catch (Exception e) {
				Log.alwaysWarn(NAOLocationHandle.class.getName(), "setExternaLocation, error: " + e.getMessage());
			}
		}
	}

	public boolean restart() {

		Log.alwaysWarn(NAOLocationHandle.class.getName(), NAOLocationHandle.class.getName() + " restarting");
		// Runs on the single-threaded handle executor, so a restart queues in order after an
		// earlier start, stop or sync.
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// This blocks the executor thread, not the caller. Failure is reported through
				// notifyError rather than thrown.
				if (NaoServiceUtils.waitForNaoService()) {
					provider.restartService();
				} else {
					provider.notifyError(NAOERRORCODE.GENERIC_ERROR,
							"Can't instantiate NaoContext");
				}
			}
		});

		// Always true, because it only confirms the task was queued and says nothing of whether
		// the restart succeeded.
		return true;
	}

	public Location getLastKnownLocation() {
		return provider.getLastKnownLocation();
	}
	//#endregion
}
