package com.telmeno.naosdk.api.external;

/**
 * Connector Listener interface for application components (like Activities)
 * intending to listen for data synchronization events.
 */
public interface NAOSyncListener
{
    /**
     * Invoked when data synchronization has completed successfully.
     */
    void onSynchronizationSuccess();

    /**
     * Invoked when data synchronization has met an error.
     *
     * @param errorCode the kind of error.
     * @param message the detailed error string.
     */
    void onSynchronizationFailure(NAOERRORCODE errorCode, String message);
}
