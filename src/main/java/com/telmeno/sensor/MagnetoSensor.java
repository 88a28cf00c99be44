/*
 * Wraps the device magnetometer. It owns a looper thread but does no work on it; start and stop
 * register or unregister the sensor with the MemsSensor listener, and state is 2 while registered
 * and 1 otherwise.
 */
package com.telmeno.sensor;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.telmeno.helpers.Log;
import com.telmeno.models.SensorBase;

public class MagnetoSensor extends SensorBase {


	private Sensor magnetometer;


	private MemsSensor listener;


	
	public MagnetoSensor(ContextWrapper context, MemsSensor listener) {
		super();
		
		this.listener = listener;
		this.magnetometer = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		this.thread = new Thread(this);
		thread.setName("MS_Magneto_Thread");
		thread.start();
		if (context == null) {
            state = -1;
        } else {
            this.context = context;
            state = 1;
        }
		
	}

	@Override
	public void run() {
		Looper.prepare();

		this.looper = Looper.myLooper();
		pendingCommand = 1;
		Looper.loop();
	}


	
	/**
	 * Without a listener nothing is registered and state stays unchanged, yet true is still
	 * returned.
	 */
	@Override
	public boolean startSensor() {
		if (this.listener != null) {
			this.listener.registerSensor(this.magnetometer);
			this.state = 2;
			this.pendingCommand = 0;
		}
		
		return true;
	}


	
	@Override
	public void stopSensor() {
		if (this.listener != null) {
			this.listener.unregisterSensor(this.magnetometer);
		}
		this.state = 1;
		this.pendingCommand = 1;
	
	}

	@Override
	public void start() {
		Log.alwaysWarn(getClass().getName(), "Starting Mems Magneto sensors from native .....");

		this.sendCommand(0, 0);
	}

	@Override
	public boolean isRunning() {
		return state == 2;
	}

	@Override
	public void stop() {
		Log.alwaysWarn(getClass().getName(), "Stoping Mems Magneto sensors from native .....");

		this.sendCommand(1, 0);

	}
	
	
	

	/**
	 * Acts only while registered with no pending command, queuing a stop and then a start.
	 */
	@Override
	public void reset() {
		if (state == 2 && pendingCommand == 0) {
			sendCommand(1, 0);
			sendCommand(0, 0);
		}
	}

	@Override
	public boolean isActive() {

		return hasSensorService();
	}

	public boolean hasSensorService() {
		return context.getSystemService(Context.SENSOR_SERVICE) != null;
	}
	
	/**
	 * Unregisters the magnetometer from the listener when the object is collected.
	 */
	@Override
	protected void finalize() {
		this.stopSensor();
	}


}
