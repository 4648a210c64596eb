package com.bralelio.kiwilib;

/**
 * Passed to DetectionCallback for detections and also for score updates.
 */
public class DetectionInfo {
    /**
     * The detected motion
     */
    public Motion motion;

    /**
     * The detection score of the motion
     */
    public float score;

    public DetectionInfo(Motion motion, float score) {
        this.motion = motion;
        this.score = score;
    }
}
