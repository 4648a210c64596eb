/*
 * Describes one motion as exchanged with the server: its identity and names, its detection
 * settings, and its accelerometer and gyroscope samples per axis as DataPoint arrays. Details
 * about the subject are kept in a nested Serializable holder.
 */
package com.bralelio.kiwilib;

import java.io.Serializable;
import java.util.HashMap;

public class Motion implements Serializable
{
    public int threshold;
    int trigger;
    String algorithm;
    public String motionName, deviceName, motionId;

    String tags[];

    String createdAt;

    /**
     * The axis arrays start empty rather than null, so a motion built without samples still has
     * zero-length axes.
     */
    DataPoint ax[] = new DataPoint[0];
    DataPoint ay[] = new DataPoint[0];
    DataPoint az[] = new DataPoint[0];
    DataPoint gx[] = new DataPoint[0];
    DataPoint gy[] = new DataPoint[0];
    DataPoint gz[] = new DataPoint[0];

    float orientation[];

    float axLambda = 16;
    float ayLambda = 16;
    float azLambda = 16;
    float gxLambda = 2000;
    float gyLambda = 2000;
    float gzLambda = 2000;

    // time gap between motions
    float timeGap = 0.5f;

    Extra extra = new Extra();

    static class Extra implements Serializable
    {
        String height;
        String age;
        String skill;
        String handedness;
        String email;
        String createdMotionId;
        String originalMotionId;
        HashMap<String, String> appExtras;
    }

    /**
     * orientation must hold at least three values; for example, {0, 1, 2} gives "0.0,1.0,2.0".
     */
    String getOrientationString(){
        return orientation[0]+","+orientation[1]+","+orientation[2];
    }
}
