package com.telmeno.naosdk.api.external;

import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.INAOServiceProvider;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The common abstract ancestor class to any of the NAO handle classes.
 */
public abstract class NAOServiceHandle <Provider extends INAOServiceProvider>
{
    //#region Fields
    /**
     * The service provider created by this handle.
     */
    protected Provider provider;

    /**
     * One thread per handle, so queued calls run strictly in submission order and never overlap.
     */
    protected ExecutorService executor = Executors.newSingleThreadExecutor();

    //#endregion

    //#region Methods

	/**
	 * Synchronizes local data (cached files, etc...) with the remote center of operations.
	 *
	 * @param syncListener the event listener to receive sychronization events.
	 */
	public void synchronizeData(final NAOSyncListener syncListener) {

		// The wait for the service happens here, so the caller's thread never blocks.
		executor.execute(new Runnable() { @Override public void run() {
			if (NaoServiceUtils.waitForNaoService()) {
				// The key is stored before syncing so that the static log upload can later find
				// it; without it that upload fails with "not initialized".
				PrefHelper.put(provider.getApplicationContext(), "[logger]logs_app_key", provider.getApiKey());
				provider.synchronizeData(syncListener);
			} else {
				provider.notifyError(NAOERRORCODE.GENERIC_ERROR,
						"Can't instantiate NaoContext");
			}
		} });
	}
	
    /**
     * Synchronizes local data (cached files, etc...) with the remote center of operations.
     *
     * @param syncListener the event listener to receive sychronization events.
     */
    public void synchronizeData(final NAOSyncListener syncListener, final Boolean overload) {

        // Same as the plain sync, but it also passes the overload flag.
        executor.execute(new Runnable() { @Override public void run() {
        	if (NaoServiceUtils.waitForNaoService()) {

                PrefHelper.put(provider.getApplicationContext(), "[logger]logs_app_key", provider.getApiKey());
                provider.synchronizeData(syncListener, overload);
            } else {
                provider.notifyError(NAOERRORCODE.GENERIC_ERROR,
                		"Can't instantiate NaoContext");
            }
        } });
    }

    /**
     * Synchronizes local data (cached files, etc...) with the remote center of operations.
     * Allows to synchronize the data from only some specific building ids.
     *
     * @param syncListener the event listener to receive sychronization events.
     */
    public void synchronizeData(final NAOSyncListener syncListener, final ArrayList<String> buildingIDsList) {

        // Restricts the sync to the listed buildings; the list is read when the task runs, not
        // when it is queued.
        executor.execute(new Runnable() { @Override public void run() {
        	if (NaoServiceUtils.waitForNaoService()) {

                PrefHelper.put(provider.getApplicationContext(), "[logger]logs_app_key", provider.getApiKey());
                provider.synchronizeData(syncListener, buildingIDsList);
            } else {
                provider.notifyError(NAOERRORCODE.GENERIC_ERROR,
                		"Can't instantiate NaoContext");
            }
        } });
    }


	/**
	 * Starts the NAO service.
	 */
	public boolean start() {

		// Logged unconditionally, whatever the log level.
		Log.alwaysWarn(getClass().getName(), getClass().getName()+" starting");
		executor.execute(new Runnable() { @Override public void run() {

			if (NaoServiceUtils.waitForNaoService()) {
				// Storing the key first keeps log uploads working for sessions that only called
				// start.
				PrefHelper.put(provider.getApplicationContext(), "[logger]logs_app_key", provider.getApiKey());
				provider.start();
			} else {
				provider.notifyError(NAOERRORCODE.GENERIC_ERROR,
						"Can't instantiate NaoContext");
			}
		} });

		// Always true, because it only confirms the task was queued. Start failures arrive through
		// notifyError.
		return true;
	}

    /**
     * Stops the NAO service.
     */
    public void stop() {

        Log.alwaysWarn(getClass().getName(), getClass().getName()+" stopping.");
        // This is queued after any pending start, so a stop right after start still runs second.
        executor.execute(new Runnable() { @Override public void run() {
            if (NaoServiceUtils.waitForNaoService()) {
                provider.stop();
            } else {
                provider.notifyError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
            }
        } });
    }

    /**
     * Get current API Key
     * @return the API key.
     */
    public String getApiKey( ) {
        return this.provider.getApiKey( );
    }
    
	/**
	 * Changes the NAO positioning engine power mode.
	 *
	 * @param powerMode the positioning power mode.
	 */
	public void setPowerMode(final TPOWERMODE powerMode) {

		// Applied asynchronously, so a getPowerMode right after this call may still return the old
		// mode.
		executor.execute( new Runnable() { @Override public void run() {
			if (NaoServiceUtils.waitForNaoService()) {
				provider.setPowerMode(powerMode);
			} else {
				provider.notifyError(NAOERRORCODE.GENERIC_ERROR,
						"Can't instantiate NaoContext");
			}
		} });
	}

	/**
	 * Returns the current positioning power mode.
	 *
	 * @return the {@link TPOWERMODE} power mode.
	 */
	public TPOWERMODE getPowerMode() {
		// Reads the provider directly and synchronously, bypassing the executor queue.
		return provider.getPowerMode();
	}
    //#endregion
}
