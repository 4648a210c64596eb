package com.bralelio.kiwilib;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Main entry point of the library
 */
public class Kiwi {

    private static final String TAG = Kiwi.class.getSimpleName();

    /**
     * A map containing merged motion templates pending to be submitted to the server
     */
    HashMap<String, MergedTemplate> mTemplateQueue;

    /**
     * A map containing information on motions pending to be submitted to the server
     */
    HashMap<String, BufferData> mMergeBufferQueue;

    /**
     * A BufferData instance used for storing captured data
     */
    BufferData mDataCaptureBuffer;

    /**
     * The callback object associated with the {@link #setCallback(DetectionCallback)} call
     */
    DetectionCallback mCallback;

    /**
     * A SensorDataListener object used to forward sensor data to the detection engine
     */
    SensorDataListener mSensorDataListener;

    /**
     * Package-wide instance that KiwiService, Logger and DeviceRegistrar read directly. It stays
     * null until with() runs.
     */
    static volatile Kiwi singleton = null;

    /**
     * Turn debugging on/off
     */
    boolean debugging = true;

    /**
     * A list containing all the motions downloaded from the server
     */
    List<Motion> motionList;

    /**
     * A list containing the {@link Motion} objects to be detected
     */
    List<Motion> enabledMotionList;

    /**
     * A {@link Credentials} instance containing information about the user
     */
    Credentials user;

    /**
     * An option to enable or disable the logging of data to the server
     */
    LoggingOptions webSocketEnabled;

    /**
     * An option to set the sensor units. Available options are:
     * G + Degrees/s or SI units, which is accelerometer in m/s^2 and gyro in rad/s
     */
    SensorUnits sensorUnits = SensorUnits.G_AND_DPS;

    /**
     * A boolean value associated with {@link #setCalibrationEnabled(boolean)}
     */
    boolean calibrationEnabled = false;

    /**
     * A boolean value associated with {@link #setDataCaptureEnabled(boolean)}
     */
    boolean dataCaptureEnabled = false;

    final Context mContext;


    /**
     * Constructor for Kiwi
     *
     * @param context The application context.
     */
    Kiwi(Context context) {
        // Builder passes the application context, so the library never holds on to an Activity.
        mContext = context;

        mSensorDataListener = new SensorDataListener();
        motionList = new ArrayList<>();
        enabledMotionList = new ArrayList<>();

        // The service is started here and again whenever the enabled motions change.
        startKiwiService(context);
    }

    private void checkUserInit() {
        if(user == null) {
            throw new IllegalStateException("Must initialize user with userInit() before calling this method");
        }
    }

    private void startKiwiService(Context context) {
        context.startService(new Intent(context, KiwiService.class));
    }

    /**
     * Get the singleton instance of Kiwi. You are REQUIRED to call this method in order to initialize the library.
     * The application context is extracted from the given context.
     *
     * @param context the Application context
     * @return The Kiwi singleton instance
     */
    public static Kiwi with(Context context) {
        if (singleton == null) {
            // The second null check inside the lock lets only one of several racing callers build
            // the instance.
            synchronized (Kiwi.class) {
                if (singleton == null) {
                    singleton = new Kiwi.Builder(context).build();
                }
            }
        }
        return singleton;
    }

    /**
     * For each motion id, keeps the buffer with the lowest score. An equal score does not replace
     * the current buffer.
     */
    void addToMergeBufferQueue(BufferData bufferData) {
        if (mMergeBufferQueue == null)
            mMergeBufferQueue = new HashMap<>();

        BufferData oldBufferData = mMergeBufferQueue.get(bufferData.motionId);
        if (oldBufferData == null || oldBufferData.score > bufferData.score) {
            mMergeBufferQueue.put(bufferData.motionId, bufferData);
        }
    }

    /**
     * Same rule as the buffer queue: for each key, the template with the lower score wins and ties
     * keep the older one.
     */
    void addToTemplateQueue(MergedTemplate mergedTemplate, String key) {
        if (mTemplateQueue == null)
            mTemplateQueue = new HashMap<>();

        MergedTemplate oldTemplate = mTemplateQueue.get(key);
        if (oldTemplate == null || oldTemplate.score > mergedTemplate.score) {
            mTemplateQueue.put(key, mergedTemplate);
        }
    }

    /**
     * @return a list of motions that were downloaded from the server
     */
    public List<Motion> getMotions() {
        checkUserInit();
        return motionList;
    }

    /**
     * Initialize a user with username and password and download the user's motions.
     *
     * @param username the username
     * @param password the password
     * @param initCallback a {@link KiwiCallback} object containing callback methods for different events
     */
    public void initUser(final String username, final String password, final KiwiCallback initCallback) {
        // Both callbacks are posted to the main looper, so callers receive them on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The user is assigned before the motions are fetched. If that fetch fails,
                    // the user stays set while motionList keeps its previous value.
                    singleton.user = SignInFetcher.signIn(username, password);
                    singleton.motionList = MotionFetcher.fetchMotions(singleton.user);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            initCallback.onUserInit();
                        }
                    });
                } catch (final ExecutionException | InterruptedException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            initCallback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * @return <code>true</code> if calibration mode is enabled, <code>false</code> otherwise
     */
    public boolean isCalibrationEnabled() {
        return calibrationEnabled;
    }

    boolean isDataCaptureEnabled() {
        return dataCaptureEnabled;
    }

    /**
     * Download the list of motions from the server again, reset the enabled motions and call the methods in {@link RefreshMotionCallback}
     * @param refreshMotionCallback a {@link RefreshMotionCallback} object containing callback methods for motion updates
     */
    public void refreshMotions(final RefreshMotionCallback refreshMotionCallback) {
        // Throws right away on the calling thread if there is no user, before any thread is
        // started.
        checkUserInit();

        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    motionList = MotionFetcher.fetchMotions(user);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread. An empty id list clears every enabled
                            // motion and restarts the service, which then rebuilds groups instead
                            // of analyzers.
                            setEnabledMotions(new ArrayList<String>());
                            refreshMotionCallback.onMotionRefresh(motionList);
                        }
                    });
                } catch (final ExecutionException | InterruptedException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshMotionCallback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Send data to the detection engine.
     *
     * @param data the data received from the IMU sensor
     */
    public void sendData(float[] data) {
        // The listener is installed only by KiwiService.onStartCommand. Data sent before the
        // service has started, or after it is destroyed, is rejected.
        if (mSensorDataListener.listener == null)
            throw new IllegalStateException("Detection engine is not available. You might need to call with() and initialize the library.");

        mSensorDataListener.listener.onDataReceived(data);
    }

    /**
     * Enables or disables calibration mode for Motions. Calibration mode will be automatically disabled after a stop() call
     *
     * @param calibrationEnabled <code>true</code> to enable calibration mode, <code>false</code> to disable it
     */
    public void setCalibrationEnabled(boolean calibrationEnabled) {
        this.calibrationEnabled = calibrationEnabled;
    }

    /**
     * Setup callback methods for gesture detection
     * @param callback a {@link DetectionCallback} containing callback methods for gesture detection
     */
    public void setCallback(DetectionCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Replaces the buffer on every call, including disable, so anything captured so far is
     * discarded.
     */
    void setDataCaptureEnabled(boolean dataCaptureEnabled) {
        this.dataCaptureEnabled = dataCaptureEnabled;
        this.mDataCaptureBuffer = new BufferData();
    }

    /**
     * Enable or disable debugging information in the console. This is set to true by default
     *
     * @param debugging <code>true</code> to enable debugging, <code>false</code> to disable it
     */
    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    /**
     * Setup the list of motions to be used for detection. Only ids of motions in the downloaded
     * (or refreshed) list of {@link Motion} are used.
     *
     * @param motionIds a list containing the {@link Motion} ids to be used for detection
     */
    public void setEnabledMotions(List<String> motionIds) {
        checkUserInit();

        // Enabled motions follow the order of motionList. Unknown ids are ignored, and duplicate
        // ids add a motion only once.
        enabledMotionList.clear();
        for(Motion m : motionList) {
            if(motionIds.contains(m.motionId)) {
                enabledMotionList.add(m);
            }
        }

        // Starting the running service again delivers a new onStartCommand, which reloads the
        // analyzers for the new list.
        startKiwiService(mContext);
    }

    /**
     * Customize the unit of the accelerometer/gyroscope sensors. Available options are:
     * G + Degrees/s or SI units, which is accelerometer in m/s^2 and gyro in rad/s
     *
     * @param sensorUnits a enum value choosing the sensor units. G + Degrees/s or SI units, which is accelerometer in m/s^2 and gyro in rad/s
     */
    public void setSensorUnits(SensorUnits sensorUnits) {
        this.sensorUnits = sensorUnits;
    }

    /**
     * Enable or disable logging data to the server. This also registers the current device
     * with the server.
     *
     * @param enabled a {@link LoggingOptions} enumeration object
     */
    public void setWebSocketOption(LoggingOptions enabled) {
        checkUserInit();

        // Registration uses the session token of the signed-in user, and checkUserInit has already
        // rejected a null user.
        webSocketEnabled = enabled;
        if(user != null) {
            DeviceRegistrar.registerDevice();
        }
    }

    /**
     * Finish the detection cycle. This submits the queued templates and buffers and stops the
     * detection service. This method MUST be called at some point.
     */
    public void stop() {
        // The queues are submitted before the service stops. submitTemplateQueue also turns
        // calibration mode off.
        submitTemplateQueue();
        submitBufferQueue();

        Intent intent = new Intent(mContext, KiwiService.class);
        mContext.stopService(intent);
    }

    /**
     * Stop the data capture routine. This must be called in order to explicitly notify the library
     * that your data collection is done and the collected data can be uploaded to the server.
     *
     * @param motionName the name of the collected motion
     * @param age the age of the subject holding the sensor
     * @param height the height of the subject holding the sensor
     * @param skill the "skill" of the subject holding the sensor. "Newbie", "Amateur", "Pro", etc.
     * @param handedness the handedness of the subject holding the sensor. "Left" or "Right"
     * @param appExtra an extra HashMap used in case you need to put other information
     */
    void stopDataCapture(String motionName, String age, String height, String skill, String handedness, HashMap<String, String> appExtra) {
        checkUserInit();

        if(motionName == null || motionName.isEmpty()) {
            throw new IllegalArgumentException("Motion name cannot be empty or null");
        }

        // Returns without error when capture is off or nothing was captured. In that case the
        // flags and buffer are left as they are.
        if(!dataCaptureEnabled || mDataCaptureBuffer == null || mDataCaptureBuffer.ax.size() <= 0)
            return;

        mDataCaptureBuffer.motionName = motionName;
        mDataCaptureBuffer.extra.age = age;
        mDataCaptureBuffer.extra.height = height;
        mDataCaptureBuffer.extra.skill = skill;
        mDataCaptureBuffer.extra.handedness = handedness;
        mDataCaptureBuffer.extra.appExtras = appExtra;
        mDataCaptureBuffer.addTag(BufferData.Tags.DATA_CAPTURE);

        BufferUploader.upload(mDataCaptureBuffer);
        // After upload the buffer is dropped and capture disabled. setDataCaptureEnabled must be
        // called again to capture more.
        mDataCaptureBuffer = null;
        dataCaptureEnabled = false;
    }

    void submitBufferQueue() {
        if (mMergeBufferQueue == null || mMergeBufferQueue.isEmpty())
            return;

        // Sends one upload per motion id, then empties the queue so a later stop() does not send
        // them again.
        for(String key : mMergeBufferQueue.keySet()) {
            BufferUploader.upload(mMergeBufferQueue.get(key));
        }
        mMergeBufferQueue.clear();
    }

    void submitTemplateQueue() {
        if (mTemplateQueue != null && !mTemplateQueue.isEmpty()) {
            MotionFetcher.submitTemplates(mTemplateQueue);
            mTemplateQueue.clear();
        }

        // Runs even when there is nothing to submit, so every stop() ends calibration mode.
        calibrationEnabled = false;
    }

    static class Builder {
        private final Context context;

        Builder(Context context) {
            // Fails early here, since getApplicationContext on a null context would throw anyway.
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null");
            }
            this.context = context.getApplicationContext();
        }

        Kiwi build() {
            return new Kiwi(context);
        }

    }
}
