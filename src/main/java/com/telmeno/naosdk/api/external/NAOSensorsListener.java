package com.telmeno.naosdk.api.external;

/**
 * Listener interface for the sensor states that a service requires.
 */
public interface NAOSensorsListener
{
    /**
     * No defaults: implementers must provide all four methods.
     */
    void requiresCompassCalibration();

    void requiresWifiOn();

    void requiresBLEOn();

    void requiresLocationOn();
}
