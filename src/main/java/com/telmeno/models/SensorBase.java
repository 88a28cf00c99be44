package com.telmeno.models;

import android.content.ContextWrapper;
import android.os.Looper;

import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;

/**
 * Base for sensor proxies. Subclasses start and stop the hardware in startHardware and
 * stopHardware, driven by dispatchStatus.
 */
public abstract class SensorBase extends ISensorProxy
            implements Runnable {

    protected ISensorObserver observer;
    protected Thread thread;
    protected Looper looper;


    protected int sensorType;
    /**
     * 0 means started and 1 means stopped, the same codes used for wantedState.
     */
    protected int state = 1;
    protected int lastValue = -1;
    protected boolean ready = false;


    protected ContextWrapper context = null;

    public void setObserver(ISensorObserver observer) {
        this.observer = observer;
    }


    public abstract boolean startHardware();
    public abstract void stopHardware();


    // Sets the ready flag when a ready status (1) is received and
    // starts (wanted state 0) or stops (wanted state 1) the underlying sensor if necessary.
    public void dispatchStatus( int wantedState, int status ){
        if ( status == 1 )
            ready = true;


        // Only acts on a change of state. The state field is never updated here, so subclasses
        // must set it in startHardware and stopHardware to avoid repeated calls.
        if ( state != 0
                && wantedState == 0 )
        {
            lastValue = status;
            startHardware();
        }else if ( state != 1
                && wantedState == 1 )
        {
            lastValue = status;
            stopHardware();
        }
    }


    // no-op by default
    @Override
    public void setPowerMode(TSENSORPOWERMODE powerSetting){


    }

    public void setSensorType(int sensorType) {
        this.sensorType = sensorType;
    }

    public void quitLooper(){
        // Safe to call before a looper exists; nothing happens then.
        if ( looper != null )
            looper.quit();
    }


    @Override
    public void setConfigParam(SensorConfigParam param) {
    }
}
