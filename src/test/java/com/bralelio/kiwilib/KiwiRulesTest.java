/*
 * Checks single rules without the stub server: DataPoint's JSON form, how each scoring algorithm
 * combines the six axes, how threshold evaluation moves between detection, near detection,
 * cooldown and reset, and that the merge-buffer and template queues keep one entry per motion id.
 */
package com.bralelio.kiwilib;

import android.os.Looper;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class KiwiRulesTest {

    @Test
    public void dataPointJsonReadsAndWritesNumbersAndArrays() {
        // Both a bare number and an array must come back as the same text, so each form is written
        // the way it was read.
        for (String json : new String[]{"1.5", "[1.0,2.5]"}) {
            DataPoint point = new DataPoint.DataPointDeserializer().deserialize(new JsonParser().parse(json), DataPoint.class, null);
            assertEquals(json, new DataPoint.DataPointSerializer().serialize(point, DataPoint.class, null).toString());
        }
    }

    /**
     * Builds a fresh mutable window (1, last) on each call, so no two axes share a list.
     */
    private static ArrayList<Float> window(float last) {
        return new ArrayList<>(Arrays.asList(1f, last));
    }

    @Test
    public void eachAlgorithmScoresItsOwnWay() {
        Motion motion = new Motion();
        DataPoint[][] axes = new DataPoint[6][];
        // Axis k gets the template (0, k + 1): ax is (0, 1) and gz is (0, 6).
        for (int k = 0; k < 6; k++) {
            axes[k] = new DataPoint[]{new DataPoint(0), new DataPoint(k + 1)};
        }
        motion.ax = axes[0];
        motion.ay = axes[1];
        motion.az = axes[2];
        motion.gx = axes[3];
        motion.gy = axes[4];
        motion.gz = axes[5];
        // All four cases use one analyzer, so the loop relies on score reading motion.algorithm at
        // each call.
        MotionAnalyzer analyzer = new MotionAnalyzer(motion);
        // Windows: (1, 3) on every axis but gz, which is (1, 5). Templates: (0, k + 1) on axis k.
        // DTW leaves the first point of each out, so each score compares the last points.
        float[] expected = {
                4 / 16f + 1 / 16f + 0 + 1 / 2000f + 4 / 2000f + 1 / 2000f,          // default
                283 * 283 / 1000f,                                                  // summation: 500 * (9 / 16 + 11 / 2000) - 1
                9 / 16f + 4 / 16f + 1 / 16f + 0 + 1 / 2000f + 0,                    // power-sum: running sums (1, 4) and (1, 6)
                (4 - 1) * (4 - 1) / 16f};                                           // gx-gz-euclid: (3 - 5)^2 against ax
        // null leaves the algorithm unset, which selects the default scoring.
        String[] algorithms = {null, "summation", "power-sum", "gx-gz-euclid"};
        for (int i = 0; i < 4; i++) {
            motion.algorithm = algorithms[i];
            assertEquals(algorithms[i], expected[i],
                    analyzer.score(window(3), window(3), window(3), window(3), window(3), window(5)), 1e-3);
        }
    }

    @Test
    public void thresholdDetectsNearDetectsCoolsDownAndResets() {
        Motion motion = new Motion();
        // With threshold 10 and trigger 1, the expected codes are 0 for nothing yet, 1 for a
        // detection and 2 for a near detection.
        motion.threshold = 10;
        motion.trigger = 1;
        MotionAnalyzer analyzer = new MotionAnalyzer(motion);
        float[] scores = {5, 5, 5};
        int[] expected = {0, 1, 0};
        for (int i = 0; i < scores.length; i++) {
            // Two scores under 10 in a row give 1, and the third 5 gives 0 because the detection
            // puts the analyzer in cooldown.
            assertEquals(expected[i], analyzer.evaluateThreshold(scores[i]));
        }
        // 500 ms of main-looper time ends the cooldown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(analyzer.inCooldown);
        // 11 lies over 10 but under 11.5, which is 1.15 times the threshold, so two in a row give
        // 2. After the 20, two more scores of 5 are needed for a detection.
        scores = new float[]{11, 11, 5, 20, 5, 5};
        expected = new int[]{0, 2, 0, 0, 0, 1};
        for (int i = 0; i < scores.length; i++) {
            assertEquals(expected[i], analyzer.evaluateThreshold(scores[i]));
        }
    }

    @Test
    public void queuesKeepTheLowestScoreAndTheOlderOnATie() {
        Kiwi kiwi = new Kiwi(RuntimeEnvironment.getApplication());
        Motion motion = new Motion();
        motion.motionId = "punch";
        BufferData[] buffers = new BufferData[4];
        MergedTemplate[] templates = new MergedTemplate[4];
        float[] scores = {3, 2, 2, 5};
        // Scores 3, 2, 2, 5 keep entry 0, then 1, then still 1 because a tie keeps the older
        // entry, then 1 because 5 is higher.
        int[] kept = {0, 1, 1, 1};
        for (int i = 0; i < 4; i++) {
            buffers[i] = new BufferData();
            buffers[i].motionId = motion.motionId;
            buffers[i].score = scores[i];
            templates[i] = new MergedTemplate(motion, null, null, null, null, null, null, scores[i]);
            kiwi.addToMergeBufferQueue(buffers[i]);
            kiwi.addToTemplateQueue(templates[i], motion.motionId);
            assertSame(buffers[kept[i]], kiwi.mMergeBufferQueue.get("punch"));
            assertSame(templates[kept[i]], kiwi.mTemplateQueue.get("punch"));
        }
    }
}
