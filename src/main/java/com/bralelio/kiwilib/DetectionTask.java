/*
 * Scores one snapshot of the six sensor windows against one motion analyzer on a worker thread and
 * acts on the outcome. The constructor copies each deque into its own list, so later changes to
 * the handler's live windows do not affect the samples being scored. run reports the raw score
 * first. It then asks the analyzer's threshold check whether this is a detection (1), a near
 * detection (2) or neither, and uploads the buffer in the first two cases. The handler is held
 * weakly so a pending task does not keep it alive.
 */
package com.bralelio.kiwilib;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;

class DetectionTask implements Runnable {
	private static final String TAG = DetectionTask.class.getSimpleName();
    private MotionAnalyzer analyzer;
	private final DetectionCallback callback;
	private final ArrayList<Float> axSamples;
	private final ArrayList<Float> aySamples;
	private final ArrayList<Float> azSamples;
	private final ArrayList<Float> gxSamples;
	private final ArrayList<Float> gySamples;
	private final ArrayList<Float> gzSamples;
	private WeakReference<KiwiHandler> handlerRef;

	public DetectionTask(ArrayDeque<Float> axWindow, ArrayDeque<Float> ayWindow, ArrayDeque<Float> azWindow,
						 ArrayDeque<Float> gxWindow, ArrayDeque<Float> gyWindow, ArrayDeque<Float> gzWindow,
						 MotionAnalyzer analyzer, DetectionCallback callback, KiwiHandler handler) {
		axSamples = new ArrayList<>(axWindow);
		aySamples = new ArrayList<>(ayWindow);
		azSamples = new ArrayList<>(azWindow);
		gxSamples = new ArrayList<>(gxWindow);
		gySamples = new ArrayList<>(gyWindow);
		gzSamples = new ArrayList<>(gzWindow);
        this.analyzer = analyzer;
		this.callback = callback;
		this.handlerRef = new WeakReference<>(handler);
	}

	private KiwiHandler getHandler() {
		return handlerRef.get();
	}

	/**
	 * Uploads the copied samples with the given tags; BufferUploader sends nothing unless
	 * debugging is on.
	 */
	private void sendBuffer(float score, Motion motion, BufferData.Tags[] tags) {
		BufferData bufferData = new BufferData(motion, score, axSamples, aySamples, azSamples, gxSamples, gySamples, gzSamples, tags);
		BufferUploader.upload(bufferData);
	}

	@Override
	public void run() {
		float score = analyzer.score(axSamples, aySamples, azSamples, gxSamples, gySamples, gzSamples);
		Motion motion = analyzer.motion;
		DetectionInfo info = new DetectionInfo(motion, score);

		if(callback != null) {
			callback.onScoreAvailable(info);
		}

		int scoreStatus = analyzer.evaluateThreshold(score);

		if(scoreStatus == 1) {
			MergedTemplate template = new MergedTemplate(motion, axSamples, aySamples, azSamples, gxSamples, gySamples, gzSamples, score);
			if(Kiwi.singleton.calibrationEnabled) {
				Kiwi.singleton.addToTemplateQueue(template, motion.motionId);
				BufferData mergeData = new BufferData(motion, score, axSamples, aySamples, azSamples, gxSamples, gySamples, gzSamples, new BufferData.Tags[]{BufferData.Tags.MERGE_BUFFER});
				Kiwi.singleton.addToMergeBufferQueue(mergeData);
				// Setting recording makes the handler clear its windows on the next reading, so
				// the next score starts from fresh samples instead of reusing this motion's.
				getHandler().setRecording(true);
			}

			getHandler().markTime();
			sendBuffer(score, motion, new BufferData.Tags[0]);
			if(callback != null) {
				callback.onMotionDetected(info);
			}
		} else if(scoreStatus == 2) {
			sendBuffer(score, motion, new BufferData.Tags[]{BufferData.Tags.NEAR_DETECTION});
		}
	}
}
