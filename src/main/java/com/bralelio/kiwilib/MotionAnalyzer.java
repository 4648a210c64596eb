/*
 * Compares a window of sensor samples with one motion template using dynamic time warping and
 * turns the resulting distances into detection decisions. score picks a scoring variant from the
 * motion's algorithm string. Every variant ends in dtwDistance against the template's DataPoint
 * series, with each squared error divided by a lambda. evaluateThreshold keeps counters across
 * calls, so it depends on the sequence of scores it is given, and it starts a cooldown on the main
 * looper after each detection.
 */
package com.bralelio.kiwilib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

class MotionAnalyzer {
	private final DataPoint[] axPoints;
	private final DataPoint[] ayPoints;
	private final DataPoint[] azPoints;
	private final DataPoint[] gxPoints;
	private final DataPoint[] gyPoints;
	private final DataPoint[] gzPoints;
	private static final String TAG = MotionAnalyzer.class.getSimpleName();
    private int triggerCount;
	private int nearCount;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * True from a detection until resetCooldown runs timeGap seconds later; while set, no score
	 * counts toward detection or near detection.
	 */
	boolean inCooldown;
	Runnable resetCooldown = new Runnable() {
		@Override
		public void run() {
			inCooldown = false;
		}
	};
	Motion motion;

	public MotionAnalyzer(Motion motion) {
		this.motion = motion;
		axPoints = this.motion.ax;
		ayPoints = this.motion.ay;
		azPoints = this.motion.az;
		gxPoints = this.motion.gx;
		gyPoints = this.motion.gy;
		gzPoints = this.motion.gz;
	}

	public static float squaredDiff(float sensorValue, float motionValue) {
		return (sensorValue - motionValue) * (sensorValue - motionValue);
	}

	public static float minOf3(float a, float b, float c) {
		return Math.min(Math.min(a, b), c);
	}

    /**
     * Fills a cumulative cost table where D0[i][j] is the cheapest alignment of S up to i with T
     * up to j. Row 0 and column 0 are Float.MAX_VALUE except D0[0][0] = 0, so the first element of
     * each sequence is never compared. For n = 3, m = 2: D0[1][1] = cost(1,1) and D0[2][1] =
     * cost(1,1) + cost(2,1), which is returned. Empty input returns 0, but a single-element S with
     * a longer T returns Float.MAX_VALUE.
     */
    public static float dtwDistance(List<Float> S, DataPoint[] T, float motionLambda) {
        int n = S.size();
        int m = T.length;
        float[][] D0 = new float[n][m];

        if (n > 0 && m > 0) {
            for (int i = 0; i < n; i++) {
                D0[i][0] = Float.MAX_VALUE;
            }
            for (int i = 1; i < m; i++) {
                D0[0][i] = Float.MAX_VALUE;
            }
            D0[0][0] = 0;
        }

        for (int i = 1; i < n; i++) {
            for (int j = 1; j < m; j++) {
                float localCost;

                // An ARRAY point matches whichever of its values is closest, so the smallest cost
                // is used.
                if(T[j].type == DataPoint.Type.ARRAY) {
                    float minLocalCost = Float.MAX_VALUE;
                    for (int k = 0; k < T[j].values.length; k++) {
                        float tempLocalCost = squaredDiff(S.get(i), T[j].values[k]) / motionLambda;
                        if(minLocalCost > tempLocalCost) {
                            minLocalCost = tempLocalCost;
                        }
                    }

                    localCost = minLocalCost;
                } else {
                    localCost = squaredDiff(S.get(i), T[j].value) / motionLambda;
                }

                D0[i][j] = localCost + minOf3(D0[i-1][j], D0[i][j-1], D0[i-1][j-1]);
            }
        }

		if(n > 0 && m > 0) {
			return D0[n - 1][m - 1];
		} else {
			return 0;
		}
    }

    private float summationScore(ArrayList<Float> ax, ArrayList<Float> ay, ArrayList<Float> az, ArrayList<Float> gx, ArrayList<Float> gy, ArrayList<Float> gz) {
        //Analyze DTW of accelerometer and gyro values
        int i;
        ArrayList<Float> summation = new ArrayList<Float>();

        for (i = 0; i < ax.size(); i++) {
            // Each sample collapses the six channels into one lambda-weighted value scaled by 500,
            // and that single series is matched against the ax template with lambda 1000.
            float v = ax.get(i) / motion.axLambda + ay.get(i) / motion.ayLambda + az.get(i) / motion.azLambda + gx.get(i) / motion.gxLambda + gy.get(i) / motion.gyLambda + gz.get(i) / motion.gzLambda;
			v *= 500.0f;
			summation.add(v);
        }

        return dtwDistance(summation, axPoints, 1000);
    }

	private float powerSumScore(ArrayList<Float> ax, ArrayList<Float> ay, ArrayList<Float> az, ArrayList<Float> gx, ArrayList<Float> gy, ArrayList<Float> gz) {
		//Analyze DTW of accelerometer and gyro values
		int i;
		ArrayList<Float> axSummation = new ArrayList<Float>();
		ArrayList<Float> aySummation = new ArrayList<Float>();
		ArrayList<Float> azSummation = new ArrayList<Float>();
		ArrayList<Float> gxSummation = new ArrayList<Float>();
		ArrayList<Float> gySummation = new ArrayList<Float>();
		ArrayList<Float> gzSummation = new ArrayList<Float>();

		float totalSum[] = {0,0,0,0,0,0};
		// Running totals turn each channel into its cumulative sum, e.g. ax samples 1, 2, 3 become
		// 1, 3, 6, before the per-channel comparison.
		for (i = 0; i < ax.size(); i++) {
            totalSum[0] += ax.get(i);
			axSummation.add(totalSum[0]);

            totalSum[1] += ay.get(i);
			aySummation.add(totalSum[1]);

            totalSum[2] += az.get(i);
			azSummation.add(totalSum[2]);

            totalSum[3] += gx.get(i);
			gxSummation.add(totalSum[3]);

            totalSum[4] += gy.get(i);
			gySummation.add(totalSum[4]);

            totalSum[5] += gz.get(i);
			gzSummation.add(totalSum[5]);
		}

		return combinedDistance(axSummation,aySummation,azSummation,gxSummation,gySummation,gzSummation);
	}

	private float combinedDistance(ArrayList<Float> ax, ArrayList<Float> ay, ArrayList<Float> az, ArrayList<Float> gx, ArrayList<Float> gy, ArrayList<Float> gz) {
		float score = 0;

		score += dtwDistance(ax,axPoints, motion.axLambda);
		score += dtwDistance(ay,ayPoints, motion.ayLambda);
		score += dtwDistance(az,azPoints, motion.azLambda);
		score += dtwDistance(gx,gxPoints, motion.gxLambda);
		score += dtwDistance(gy,gyPoints, motion.gyLambda);
		score += dtwDistance(gz,gzPoints, motion.gzLambda);

		return score;
	}

	/**
	 * Builds per-index squared differences of the two series and matches them against the ax
	 * template; g2 must hold at least as many samples as g1.
	 */
	public float euclideanDistance(ArrayList<Float> g1, ArrayList<Float> g2) {

		ArrayList<Float> eu = new ArrayList<Float>();
		for(int i = 0; i < g1.size(); i++) {
			eu.add(squaredDiff(g1.get(i), g2.get(i)));
		}

		return dtwDistance(eu,axPoints, motion.axLambda);
	}

	public float score(ArrayList<Float> ax, ArrayList<Float> ay, ArrayList<Float> az, ArrayList<Float> gx, ArrayList<Float> gy, ArrayList<Float> gz) {
		// A null or unrecognised algorithm falls back to the sum of all six per-channel distances.
		if (motion.algorithm != null && motion.algorithm.equals("summation")) {
			return summationScore(ax, ay, az, gx, gy, gz);
		} else if (motion.algorithm != null && motion.algorithm.equals("power-sum")) {
			return powerSumScore(ax, ay, az, gx, gy, gz);
		} else if (motion.algorithm != null && motion.algorithm.equals("gx-gz-euclid")) {
			return euclideanDistance(gx, gz);
		} else {
			return combinedDistance(ax, ay, az, gx, gy, gz);
		}
	}

    /**
     * Returns 1 for a detection, 2 for a near detection and 0 otherwise. A score below threshold
     * outside cooldown increments triggerCount, and the call where it exceeds trigger detects,
     * e.g. trigger 2 needs three such scores. A score in [threshold, 1.15 x threshold) increments
     * nearCount without resetting triggerCount; anything higher, or any call during cooldown,
     * resets both counters.
     */
    public int evaluateThreshold(float score) {
		Logger.debugLog(TAG, motion.motionName+":  "+score+" above threshold");
		if(inCooldown || !(score < motion.threshold)) {
			if(!inCooldown && score < motion.threshold * 1.15) {
				nearCount++;
				if(nearCount > motion.trigger) {
					nearCount = 0;
					return 2;
				}
			} else {
				triggerCount = 0;
				nearCount = 0;
			}
		} else {
			Logger.debugLog(TAG, motion.motionName+": "+score+" under threshold");
			triggerCount++;
			if(triggerCount > motion.trigger) {
				triggerCount = 0;
				inCooldown = true;
				handler.postDelayed(resetCooldown, (int)(motion.timeGap*1000));
				Logger.debugLog(TAG, motion.motionName+": "+score+" detected");
				return 1;
			}
		}

		return 0;
	}
}
