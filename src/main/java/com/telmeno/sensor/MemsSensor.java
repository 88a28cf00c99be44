package com.telmeno.sensor;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.telmeno.helpers.Log;
import com.telmeno.models.SensorBase;
import com.telmeno.models.SensorBatch;
import com.telmeno.models.SensorReading;
import com.telmeno.models.SensorRecorder;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.util.List;

/**
 * Collects accelerometer, linear acceleration and rotation vector events on its own looper thread,
 * buffers readings into a batch and flushes that batch to the recorder and observer about once per
 * second of event time. State values used here: -1 unavailable, 1 initialized, 2 running.
 */
public class MemsSensor extends SensorBase implements SensorEventListener {

	private SensorManager sensorManager;
	private List<Sensor> sensors;
	private SensorBatch batch;
	private SensorReading reading;
	private SensorRecorder recorder;
	
	private boolean registered = false;
    private int displayRotation;
	private long lastSampleTime;
	
	private long batchStartTime;
	
	private static String[] logTags = {"ST"};
	
	
	/**
	 * Creates the sensor and starts its thread.
	 * 
	 * A null context marks the sensor as unavailable (state -1),
	 * otherwise the sensor is initialized (state 1).
	 */
	public MemsSensor(ContextWrapper context, ISensorObserver observer) {

		this.setObserver(observer);
		// The thread is started before the state is set, so run() may set stopped while the
		// constructor is still assigning state.
		this.thread = new Thread(this);
		this.thread.setName("MS_Thread");
		this.thread.start();
		
		if (context == null) {
			// unavailable
			this.state = -1;
		}
		else {
			this.context = context;
			// initialized
			this.state = 1;
		}
	
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		// The looper thread gives sendCommand a queue to post start and stop commands to;
		// Looper.loop() blocks until that looper quits.
		Looper.prepare();
		
		looper = Looper.myLooper();
		
		this.stopped = 1;
		
		// Process messages for this sensor thread
		Looper.loop();
			
	}


	/**
	 * Creates the reading buffers and registers listeners for the accelerometer,
	 * linear acceleration and rotation vector sensors.
	 * 
	 * @return always {@code true}
	 */
	private boolean registerSensors() {
		
		// Fresh reading and batch objects on every registration, so a restart never carries
		// smoothed values or buffered readings from a previous run.
		reading = new SensorReading();
		batch = new SensorBatch();
		lastSampleTime = 0;
		batchStartTime = 0;
		// Makes the next event set batchStartTime, so the first flush comes one second after the
		// first event, not one second after time zero.
		firstEvent = true;
		
		sensorManager = (SensorManager) this.context.getSystemService(
			    Context.SENSOR_SERVICE);
		
		sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		
		// Only these three types get a listener, so the gyroscope and magnetic field branches of
		// handleSensorEvent receive events only through registerSensor.
		for (Sensor s : sensors) {
			boolean interestedInSensor = false;
			
			switch(s.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				interestedInSensor = true;
				break;
			case Sensor.TYPE_LINEAR_ACCELERATION:
				interestedInSensor = true;
				break;
			case Sensor.TYPE_ROTATION_VECTOR:
				interestedInSensor = true;
				break;
			default:
				interestedInSensor = false;
				break;
			}
			

			if (interestedInSensor) {
				// SENSOR_DELAY_GAME usually delivers events faster than the 15 ms sampling gate,
				// so not every event produces a stored reading.
				sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
			}
			
		}
		
		return true;

	}
	
	
	
	/**
	 * Registers this listener for the given sensor.
	 * 
	 * @param sensor
	 *            the sensor to listen to
	 */
	public void registerSensor(Sensor sensor) {
		
		// Uses the manager obtained in registerSensors, so calling this before a start throws a
		// NullPointerException.
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}
	


	/**
	 * Unregisters this listener from the given sensor.
	 * 
	 * @param sensor
	 *            the sensor to stop listening to
	 */
	public void unregisterSensor(Sensor sensor) {
		
		sensorManager.unregisterListener(this, sensor);

	}

	
	/**
	 * Unregister all registered sensor listeners.
	 */
	private synchronized void unregisterAll() {
		
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}

	}
	
	
	/**
	 * Handle incoming sensor event data implicitly via the SensorChangeListener
	 * interface.
	 * 
	 * @param event the sensor event to handle
	 */
	private synchronized void handleSensorEvent(SensorEvent event ) {
		
		// Both are null until registerSensors has run once, so events that arrive before the first
		// start are dropped.
		if (this.reading == null || this.batch == null) {
			// error
			return;
		}

		// Ignore events unless running
		if (this.state != 2) {
			return;
		}
		
		
		
		// The rotation is read again on every event so remapping follows the screen while the
		// sensor runs.
		String deviceID = Build.PRODUCT;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		displayRotation = wm.getDefaultDisplay().getOrientation();
		switch(event.sensor.getType()) {
		
		case Sensor.TYPE_ACCELEROMETER:
			// Set accelerations, in g with inverted sign
			reading.accelX = -event.values[0] / SensorManager.GRAVITY_EARTH;
			reading.accelY = -event.values[1] / SensorManager.GRAVITY_EARTH;
			reading.accelZ = -event.values[2] / SensorManager.GRAVITY_EARTH;
			
			// Perform smoothing/filtering
			if (reading.smoothedX == 0 && reading.smoothedY == 0 && reading.smoothedZ == 0) {
				// initialize filtered values
				
				if (displayRotation == Surface.ROTATION_0) {
					reading.smoothedX = reading.accelX; 
					reading.smoothedY = reading.accelY; 
					reading.smoothedZ = reading.accelZ; 
				} else if (displayRotation == Surface.ROTATION_270) {
					// rotate & flip
					reading.smoothedX = reading.accelY; 
					reading.smoothedY = -reading.accelX; 
					reading.smoothedZ = reading.accelZ; 
				} else if (displayRotation == Surface.ROTATION_90) {					
					// rotate & flip opposite
					reading.smoothedX = -reading.accelY; 
					reading.smoothedY = reading.accelX; 
					reading.smoothedZ = reading.accelZ; 
				} else if (displayRotation == Surface.ROTATION_180) {
					// flip
					reading.smoothedX = -reading.accelX; 
					reading.smoothedY = -reading.accelY; 
					reading.smoothedZ = reading.accelZ; 
				} else {					
					reading.smoothedX = reading.accelX; 
					reading.smoothedY = reading.accelY; 
					reading.smoothedZ = reading.accelZ; 
				}
				
			} else {
				
				if (displayRotation == Surface.ROTATION_0) {
					// Exponential low-pass filter with weight 0.2 on the new sample: smoothed 0.0
					// and new sample 1.0 give 0.2, then 0.36, then 0.488, reaching about 1 after a
					// few dozen samples.
					reading.smoothedX = 0.8*reading.smoothedX + 0.2*reading.accelX; 
					reading.smoothedY = 0.8*reading.smoothedY + 0.2*reading.accelY; 
					reading.smoothedZ = 0.8*reading.smoothedZ + 0.2*reading.accelZ; 
				} else if (displayRotation == Surface.ROTATION_270) {
					// rotate & flip
					reading.smoothedX = 0.8*reading.smoothedX + 0.2*reading.accelY; 
					reading.smoothedY = 0.8*reading.smoothedY - 0.2*reading.accelX; 
					reading.smoothedZ = 0.8*reading.smoothedZ + 0.2*reading.accelZ; 
				} else if (displayRotation == Surface.ROTATION_90) {					
				
					// rotate & flip opposite
					reading.smoothedX = 0.8*reading.smoothedX - 0.2*reading.accelY; 
					reading.smoothedY = 0.8*reading.smoothedY + 0.2*reading.accelX; 
					reading.smoothedZ = 0.8*reading.smoothedZ + 0.2*reading.accelZ; 
				} else if (displayRotation == Surface.ROTATION_180) {
					// flip
					reading.smoothedX = 0.8*reading.smoothedX - 0.2*reading.accelX; 
					reading.smoothedY = 0.8*reading.smoothedY - 0.2*reading.accelY; 
					reading.smoothedZ = 0.8*reading.smoothedZ + 0.2*reading.accelZ; 
				} else {					
					reading.smoothedX = 0.8*reading.smoothedX + 0.2*reading.accelX; 
					reading.smoothedY = 0.8*reading.smoothedY + 0.2*reading.accelY; 
					reading.smoothedZ = 0.8*reading.smoothedZ + 0.2*reading.accelZ; 
				}
			}
			
			// Set flags
			this.batch.setAccelValid(true);
			// The accelerometer also marks orientation as valid, even though no orientation values
			// are written here.
			this.batch.setOrientationValid(true);
			
			
			break;

		case Sensor.TYPE_GYROSCOPE:
			reading.gyroX = event.values[0];
			reading.gyroY = event.values[1];
			reading.gyroZ = event.values[2];
			
			// Set flags
			this.batch.setGyroValid(true);
			this.batch.setGyroReady(true);
			
			break;

		case Sensor.TYPE_MAGNETIC_FIELD:
			// Only magnetic field events write accuracy, so readings from other sensors keep the
			// last magnetic accuracy.
			reading.accuracy = event.accuracy;
			
			// Set flags
			this.batch.setMagneticValid(true);
			
			if (displayRotation == Surface.ROTATION_0) {
				reading.magX = event.values[0];
				reading.magY = event.values[1];
				reading.magZ = event.values[2];
			} else if (displayRotation == Surface.ROTATION_270) {
				// rotate & flip
				reading.magX = event.values[1];
				reading.magY = -event.values[0];
				reading.magZ = event.values[2];
			} else if (displayRotation == Surface.ROTATION_90) {					
				// rotate opposite
				reading.magX = -event.values[1];
				reading.magY = event.values[0];
				reading.magZ = event.values[2];
			} else if (displayRotation == Surface.ROTATION_180) {
				// flip
				reading.magX = -event.values[0];
				reading.magY = -event.values[1];
				reading.magZ = event.values[2];
			} else {					
				reading.magX = event.values[0];
				reading.magY = event.values[1];
				reading.magZ = event.values[2];
			}
			
			
			break;
			
		case Sensor.TYPE_LINEAR_ACCELERATION:
			reading.linearX = -event.values[0] / SensorManager.GRAVITY_EARTH;
			reading.linearY = -event.values[1] / SensorManager.GRAVITY_EARTH;
			reading.linearZ = -event.values[2] / SensorManager.GRAVITY_EARTH;
			break;
		case Sensor.TYPE_ROTATION_VECTOR:
			reading.vectorX = event.values[0];
			reading.vectorY = event.values[1];
			reading.vectorZ = event.values[2];
				
			// vectorFirst holds the same value as vectorX.
			reading.vectorFirst = event.values[0];
			break;
		default:
			break;
			
		}

		
		// Add a copy of the reading at most every 15 ms
		if (event.timestamp - lastSampleTime > 0.015 * Math.pow(10, 9))
		{

			lastSampleTime = event.timestamp;
			
			reading.timeMillis = System.currentTimeMillis();
			
			// The copy keeps the batch entry unchanged while the shared reading keeps being
			// written by later events.
			SensorReading reading2use = new SensorReading(this.reading);
		
			this.batch.addReading(reading2use);
			
			// ...this.reading is reused
		}
	}

	
	/**
	 * Hands the current batch to the recorder and the observer,
	 * then starts a new batch.
	 */
	private void flushBatch() {
		// Runs on the event thread and is not synchronized, unlike handleSensorEvent, which also
		// writes the batch.
		if (this.state != 2) {
			// Only while running
			return;
		} 
		if (this.recorder != null && this.batch != null) {
			this.recorder.record(batch);
		}
		if (this.observer != null) {
			// If the recorder is present but batch is null, the skipped record is followed here by
			// a NullPointerException on getData.
			observer.notifyOfNewData(TSENSORTYPE.MEMS, this.batch.getData());
		}		
		// Erase the previous batch
		this.batch = new SensorBatch();
	}

	

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	
	private boolean firstEvent;

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if (event != null) {
			handleSensorEvent(event);
			
			// Set after handleSensorEvent, so the first event is already in the batch when the
			// timer starts.
			if (firstEvent)
			{
				batchStartTime = event.timestamp;
				firstEvent = false;
			}
			
			// Flush the batch once per second
			if (event.timestamp - batchStartTime > 1.0 * Math.pow(10, 9))
			{
				batchStartTime = event.timestamp;
				flushBatch();
			}
			
			
		}
		
	}

	
 /**
 * Registers the sensor listeners if the sensor is initialized.
 * 
 * @return {@code true} if the sensor is now running
 */
@Override
public boolean startSensor() {
 
	/** Do not perform normal processing if not in "initialized" state */
	if (this.state != 1) {
	
		Log.alwaysWarn(this.getClass().getName(), "Cannot start MEMS sensor: previous state = " + this.state);
		return false;
	
	} else if ( !this.registerSensors() ) {
		// error
		this.state = -1;
		Log.alwaysWarn(this.getClass().getName(), "Cannot start MEMS sensor: not available = " + this.state);
		return false;
	} else {
		
		// running
		this.state = 2;
		this.stopped = 0;
		return true;
	}
 
}
	
	

	/**
	 * Disables this sensor.
	 */
	@Override
	public void stopSensor() {
		

		/** Do not perform normal processing if not in "running" state */
		if (this.state != 2) {
		
			Log.restricted(this.getClass().getName(), "Cannot stop MEMS sensor: previous state = " + this.state);
			return;
		
		} else {

			/** Unregister sensor listeners */
			unregisterAll();

			// initialized
			this.state = 1;
			// Buffered readings that were not flushed stay in the batch until the next
			// registerSensors replaces it.
			this.stopped = 1;
		}
			
	}



	/**
	 * Sends the start command to the sensor thread.
	 */
	@Override
	public void start() {
		Log.alwaysWarn(this.getClass().getName(), "Starting Mems sensors from native .....");
		// start command
		sendCommand(0, 0);

	}

	@Override
	public boolean isRunning() {
		return this.state == 2;
	}

	@Override
	public void stop() {
		Log.alwaysWarn(this.getClass().getName(), "Stoping Mems sensors from native .....");
		// stop command
		sendCommand(1, 0);		
	}
	
	/**
	 * If the sensor is running, stops and starts it again.
	 */
	@Override
	public void reset() {
		
		// Both commands are queued back to back, so the looper runs the stop before the restart.
		if (this.state == 2 && this.stopped == 0) {
			// Stop the sensor
			sendCommand(1, 0);
			
			// Restart the sensor
			sendCommand(0, 0);
		}
	}

	
	@Override
	public boolean isActive() {
		return isAvailable(); 
	}

	
	/**
	 * Checks whether the system's sensor service is available.
	 * 
	 * @return {@code true} if the sensor service is present, {@code false} otherwise
	 *
	 */
	public boolean isAvailable() {
		if (this.context == null) {
			return false;
		}
		SensorManager sensorManagerAsAvailable = (SensorManager) this.context.getSystemService(
			    Context.SENSOR_SERVICE);
		return (sensorManagerAsAvailable != null);
	}
	
	@Override
	protected void finalize() {
		
	}

}
