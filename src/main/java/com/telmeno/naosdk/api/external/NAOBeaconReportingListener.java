package com.telmeno.naosdk.api.external;

/**
 * Listener interface for application components intending to listen for beacon reporting events.
 */
public interface NAOBeaconReportingListener extends NAOErrorListener
{
}
