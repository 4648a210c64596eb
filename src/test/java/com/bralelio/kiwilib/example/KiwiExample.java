/*
 * Drives kiwilib through its public API under Robolectric the way an app would and prints the
 * outcome: sign in, list and enable every motion, feed a CSV of readings twenty milliseconds
 * apart, then stop. Host stands in for Android, turning the library's service start and stop
 * requests into a KiwiService lifecycle while advancing both clocks. KiwiTest reuses Host and
 * readings. System properties can override the user, the password and the readings path.
 */
package com.bralelio.kiwilib.example;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.bralelio.kiwilib.DetectionCallback;
import com.bralelio.kiwilib.DetectionInfo;
import com.bralelio.kiwilib.Kiwi;
import com.bralelio.kiwilib.KiwiCallback;
import com.bralelio.kiwilib.KiwiService;
import com.bralelio.kiwilib.Motion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs kiwilib as an app would, with Robolectric as Android: signs in, enables every motion, sends
 * the readings of a file and prints what is detected.
 */
@RunWith(RobolectricTestRunner.class)
public class KiwiExample {

    /**
     * The host's part: what Android does for the library.
     */
    public static class Host {
        public final Application context = RuntimeEnvironment.getApplication();
        private ServiceController<KiwiService> service;
        private int startId;

        public Host() {
            // Sets a fixed ANDROID_ID, which KiwiTest expects in the device line the stub prints.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        }

        /**
         * Lets the given time pass, on the wall clock and on the main looper's, then starts and
         * stops KiwiService as the library asked.
         */
        public void run(long millis) throws InterruptedException {
            // The real sleep gives background threads time, while idleFor advances the main
            // looper's clock and runs the tasks due by then.
            Thread.sleep(millis);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            ShadowApplication application = shadowOf(context);
            // Each queued start intent runs in turn with a rising startId, and the first one also
            // creates the service.
            for (Intent start; (start = application.getNextStartedService()) != null; ) {
                if (service == null) {
                    service = Robolectric.buildService(KiwiService.class, start).create();
                }
                service.withIntent(start).startCommand(0, ++startId);
            }
            // Only one stop request is taken per call, and dropping the controller makes a later
            // start build a new service.
            if (application.getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
            }
        }

        /**
         * Runs the host until done, for ten seconds at most.
         */
        public void runUntil(BooleanSupplier done) throws InterruptedException {
            // Runs at most 1000 rounds of 10 ms, about ten seconds of sleep, and stops as soon as
            // done holds.
            for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
                run(10);
            }
        }
    }

    /**
     * Reads a file of sensor readings: six comma-separated numbers a row.
     */
    public static List<float[]> readings(String path) throws IOException {
        List<float[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path))) {
            // Each row needs six values and extra ones are ignored. A short row throws
            // ArrayIndexOutOfBoundsException and a blank one throws NumberFormatException.
            String[] values = line.split(",");
            float[] data = new float[6];
            for (int i = 0; i < 6; i++) {
                data[i] = Float.parseFloat(values[i].trim());
            }
            rows.add(data);
        }
        return rows;
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();

        // The app's part, through the library's public API.
        Kiwi kiwi = Kiwi.with(host.context);
        // Starts the KiwiService that the library requested before signing in.
        host.run(0);
        // done[0] marks success and done[1] an error, so the wait ends on either.
        final boolean[] done = {false, false};
        kiwi.initUser(System.getProperty("example.user", "tester@example.com"),
                System.getProperty("example.password", "kiwi123"), new KiwiCallback() {
                    @Override
                    public void onUserInit() {
                        done[0] = true;
                    }

                    @Override
                    public void onError(Throwable t) {
                        System.out.println("error: " + t);
                        done[1] = true;
                    }
                });
        host.runUntil(() -> done[0] || done[1]);
        // If sign-in failed or timed out, the example ends here without enabling anything.
        if (!done[0]) {
            return;
        }

        List<String> ids = new ArrayList<>();
        for (Motion motion : kiwi.getMotions()) {
            System.out.println("motion " + motion.motionId + ": " + motion.motionName);
            ids.add(motion.motionId);
        }
        kiwi.setCallback(new DetectionCallback() {
            @Override
            public void onMotionDetected(DetectionInfo result) {
                System.out.println("detected " + result.motion.motionName + ", score " + result.score);
            }
        });
        kiwi.setEnabledMotions(ids);
        host.run(0);

        for (float[] data : readings(System.getProperty("example.readings", "src/test/resources/readings.csv"))) {
            kiwi.sendData(data);
            host.run(20);
        }
        // Half a second lets late detections print. The run after stop lets the host act on the
        // stop request and destroy the service.
        host.run(500);
        kiwi.stop();
        host.run(500);
    }
}
