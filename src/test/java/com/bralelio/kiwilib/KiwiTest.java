/*
 * Runs each public job of Kiwi end to end against the Python stub server, with KiwiExample.Host
 * standing in for Android: it starts and stops KiwiService and moves the main looper and the wall
 * clock forward. Each test begins from a new Kiwi singleton whose callback appends every score and
 * detection to lists that the test polls. await drives the host until a condition holds or ten
 * seconds pass, and most checks read lines the stub printed.
 */
package com.bralelio.kiwilib;

import android.os.Looper;

import com.bralelio.kiwilib.example.KiwiExample;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the library, run as an app runs them: Kiwi.with, the stub server and KiwiService
 * started as KiwiExample's host starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class KiwiTest {
    /**
     * The path resolves against the working directory, so tests must run from the directory that
     * holds src.
     */
    private static final String READINGS = "src/test/resources/readings.csv";

    @Rule
    public StubServer server = new StubServer();
    private KiwiExample.Host host;
    private Kiwi kiwi;
    private final List<DetectionInfo> scores = new CopyOnWriteArrayList<>();
    private final List<DetectionInfo> detections = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        // Without this reset, with would return an earlier test's instance, as the second with
        // call in withStartsKiwiService shows.
        Kiwi.singleton = null;
        host = new KiwiExample.Host();
        kiwi = Kiwi.with(host.context);
        kiwi.setCallback(new DetectionCallback() {
            @Override
            public void onMotionDetected(DetectionInfo result) {
                detections.add(result);
            }

            @Override
            public void onScoreAvailable(DetectionInfo result) {
                scores.add(result);
            }
        });
        // Lets the host start the KiwiService that Kiwi.with requested.
        host.run(0);
    }

    /**
     * Asserting after runUntil turns a ten-second timeout into a test failure.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        host.runUntil(condition);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The calibration test takes this count before stop and waits for it to drop.
     */
    private static long handlerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("ServiceStartArguments")).count();
    }

    /**
     * @return true when onUserInit ran on the main thread, or the error given to onError
     */
    private Object initUser(String password) throws InterruptedException {
        // The one-element array passes the callback's result to the polling lambda; Object holds
        // either a Boolean or the Throwable.
        final Object[] result = {null};
        kiwi.initUser("tester@example.com", password, new KiwiCallback() {
            @Override
            public void onUserInit() {
                result[0] = Looper.myLooper() == Looper.getMainLooper();
            }

            @Override
            public void onError(Throwable t) {
                result[0] = t;
            }
        });
        await(() -> result[0] != null);
        return result[0];
    }

    private void signInAndEnableAll() throws InterruptedException {
        assertEquals(true, initUser("kiwi123"));
        List<String> ids = new ArrayList<>();
        for (Motion motion : kiwi.getMotions()) {
            ids.add(motion.motionId);
        }
        kiwi.setEnabledMotions(ids);
        host.run(0);
    }

    /**
     * @return the refreshed motions, or the error given to onError
     */
    private Object refresh() throws InterruptedException {
        final Object[] result = {null};
        kiwi.refreshMotions(new RefreshMotionCallback() {
            @Override
            public void onMotionRefresh(List<Motion> motions) {
                result[0] = motions;
            }

            @Override
            public void onError(Throwable t) {
                result[0] = t;
            }
        });
        await(() -> result[0] != null);
        return result[0];
    }

    private void sendReadings() throws Exception {
        for (float[] data : KiwiExample.readings(READINGS)) {
            kiwi.sendData(data);
            host.run(20);
        }
    }

    @Test
    public void withStartsKiwiService() {
        assertSame(kiwi, Kiwi.with(host.context));
        assertNotNull(kiwi.mSensorDataListener.listener);
    }

    @Test
    public void initUserDownloadsNewestOfMergedMotions() throws Exception {
        assertEquals(true, initUser("kiwi123"));
        HashSet<String> ids = new HashSet<>();
        for (Motion motion : kiwi.getMotions()) {
            ids.add(motion.motionId);
        }
        assertEquals(new HashSet<>(Arrays.asList("punch-v3", "wave")), ids);
    }

    @Test
    public void setEnabledMotionsBuildsAnalyzersInListOrder() throws Exception {
        assertEquals(true, initUser("kiwi123"));
        List<Motion> motions = kiwi.getMotions();
        // The ids name motion 1, an unknown id, motion 0 and motion 1 again. The expected list is
        // getMotions itself, so the unknown id and the repeat drop out and the order follows
        // getMotions.
        kiwi.setEnabledMotions(Arrays.asList(motions.get(1).motionId, "unknown", motions.get(0).motionId, motions.get(1).motionId));
        host.run(0);
        assertEquals(motions, kiwi.enabledMotionList);

        kiwi.sendData(new float[]{0, 0, 1, 0, 0, 0});
        // One reading gives one score per enabled motion, and two scores for different motions
        // show that the repeated id built no second analyzer.
        await(() -> scores.size() == 2);
        assertNotEquals(scores.get(0).motion, scores.get(1).motion);
    }

    @Test
    public void sendDataScoresDetectsAndUploadsTheWindow() throws Exception {
        signInAndEnableAll();
        sendReadings();
        int readings = KiwiExample.readings(READINGS).size();
        // Every row is scored for both motions, hence twice the row count, and the file must yield
        // exactly one punch-v3 detection, uploaded with no tags.
        await(() -> scores.size() == 2 * readings && !detections.isEmpty());
        assertEquals(1, detections.size());
        assertEquals("punch-v3", detections.get(0).motion.motionId);
        await(() -> server.printed("buffer punch-v3 (Punch) tags=[] "));
    }

    @Test
    public void nearDetectionUploadsTaggedWindow() throws Exception {
        Motion motion = new Motion();
        motion.motionId = "near";
        motion.threshold = 1;
        motion.ax = new DataPoint[]{new DataPoint(0), new DataPoint(1)};
        // The same deque serves all six axes and only ax has a template. Calling run() executes
        // the task directly on the test thread.
        ArrayDeque<Float> window = new ArrayDeque<>(Arrays.asList(0f, 5f));
        // (5 - 1)^2 / 16 = 1: not under the threshold, but under 1.15 times it
        new DetectionTask(window, window, window, window, window, window, new MotionAnalyzer(motion), null, null).run();
        await(() -> server.printed("buffer near (None) tags=['NEAR_DETECTION'] score=1.0 samples=2"));
    }

    @Test
    public void sensorUnitsConvertSiReadings() throws Exception {
        kiwi.setDataCaptureEnabled(true);
        kiwi.setSensorUnits(SensorUnits.MS2_AND_RPS);
        // Under MS2_AND_RPS, 9.80665 m/s² becomes 1 G, -4.903325 becomes -0.5 G and π rad/s
        // becomes 180 °/s. The G_AND_DPS reading passes through unchanged, hence the zero
        // tolerance on 2 and 90.
        kiwi.sendData(new float[]{9.80665f, 0, -4.903325f, (float) Math.PI, 0, 0});
        kiwi.setSensorUnits(SensorUnits.G_AND_DPS);
        kiwi.sendData(new float[]{2, 0, 0, 90, 0, 0});
        BufferData buffer = kiwi.mDataCaptureBuffer;
        await(() -> buffer.gz.size() == 2);
        assertEquals(1, buffer.ax.get(0), 1e-6);
        assertEquals(-0.5, buffer.az.get(0), 1e-6);
        assertEquals(180, buffer.gx.get(0), 1e-4);
        assertEquals(2, buffer.ax.get(1), 0);
        assertEquals(90, buffer.gx.get(1), 0);
    }

    @Test
    public void calibrationMergesDetectionsOnStop() throws Exception {
        signInAndEnableAll();
        kiwi.setCalibrationEnabled(true);
        assertTrue(kiwi.isCalibrationEnabled());
        sendReadings();
        await(() -> !detections.isEmpty());
        // In calibration, the detection's score also sits in both the template queue and the
        // merge-buffer queue under the motion id.
        assertEquals(detections.get(0).score, kiwi.mTemplateQueue.get("punch-v3").score, 0);
        assertEquals(detections.get(0).score, kiwi.mMergeBufferQueue.get("punch-v3").score, 0);

        // The count is taken before stop, and the wait below needs it to fall.
        long running = handlerThreads();
        kiwi.stop();
        assertFalse(kiwi.isCalibrationEnabled());
        await(() -> server.printed("merged punch-v3 into") && server.printed("(Punch) added")
                && server.printed("buffer punch-v3 (Punch) tags=['MERGE_BUFFER']") && handlerThreads() < running);

        @SuppressWarnings("unchecked")
        List<Motion> motions = (List<Motion>) refresh();
        assertEquals(2, motions.size());
        for (Motion motion : motions) {
            if (motion.motionName.equals("Punch")) {
                assertEquals("punch-v3", motion.extra.originalMotionId);
                assertEquals(5, motion.threshold);
                assertEquals(6, motion.ax.length);
            }
        }
        // The restarted service has no motions enabled, so nothing is detected any more.
        sendReadings();
        host.run(500);
        assertEquals(1, detections.size());
    }

    @Test
    public void refreshMotionsClearsEnabledMotions() throws Exception {
        signInAndEnableAll();
        Object refreshed = refresh();
        // The callback gets the very list that getMotions returns, and refreshing empties the
        // enabled motions, so a later reading gives no score.
        assertSame(kiwi.getMotions(), refreshed);
        assertTrue(kiwi.enabledMotionList.isEmpty());
        kiwi.sendData(new float[]{0, 0, 1, 0, 0, 0});
        host.run(200);
        assertTrue(scores.isEmpty());

        // With the stub stopped by hand, the next refresh reaches onError as an
        // ExecutionException.
        server.after();
        assertTrue(refresh() instanceof ExecutionException);
    }

    @Test
    public void webSocketOptionRegistersDeviceAndLogsReadings() throws Exception {
        signInAndEnableAll();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        kiwi.setWebSocketOption(LoggingOptions.LOG_ENABLED);
        await(() -> server.printed("device a1b2c3d4e5f60718 ("));
        kiwi.sendData(new float[]{1, 0, 0, 0, 0, 0});
        // LOG_ENABLED both logs the reading as JSON and scores it on both motions.
        await(() -> server.printed("\"m_acc_x\":1.0") && scores.size() == 2);

        kiwi.setWebSocketOption(LoggingOptions.LOG_ONLY);
        kiwi.sendData(new float[]{2, 0, 0, 0, 0, 0});
        await(() -> server.printed("\"m_acc_x\":2.0"));
        host.run(200);
        // LOG_ONLY logged the second reading, but after 200 ms there are still only two scores, so
        // it was not scored.
        assertEquals(2, scores.size());

        kiwi.setWebSocketOption(LoggingOptions.LOG_DISABLED);
        kiwi.sendData(new float[]{3, 0, 0, 0, 0, 0});
        await(() -> scores.size() == 4);
        host.run(200);
        // LOG_DISABLED scores the third reading but never logs it.
        assertFalse(server.printed("\"m_acc_x\":3.0"));
    }

    @Test
    public void debuggingOffLogsAndUploadsNothing() throws Exception {
        signInAndEnableAll();
        // Debugging starts on, since KiwiService logged during sign-in. With it off, a detection
        // still occurs but leaves no KiwiHandler or MotionAnalyzer log and no buffer upload.
        assertFalse(ShadowLog.getLogsForTag("KiwiService").isEmpty());
        kiwi.setDebugging(false);
        ShadowLog.clear();
        sendReadings();
        await(() -> !detections.isEmpty());
        host.run(500);
        assertTrue(ShadowLog.getLogsForTag("KiwiHandler").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("MotionAnalyzer").isEmpty());
        assertFalse(server.printed("buffer"));
    }

    @Test
    public void dataCaptureUploadsReadingsWithDetails() throws Exception {
        assertEquals(true, initUser("kiwi123"));
        kiwi.setDataCaptureEnabled(true);
        // This first stop comes before any reading, and the last assertion expects no upload
        // labelled Nothing.
        kiwi.stopDataCapture("Nothing", "30", "180", "Pro", "Right", null);
        HashMap<String, String> extras = new HashMap<>();
        extras.put("court", "clay");
        for (float[] data : KiwiExample.readings(READINGS).subList(0, 3)) {
            kiwi.sendData(data);
        }
        await(() -> kiwi.mDataCaptureBuffer.gz.size() == 3);
        kiwi.stopDataCapture("Serve", "30", "180", "Pro", "Right", extras);
        // The details return as the extra object with the app's map under app_extras, and the
        // window is uploaded with the DATA_CAPTURE tag and score 0.
        await(() -> server.printed("buffer None (Serve) tags=['DATA_CAPTURE'] score=0.0 samples=3 extra={\"age\": \"30\", "
                + "\"app_extras\": {\"court\": \"clay\"}, \"handedness\": \"Right\", \"height\": \"180\", \"skill\": \"Pro\"}"));
        assertFalse(server.printed("(Nothing)"));
    }

    @Test
    public void refusals() throws Exception {
        Kiwi.singleton = null;
        assertThrows(IllegalArgumentException.class, () -> Kiwi.with(null));
        // Until its service start is run, a fresh Kiwi refuses sendData, getMotions and
        // refreshMotions with IllegalStateException.
        kiwi = Kiwi.with(host.context);
        // The host has not started KiwiService for this instance yet.
        assertThrows(IllegalStateException.class, () -> kiwi.sendData(new float[6]));
        assertThrows(IllegalStateException.class, () -> kiwi.getMotions());
        assertThrows(IllegalStateException.class, () -> kiwi.refreshMotions(null));
        // A wrong password reaches onError as an ExecutionException, and signing in afterwards
        // still works.
        assertTrue(initUser("wrong") instanceof ExecutionException);

        assertEquals(true, initUser("kiwi123"));
        assertThrows(IllegalArgumentException.class, () -> kiwi.stopDataCapture("", "30", "180", "Pro", "Right", null));
    }
}
