package com.telmeno.naosdk.api.external;

/**
 * Listener interface for application components (like Activities)
 * intending to listen for tracking data.
 */
public interface NAOTrackingListener extends NAOErrorListener
{
}
