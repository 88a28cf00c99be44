/*
 * Holds one motion sample: a timestamp, six three-element float vectors, and heading, pitch and
 * roll values, all of which SensorBatch writes out.
 */
package com.telmeno.models;

public class SensorSample {


    public long timestamp;

    public float[] position;
    public float[] speed ;
    public float[] direction ;
    public float[] acceleration;
    public float[] gravity;
    public float[] angles;


    public float hugMotionHeading ;
    public float hugMotionPitch ;
    public float hugMotionRoll ;

    /**
     * Every array has length 3, matching the three indices SensorBatch reads from each.
     */
    public SensorSample(){
        timestamp = 0;
        position = new float[3];
        speed = new float[3];
        direction = new float[3];
        acceleration = new float[3];
        gravity = new float[3];
        angles = new float[3];
        hugMotionHeading=0 ;
        hugMotionPitch=0 ;
        hugMotionRoll=0 ;
    }

    /**
     * Clones each array, so the copy and the source do not share vector storage; rec and its
     * arrays must be non-null.
     */
    public SensorSample(SensorSample rec){
        timestamp = rec.timestamp;
        position = rec.position.clone();
        speed = rec.speed.clone();
        direction = rec.direction.clone();
        acceleration = rec.acceleration.clone();
        gravity = rec.gravity.clone();
        angles = rec.angles.clone();
        hugMotionHeading=rec.hugMotionHeading;
        hugMotionPitch=rec.hugMotionPitch ;
        hugMotionRoll=rec.hugMotionRoll ;
    }
}
