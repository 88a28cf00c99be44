/*
 * Gathers motion samples and serializes them into one binary packet: a byte of sensor availability
 * bits, a sample count, then a fixed 80-byte record per sample. Each setter marks a sensor as off,
 * which clears its bit. After writing, the batch checks the size against 3 + 80 × count and logs
 * any mismatch.
 */
package com.telmeno.models;

import com.telmeno.helpers.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SensorBatch extends BinaryPayload {
    private Vector<SensorSample> samples;
    /**
     * All flags default to false, so a new batch reports every sensor as available.
     */
    private boolean magnetometerOff = false;
    private boolean gyroscopeOff = false;
    private boolean accelerometerOff = false;
    private boolean barometerOff = false;
    private boolean gpsOff = false;

    public SensorBatch(){
        samples = new Vector<>();
    }

    public void addSample(SensorSample rec){
        samples.add(rec);
    }

    public byte[] toByteArray() {
        /*
          byte: bitkey of available sensors (magnetometer, accelerometer, gyroscope, gps, barometer)
          short: sample count
          per sample:
          long: timestamp
          3 int: position
          3 int: direction
          3 int: speed
          3 int: acceleration
          3 int: gravity
          3 short: angles
          3 short: heading, pitch, roll
         */
        int samplesCount = samples == null ? 0 : samples.size();
        // Each sample is 8 timestamp bytes, 15 ints of 4 bytes and 6 shorts of 2 bytes, which
        // makes 80; two samples give 163 bytes.
        int size = 3 + samplesCount * 80;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        DataOutputStream dos = new DataOutputStream(baos);
        // Bits from lowest are magnetometer, accelerometer, gyroscope, GPS and barometer, each set
        // while that sensor is on. With every sensor on the byte is 31; turning the gyroscope off
        // gives 27.
        byte sensorOnOffBitKey =(byte)((magnetometerOff ? 0 : 1) + ((accelerometerOff ? 0 : 1) << 1) + ((gyroscopeOff ?  0 : 1) << 2)
                + ((gpsOff ? 0 : 1) << 3 ) + ((barometerOff ? 0 : 1) << 4 ));
        try {
            dos.writeByte(sensorOnOffBitKey);
            dos.writeShort(getSampleCount());

            for (SensorSample sample : samples) {
                dos.writeLong(sample.timestamp); // time stamp
                // Vector components are scaled by ten million and truncated toward zero, so 1.5
                // becomes 15000000. The double-to-int cast saturates, so magnitudes above about
                // 214.7 are clamped to the int range.
                dos.writeInt((int)(sample.position[0] * 1E7));
                dos.writeInt((int)(sample.position[1] * 1E7));
                dos.writeInt((int)(sample.position[2] * 1E7));
                dos.writeInt((int)(sample.direction[0] * 1E7));
                dos.writeInt((int)(sample.direction[1] * 1E7));
                dos.writeInt((int)(sample.direction[2] * 1E7));
                dos.writeInt((int)(sample.speed[0] * 1E7));
                dos.writeInt((int)(sample.speed[1] * 1E7));
                dos.writeInt((int)(sample.speed[2] * 1E7));
                dos.writeInt((int)(sample.acceleration[0] * 1E7));
                dos.writeInt((int)(sample.acceleration[1] * 1E7));
                dos.writeInt((int)(sample.acceleration[2] * 1E7));
                dos.writeInt((int)(sample.gravity[0] * 1E7));
                dos.writeInt((int)(sample.gravity[1] * 1E7));
                dos.writeInt((int)(sample.gravity[2] * 1E7));

                // Scaled by a hundred, so 90.5 becomes 9050; values past about 327.67 wrap,
                // because the cast goes through int to short.
                dos.writeShort((short)(sample.angles[0]*100.0));
                dos.writeShort((short)(sample.angles[1]*100.0));
                dos.writeShort((short)(sample.angles[2]*100.0));

                dos.writeShort((short)(sample.hugMotionHeading*100.0));
                dos.writeShort((short)(sample.hugMotionPitch*100.0));
                dos.writeShort((short)(sample.hugMotionRoll*100.0));

            }
            // The bytes are returned even on a mismatch, and the header still reports the sample
            // count.
            if ( dos.size() != size )
                Log.alwaysWarn( getClass().getName() , " We only send " + dos.size() + "/" + size + " bytes, something's wrong!");
            dos.flush();
            dos.close();
        }catch (IOException e){
            return null;
        }
        return baos.toByteArray();
    }

    public int getSampleCount() { return samples == null ? 0 : samples.size(); }

    /**
     * Passing true clears this sensor's bit in the availability byte; the same holds for the
     * setters below.
     */
    public void setMagnetometerOff(boolean magnetometerOff) {
        this.magnetometerOff = magnetometerOff;
    }

    public void setGyroscopeOff(boolean gyroscopeOff) {
        this.gyroscopeOff = gyroscopeOff;
    }

    public void setAccelerometerOff(boolean accelerometerOff) {
        this.accelerometerOff = accelerometerOff;
    }

    public void setBarometerOff(boolean barometerOff) {
        this.barometerOff = barometerOff;
    }

    public void setGpsOff(boolean gpsOff) {
        this.gpsOff = gpsOff;
    }
}
