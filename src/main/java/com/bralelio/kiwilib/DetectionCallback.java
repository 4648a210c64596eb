package com.bralelio.kiwilib;

/**
 * Abstract class containing callback methods for motion detection. The callback is set up using {@link com.bralelio.kiwilib.Kiwi#setCallback(com.bralelio.kiwilib.DetectionCallback)}
 *
 */
public abstract class DetectionCallback {
    /**
     * This method is called when a motion is detected based on the enabled motion list.
     * The enabled motion list can be set using {@link com.bralelio.kiwilib.Kiwi#setEnabledMotions(java.util.List)}
     *
     * @param result A {@link DetectionInfo} object containing the information about the motion that was detected
     */
    public abstract void onMotionDetected(DetectionInfo result);

    /**
     * This method is called when a score is available. It is only necessary to override this method if you need
     * the score of each motion.
     *
     * @param result A {@link DetectionInfo} object containing the motion and its score
     */
    public void onScoreAvailable(DetectionInfo result) {
        // No Op, override when using this method
    }
}
