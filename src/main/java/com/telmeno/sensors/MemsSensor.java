/*
 * Collects motion-sensor events into timestamped samples and publishes them as batches about once
 * per second. The constructor starts a looper thread and sets the status in sensorType.
 * startHardware registers this object as listener for the accelerometer, gravity, linear
 * acceleration and rotation vector sensors, and for the gyroscope when it is enabled. Each event
 * goes through onSensorChanged to processEvent, which merges events that share a timestamp into
 * one SensorSample and pushes finished samples into a SensorBatch. publishSample hands that batch
 * to the listener and the observer and then starts a new one; stopHardware unregisters every
 * sensor and returns the status to 1.
 */
package com.telmeno.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.WindowManager;

import com.telmeno.helpers.Log;
import com.telmeno.models.SensorBase;
import com.telmeno.models.SensorBatch;
import com.telmeno.models.SensorListener;
import com.telmeno.models.SensorSample;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.SensorConfigParam;
import com.telmeno.naosdk.api.TSENSORPOWERMODE;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.util.List;

public class MemsSensor extends SensorBase implements SensorEventListener {
    /**
     * Obtained in registerSensors, so it stays null until the first successful startHardware.
     */
    private SensorManager sensorManager;
    private List<Sensor> sensorList;

    /**
     * Event values after axis remapping and unit conversion; replaced by a fresh clone on each
     * event while running.
     */
    private float[] scaledValues;
    /**
     * Last accelerometer reading in device axes, used as the gravity input of getRotationMatrix.
     */
    private float[] rawValues;
    private float[] orientationAngles;
    private float[] inclinationMatrix;
    private float[] rotationMatrix;

    /**
     * Sensor timestamp, in nanoseconds, of the sample being filled; 0 means no sample has been
     * started since registration.
     */
    private long lastTimestamp;
    /**
     * Sensor timestamp of the last publish, compared in onSensorChanged against the one-second
     * interval.
     */
    private long lastEventTimestamp;
    private boolean firstEvent;
    /**
     * Sensor timestamp of the first event; together with baseWallClockMillis it converts later
     * nanosecond timestamps to milliseconds since the epoch.
     */
    private long baseTimestamp;
    private long baseWallClockMillis;
    private SensorSample sample;
    private SensorBatch sampleQueue;
    private int displayRotation;

    private SensorListener listener;

    /**
     * Once registerSensors sets it to true it stays true, so later starts register the gyroscope
     * even when lastValue is no longer 1.
     */
    private boolean gyroscopeEnabled = false;

    /**
     * The looper thread starts before sensorType is set. A null context leaves the sensor at -1,
     * so startHardware refuses to run it.
     */
    public MemsSensor(ContextWrapper ctx, ISensorObserver sensorObserver) {
        super.setObserver(sensorObserver);
        thread = new Thread(this);
        thread.setName("MS_Thread");
        thread.start();

        // sensor status: -1 unavailable, 1 stopped, 2 running
        if (ctx == null){
            sensorType = -1;
        }
        else {
            context = ctx;
            sensorType = 1;
        }
    }

    /**
     * Resets all per-run buffers and timestamps, then registers this listener for each matching
     * sensor the device reports. firstEvent is set again, so a restart takes a new time base from
     * its own first event.
     */
    private boolean registerSensors() {
        sample = new SensorSample();
        sampleQueue = new SensorBatch();

        scaledValues = new float[3];
        rawValues = new float[3];
        orientationAngles = new float[3];
        rotationMatrix = new float[9];
        inclinationMatrix = new float[9];

        lastTimestamp = 0;
        lastEventTimestamp = 0;
        firstEvent = true;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);

        // The loop does not stop at the first match, so several sensors of the same type are each
        // registered.
        for(Sensor sensor : sensorList) {
            boolean register = false;

            switch (sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    register = true;
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    if (lastValue == 1) gyroscopeEnabled = true;
                    register = gyroscopeEnabled;
                    break;
                case Sensor.TYPE_GRAVITY:
                case Sensor.TYPE_LINEAR_ACCELERATION:
                case Sensor.TYPE_ROTATION_VECTOR:
                    register = true;
                    break;
            }

            if(register) registerSensor(sensor);
        }

        // Always returns true, even when no matching sensor exists, so the failure branch in
        // startHardware is never taken by this method.
        return true;
    }

    private synchronized void unregisterAllSensors() {
        if (null != sensorManager) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Synchronized on this, so it does not run at the same time as unregisterAllSensors.
     */
    private synchronized void processEvent(SensorEvent event) {
        // Buffers are created only in registerSensors; events arriving before that are ignored.
        if ((sample == null) || (sampleQueue == null)) {
            return;
        }

        // Events whose timestamps are at most 1 ns apart fill the same sample. For example,
        // accelerometer and rotation vector events both at t = 1000 ns write into one sample, and
        // an event at t = 20,001,000 ns pushes a copy of it into the batch and starts the next
        // sample.
        long deltaT = event.timestamp - lastTimestamp;
        if (deltaT > 1) {
            if (lastTimestamp > 0) {
                SensorSample s = new SensorSample(sample);

                // A copy goes into the batch because sample keeps being overwritten. Only gravity
                // is cleared afterwards; the other fields carry their previous values into the
                // next sample until a new event overwrites them.
                sampleQueue.addSample(s);
                // I should start over
                sample.gravity[0] = 0;
                sample.gravity[1] = 0;
                sample.gravity[2] = 0;
            }
            lastTimestamp = event.timestamp;
        }

        // wall-clock time of the first event plus the elapsed sensor time
        sample.timestamp = baseWallClockMillis + (event.timestamp - baseTimestamp) / 1000000L;

        // Values are copied only in status 2; in any other status an event still sets the sample
        // timestamp above. Example of that timestamp: with a base of 5,000,000,000 ns, an event at
        // 5,250,000,000 ns adds 250 ms to the base wall-clock time.
        if(sensorType == 2) {
            // Rotation is read again on each event, so the remapping follows the display while the
            // sensors run.
            displayRotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            scaledValues = event.values.clone();
            // rawValues keeps the unrotated accelerometer values because getRotationMatrix needs
            // gravity in device axes, not display axes.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                rawValues = scaledValues.clone();
            // remap the x/y axes to the current display rotation
            if(displayRotation == 3) {
                // For rotation 3 a reading of x = 1, y = 2 becomes x = 2, y = -1. Rotation 0
                // leaves the values unchanged, and z is never remapped.
                scaledValues[0] = event.values[1];
                scaledValues[1] = -event.values[0];
            }
            else if(displayRotation == 1) {
                scaledValues[0] = -event.values[1];
                scaledValues[1] = event.values[0];
            }
            else if(displayRotation == 2) {
                scaledValues[0] = -event.values[0];
                scaledValues[1] = -event.values[1];
            }

            // For these three types, a reading of 9.80665 m/s² on an axis becomes -1.0 after the
            // loop below.
            if ( (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) || (event.sensor.getType() == Sensor.TYPE_GRAVITY ) || (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION)   ) {
                // invert the axis sign; acceleration should be expressed in G not in m/s^2
                for(int i = 0; i < 3; i++)
                    scaledValues[i] = -scaledValues[i]/SensorManager.GRAVITY_EARTH;
            }

            // Each sensor type writes its converted values into fixed fields of the sample and
            // sets a flag on the batch. The values are cloned, so the sample fields do not share
            // one array.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    sample.position = scaledValues.clone();
                    sampleQueue.setGyroscopeOff(true);
                    sample.speed = scaledValues.clone();
                    sampleQueue.setAccelerometerOff(true);
                    sample.acceleration = scaledValues.clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    sample.angles = scaledValues.clone();
                    sampleQueue.setMagnetometerOff(true);
                    sample.hugMotionRoll = event.accuracy;
                    SensorManager.getRotationMatrix (rotationMatrix, inclinationMatrix, rawValues, event.values);
                    SensorManager.getOrientation(rotationMatrix, orientationAngles);
                    sample.hugMotionPitch = (float) Math.toDegrees(orientationAngles[0]) + displayRotation *90;
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    sample.gravity = scaledValues.clone();
                    sampleQueue.setBarometerOff(true);
                    break;
                case Sensor.TYPE_GRAVITY:
                    sample.speed = scaledValues.clone();
                    sampleQueue.setAccelerometerOff(true);
                    sample.acceleration = scaledValues.clone();
                    break;
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    sample.acceleration = scaledValues.clone();
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    sample.direction = scaledValues.clone();
                    sampleQueue.setGpsOff(true);
                    SensorManager.getRotationMatrixFromVector(rotationMatrix , event.values);
                    SensorManager.getOrientation(rotationMatrix, orientationAngles);
                    // getOrientation gives the azimuth in radians between -pi and pi, computed
                    // from the unremapped event values. The heading is therefore between -180 and
                    // 180 degrees, plus 90 per rotation step, with no wrapping: an azimuth of 30
                    // degrees at rotation 1 gives 120.
                    sample.hugMotionHeading = (float) Math.toDegrees(orientationAngles[0]) + displayRotation *90;
                    break;
            }
        }
    }

    /**
     * Publishes only in status 2. The listener receives the batch object itself and the observer a
     * byte array of it. The new batch created afterwards ensures that later events are not
     * appended to samples already handed out.
     */
    private void publishSample() {
        if(sensorType == 2) {
            if ((listener != null) && (sampleQueue != null)) {
                listener.onSensorBatch(sampleQueue);
            }
            if(observer != null)
                observer.notifyOfNewData( TSENSORTYPE.MEMS, sampleQueue.toByteArray());

            sampleQueue = new SensorBatch();
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        looper = Looper.myLooper();
        // state 1 marks the looper thread as ready and idle. startHardware later sets it to 0 while
        // running.
        state = 1;
        Looper.loop();
    }

    /**
     * Adds this object as listener for one sensor at the SENSOR_DELAY_GAME rate.
     */
    public void registerSensor(Sensor sensor) {
        Log.restricted(MemsSensor.class.getName(), "registerSensor : " + sensor.getName() );
        sensorManager.registerListener(this, sensor,  SensorManager.SENSOR_DELAY_GAME);
    }

    public void unregisterSensor(Sensor sensor) {
        sensorManager.unregisterListener(this, sensor);
    }

    @Override
    public boolean startHardware(){
        if (sensorType != 1){
            Log.alwaysWarn(MemsSensor.class.getName(), "Cannot start MEMS sensor: previous state = " + sensorType);
            return false;
        }

        if ( !registerSensors() ) {
            sensorType = -1;
            Log.alwaysWarn(MemsSensor.class.getName(), "Cannot start MEMS sensor: not available = " + sensorType);
            return false;
        }

        // Status 2 enables value copying in processEvent and publishing in publishSample.
        sensorType = 2;
        state = 0;
        return true;
    }

    @Override
    public void stopHardware() {
        if (sensorType != 2) {
            Log.restricted(MemsSensor.class.getName(), "Cannot stop MEMS sensor: previous state = " + sensorType);
            return;
        }

        unregisterAllSensors();
        sensorType = 1;
        state = 1;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null)
            return;

        if ( firstEvent ) {
            lastEventTimestamp = event.timestamp;
            baseTimestamp = lastEventTimestamp;
            // wall-clock time matching the first event
            baseWallClockMillis = System.currentTimeMillis();

            firstEvent = false;
        }

        processEvent(event);

        // publish the collected samples about once per second
        if (event.timestamp - lastEventTimestamp > 1e9 * 1) {
            // The interval restarts from the event that triggered publishing. With the first event
            // at t0, the first publish happens on the first event later than t0 + 1,000,000,000
            // ns.
            lastEventTimestamp = event.timestamp;
            publishSample();
        }
    }

    public boolean hasSensorService() {
        // Reports only that the system sensor service is present, not whether this sensor is
        // running; isActive returns this result.
        return context.getSystemService(Context.SENSOR_SERVICE) != null;
    }

    @Override
    public void start() {
        Log.alwaysWarn(MemsSensor.class.getName(), "Starting Mems sensors from native .....");
        dispatchStatus(0, 0);
    }

    @Override
    public void stop() {
        Log.alwaysWarn(MemsSensor.class.getName(), "Stoping Mems sensors from native .....");
        dispatchStatus(1, 0);
    }

    @Override
    public void reset() {
        // Restarts only when the sensor is running with state 0, sending the stop code 1 before
        // the start code 0.
        if (sensorType == 2 && state == 0) {
            dispatchStatus(1, 0);
            dispatchStatus(0, 0);
        }
    }

    public void pause() {
    }
    public void resume() {
    }

    public boolean isRunning() {
        return sensorType == 2;
    }
    public void setPowerMode(TSENSORPOWERMODE mode) {}
    public void setConfigParam(SensorConfigParam param) {}
    protected void finalize() {}

    public boolean isActive() {return hasSensorService();}
}
