/*
 * Relays the service manager's synchronization outcome to the NAOSyncListener held by the SyncTask
 * that created it. Success is logged through the helper log and failure through android.util.Log.
 */
package com.telmeno.naosdk.managers;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOSyncListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;

class SyncListenerAdapter extends INAOSyncListener {

    private final SyncTask task;

    SyncListenerAdapter(SyncTask task) {
        this.task = task;
    }

    @Override
    public void onSyncSuccess() {
        Log.restricted("NaoLoggerProvider", "synchronizeData >> onSyncSuccess");
        // The listener is called directly, with no thread switch.
        task.listener.onSynchronizationSuccess();
    }

    @Override
    public void onSyncFailure(NAOERRORCODE errorCode, String errorMessage) {
        android.util.Log.e("NaoLoggerProvider", "synchronizeData >> onSyncFailure");
        task.listener.onSynchronizationFailure(errorCode, errorMessage);
    }
}
