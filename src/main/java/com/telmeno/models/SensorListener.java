package com.telmeno.models;

/**
 * Receives what the sensors measure. The typed calls hand their payload on to onModelUpdated.
 */
public interface SensorListener {
    void onLoggingChanged(boolean isStarted);

    void onModelUpdated(BinaryPayload dataModel);

    /**
     * Overriding a typed call skips onModelUpdated for that type unless the override calls it.
     */
    default void onWifiScanResults(WifiScanResults scanResults) {
        onModelUpdated(scanResults);
    }

    default void onSensorBatch(SensorBatch batch) {
        onModelUpdated(batch);
    }

    default void onLocationPacket(LocationPacket packet) {
        onModelUpdated(packet);
    }

    /**
     * Does nothing unless overridden.
     */
    default void onGpsStatusChanged(boolean enabled) {
    }
}
