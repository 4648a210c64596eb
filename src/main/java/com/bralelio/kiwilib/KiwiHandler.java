/*
 * Receives sensor readings on a looper thread and turns them into sliding windows that are scored
 * against each enabled motion. Detection runs only after initAnalyzers has built one
 * MotionAnalyzer per motion and sized the six windows to the longest template. For each reading,
 * handleMessage may forward it as JSON over UDP, append it to the global capture buffer, or push
 * it into the windows and submit one DetectionTask per analyzer to the thread pool. DetectionTask
 * writes back through setRecording and markTime from worker threads.
 */
package com.bralelio.kiwilib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class KiwiHandler extends Handler {
	private static final String TAG = KiwiHandler.class.getSimpleName();
	private final WeakReference<KiwiService> serviceRef;
    private ArrayList<MotionAnalyzer> analyzers;
	private MotionGroups groups;
	private ArrayDeque<Float> axWindow;
	private ArrayDeque<Float> ayWindow;
	private ArrayDeque<Float> azWindow;
	private ArrayDeque<Float> gxWindow;
	private ArrayDeque<Float> gyWindow;
	private ArrayDeque<Float> gzWindow;
	private DetectionCallback callback;
    private SocketSender socketSender;
	private ThreadPool executor;
	/**
	 * Length of the longest template's ax series; it is never reset, so it only grows across
	 * initAnalyzers calls.
	 */
	private int maxWindow;
	private boolean recording;
	/**
	 * Wall-clock milliseconds of the most recent detection, set by markTime.
	 */
	long lastMotionTime;

	public KiwiHandler(Looper looper, KiwiService service) {
		super(looper);
		serviceRef = new WeakReference<>(service);
		if(executor == null) {
			executor = new ThreadPool();
		}
        if(socketSender == null) {
            // If the UDP socket cannot be opened, socketSender stays null and readings are simply
            // not forwarded.
            try {
                socketSender = new SocketSender();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Clearing analyzers here stops detection in handleMessage until initAnalyzers fills the list
	 * again.
	 */
	public void rebuildGroups() {
        if(analyzers != null) {
            analyzers.clear();
        }

		HashMap<String, OrientationGroup> oGroups = new HashMap<String, OrientationGroup>();

		// Motions are grouped by their orientation string; the first motion with a new string
		// creates the group and supplies its three orientation values.
		for(Motion m : Kiwi.singleton.motionList) {
			String oStr = m.getOrientationString();
			if(!oGroups.containsKey(oStr)) {
				oGroups.put(oStr, new OrientationGroup(m.orientation[0], m.orientation[1], m.orientation[2], m));
			} else {
				OrientationGroup oGroup = oGroups.get(oStr);
				oGroup.motions.add(m);
			}
		}

		groups = new MotionGroups(oGroups);
	}

    public void setCallback(DetectionCallback callback) {
        this.callback = callback;
    }

    /*
     * Initialize array of motion analyzers to compare against sensor values
     * */
    public void initAnalyzers(List<Motion> motions) {
        // An empty list leaves the previous analyzers and windows in place.
        if(motions.size() > 0) {
            this.analyzers = new ArrayList<MotionAnalyzer>(motions.size());
            for (Motion motion : motions) {
                MotionAnalyzer analyzer = new MotionAnalyzer(motion);
                this.analyzers.add(analyzer);
				if (maxWindow < motion.ax.length) {
					maxWindow = motion.ax.length;
				}
                Logger.debugLog(TAG, "enabled motion: " + motion.motionName);
            }
			this.axWindow = new ArrayDeque<Float>(maxWindow);
			this.ayWindow = new ArrayDeque<Float>(maxWindow);
			this.azWindow = new ArrayDeque<Float>(maxWindow);
			this.gxWindow = new ArrayDeque<Float>(maxWindow);
			this.gyWindow = new ArrayDeque<Float>(maxWindow);
			this.gzWindow = new ArrayDeque<Float>(maxWindow);
            Logger.debugLog(TAG, "initialized analyzers");
        }
    }

	public void setRecording(boolean val) {
		recording = val;
	}
	public void markTime() {
		lastMotionTime = System.currentTimeMillis();
	}

    @Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
			// sensor value
			case 1:
				Logger.debugLog(TAG, "received sensor value");
				SensorReading sensorReading = (SensorReading)msg.obj;

				if(Kiwi.singleton.webSocketEnabled == LoggingOptions.LOG_ENABLED || Kiwi.singleton.webSocketEnabled == LoggingOptions.LOG_ONLY) {
					SocketSender.SendTask sendTask = new SocketSender.SendTask(sensorReading.toJson());
					if(socketSender != null) {
						socketSender.send(sendTask);
					}

					//If only the web socket is enabled, don't do any other data tasks.
					if(Kiwi.singleton.webSocketEnabled == LoggingOptions.LOG_ONLY && !Kiwi.singleton.dataCaptureEnabled) {
						break;
					}
				}

				// While data capture is on, readings are only recorded and no detection is run.
				if(Kiwi.singleton.dataCaptureEnabled) {
					BufferData buff = Kiwi.singleton.mDataCaptureBuffer;
					buff.ax.add(sensorReading.mAccX);
					buff.ay.add(sensorReading.mAccY);
					buff.az.add(sensorReading.mAccZ);
					buff.gx.add(sensorReading.mGyroX);
					buff.gy.add(sensorReading.mGyroY);
					buff.gz.add(sensorReading.mGyroZ);
				} else if(analyzers != null && analyzers.size() > 0) {
					//Used synchronized here to help operations stay thread-safe.
					synchronized(this) {
						// A detection during calibration sets recording; discarding the windows
						// here keeps the samples of that motion out of the next scores.
						if(recording) {
							axWindow.clear();
							ayWindow.clear();
							azWindow.clear();
							gxWindow.clear();
							gyWindow.clear();
							gzWindow.clear();
							setRecording(false);
						}
						// Evicts oldest samples until one slot remains, e.g. with maxWindow 50 and
						// 50 samples held, one is dropped, so the window is back at 50 after the
						// append.
						while(axWindow != null && axWindow.size() >= maxWindow) {
							axWindow.pollFirst();
							ayWindow.pollFirst();
							azWindow.pollFirst();
							gxWindow.pollFirst();
							gyWindow.pollFirst();
							gzWindow.pollFirst();
						}

						axWindow.offerLast(sensorReading.mAccX);
						ayWindow.offerLast(sensorReading.mAccY);
						azWindow.offerLast(sensorReading.mAccZ);
						gxWindow.offerLast(sensorReading.mGyroX);
						gyWindow.offerLast(sensorReading.mGyroY);
						gzWindow.offerLast(sensorReading.mGyroZ);
						for (int i = 0; i < analyzers.size(); i++) {
							try {
								final MotionAnalyzer analyzer = analyzers.get(i);
								// Each task copies the windows in its constructor, which runs
								// inside the synchronized block, so every analyzer sees the same
								// snapshot.
								DetectionTask task = new DetectionTask(axWindow, ayWindow, azWindow, gxWindow, gyWindow, gzWindow, analyzer, callback, this);
								executor.submit(task);
							} catch (ArrayIndexOutOfBoundsException e) {
								//analyzers changed
							}
						}
					}
				}

				break;
		}
	}
}
