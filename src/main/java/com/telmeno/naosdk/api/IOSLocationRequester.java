package com.telmeno.naosdk.api;

/**
 * Requests one OS location for the engine; the answer goes to the listener.
 */
public abstract class IOSLocationRequester {
    /**
     * The result comes through the listener, not a return value.
     */
    public abstract void requestLocation(IOSLocationRequestListener listener);
}
