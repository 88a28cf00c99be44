/*
 * Wraps the device's default magnetometer and gyroscope, looked up once at construction and
 * possibly null, and leaves their registration to a MemsSensor listener. A looper thread is
 * started for the sensor. startHardware and stopHardware register and unregister the sensors and
 * move sensorType between 2 (running) and 1, while start, stop and reset act only through
 * dispatchStatus.
 */
package com.telmeno.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.models.SensorBase;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;

public class MagnetoSensor extends SensorBase
{	
	private MemsSensor listener;
	
	private Sensor magnetometer;
	private Sensor gyroscope;

	public MagnetoSensor(ContextWrapper ctxt,MemsSensor listener)
	{
		this.listener = listener;
		SensorManager sensorService = (SensorManager) ctxt.getSystemService(Context.SENSOR_SERVICE);
		this.magnetometer = sensorService.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		this.gyroscope = sensorService.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		this.thread = new Thread(this);
		this.thread.setName("MS_Magneto_Thread");
		// Thread is started but waits for Strt mesaage or event before starting service.
		this.thread.start();
		if (ctxt == null)
		{
			sensorType = -1;
		}
		else
		{
			this.context = ctxt;
			sensorType = 1;
		}
	}

	@Override
	public void run(){
		// Bear in mind this is running in the sensor's thread.
		Looper.prepare();
		this.looper = Looper.myLooper();
		// State 1 once the looper exists; startHardware sets it to 0.
		this.state = 1;
		Looper.loop();
	}
	
	@Override
	public boolean startHardware() {
		
		// A null listener or a missing magnetometer leaves sensorType unchanged. The gyroscope
		// branch would still call the null listener, and a missing gyroscope is skipped.
		if(listener!=null && magnetometer!=null)
		{
			listener.registerSensor(magnetometer);
			sensorType = 2;
			state = 0;
		}
		
		if(gyroscope!=null)
		{
			listener.registerSensor(gyroscope);
			state = 0;
		}
		
		// Returns true even when nothing was registered.
		return true;
	}

	@Override
	public void stopHardware() {
	
		if(listener!=null)
		{
			listener.unregisterSensor(magnetometer);
		}
		if (gyroscope != null)
		{
			listener.unregisterSensor(gyroscope);
		}
		
		// Always returns to type 1 and state 1, whatever was registered.
		sensorType = 1;
		state = 1;
		
	}

	@Override
	public void start()
	{
		Log.alwaysWarn(MagnetoSensor.class.getName(), "Starting Mems Magneto sensors from native .....");
		dispatchStatus(0, 0);
	}
	
	@Override
	public boolean isRunning()
	{
		return (sensorType==2);
	}
	
	@Override
	public void stop()
	{
		Log.alwaysWarn(MagnetoSensor.class.getName(), "Stoping Mems Magneto sensors from native .....");
		dispatchStatus(1, 0);
	}
	
	@Override
	public void reset() {
        // Only a running sensor is restarted, by dispatching stop (1) and then start (0).
        if(sensorType == 2 && state == 0)	{
            dispatchStatus(1, 0);
            dispatchStatus(0, 0);
        }
	}

	@Override
	public boolean isActive() {
		return isSensorAvailable();	
	}
	
	public boolean isSensorAvailable()
	{
		// Checks only that the sensor service exists, not that a magnetometer or gyroscope is
		// present.
		SensorManager sensorService = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorService != null;
    }

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void setPowerMode(TSENSORPOWERMODE powerMode) {
		
	}

	@Override
	public void setConfigParam(SensorConfigParam param) {
		
	}

	@Override
	protected void finalize()
	{
		// Unregisters the sensors when the object is collected.
		stopHardware();
	}
}
