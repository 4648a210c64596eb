package com.bralelio.kiwilib;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public class KiwiService extends Service {

    private static final String logTag = KiwiService.class.getSimpleName();
    private Looper looper;
    private KiwiHandler handler;

    private void sendReading(SensorReading reading) {
        // Message code 1 carries one SensorReading. If the looper no longer accepts messages, the
        // service stops itself.
        Message msg = handler.obtainMessage(1);
        msg.obj = reading;
        boolean success = handler.sendMessage(msg);
        if( !success ) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started service, not a bound service
        return null;
    }

    @Override
    public void onCreate() {
        // Readings are processed on this background thread, not on the main thread where
        // onStartCommand runs.
        HandlerThread thread = new HandlerThread(
                "ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new KiwiHandler(looper, this);
        Logger.debugLog( logTag, logTag+": onCreate" );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        looper.quitSafely();
        // The listener sends to this service's handler, so the next service installs its own.
        Kiwi.singleton.mSensorDataListener.listener = null;
        Logger.debugLog(logTag, logTag+": onDestroy");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debugLog( logTag, logTag+": onStartCommand" );

        // Reads Kiwi.singleton, so the service must be started through Kiwi. The callback is
        // refreshed on every start, but the listener is installed only once for each service.
        handler.setCallback(Kiwi.singleton.mCallback);
        if( Kiwi.singleton.mSensorDataListener.listener == null ) {
            // Each reading is tagged with the device id used for registration.
            final String deviceId = DeviceRegistrar.deviceId(this);
            Kiwi.singleton.mSensorDataListener.listener =
                    new SensorDataListener.DataListener() {
                        @Override
                        public void onDataReceived(float[] data) {
                            SensorReading reading = new SensorReading(deviceId, data, Kiwi.singleton.sensorUnits);
                            sendReading(reading);
                        }
                    };
        }

        // A non-empty enabled list builds analyzers for those motions. An empty list only rebuilds
        // groups.
        if( !Kiwi.singleton.enabledMotionList.isEmpty() )
            handler.initAnalyzers(Kiwi.singleton.enabledMotionList);
        else {
            handler.rebuildGroups();
        }

        return START_NOT_STICKY; // android will NOT restart the service if it is killed
    }

}
