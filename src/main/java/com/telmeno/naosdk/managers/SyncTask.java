/*
 * Waits on the logger executor for the service context, then asks the service manager to
 * synchronize data for the stored API key. The result comes back through a SyncListenerAdapter
 * that holds this task.
 */
package com.telmeno.naosdk.managers;

import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSyncListener;

/**
 * Runs on the logger executor with the API key passed to synchronizeData.
 */
class SyncTask implements Runnable {

    final LoggerProvider provider;
    final String apiKey;
    final NAOSyncListener listener;

    SyncTask(LoggerProvider provider, String apiKey, NAOSyncListener listener) {
        this.provider = provider;
        this.apiKey = apiKey;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (NaoServiceUtils.waitForNaoService()) {
            NaoServiceManager.getService().getNaoContext().serviceManager.synchronizeData(apiKey, new SyncListenerAdapter(this));
        } else {
            // On failure the sync listener gets INTERNAL_ERROR while the provider's listener gets
            // GENERIC_ERROR. One failure therefore yields two callbacks with different codes.
            listener.onSynchronizationFailure(NAOERRORCODE.INTERNAL_ERROR, "Can't instantiate NaoContext");
            provider.onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
        }
    }

}
