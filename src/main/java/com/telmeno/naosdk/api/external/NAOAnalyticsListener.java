package com.telmeno.naosdk.api.external;

/**
 * Listener interface for application components intending to listen for analytics events.
 */
public interface NAOAnalyticsListener extends NAOErrorListener
{
}
