/*
 * Contract through which the engine drives one sensor: lifecycle calls, running and active
 * queries, and power-mode and parameter settings, all left to subclasses.
 */
package com.telmeno.naosdk.api;

/**
 * Sensor driven by the engine.
 */
public abstract class ISensorProxy {
    public abstract void start();

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();

    public abstract void reset();

    public abstract boolean isRunning();

    public abstract boolean isActive();

    public abstract void setPowerMode(TSENSORPOWERMODE powerMode);

    public abstract void setConfigParam(SensorConfigParam param);
}
