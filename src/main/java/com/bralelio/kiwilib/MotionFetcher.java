/*
 * Talks to the motion server: it fetches a user's motions on a single background thread and
 * de-duplicates them, uploads new motions, and submits merge templates whose results are stored
 * back as motions. fetchMotions blocks the caller until the background fetch finishes.
 * submitTemplates and fetchUniqueMotions agree through extra.originalMotionId. Each motion created
 * from a template carries the template's map key there, and fetching keeps only the newest motion
 * per such id.
 */
package com.bralelio.kiwilib;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import retrofit.RetrofitError;
import retrofit.client.Response;

class MotionFetcher {
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);
    private static final String TAG = MotionFetcher.class.getSimpleName();

    /**
     * Blocks until the fetch completes; a ParseException from date parsing reaches the caller
     * wrapped in ExecutionException.
     */
    static List<Motion> fetchMotions(Credentials user) throws InterruptedException, ExecutionException {
        Future<List<Motion>> motionFuture = fetchMotionsAsync(user);
        List<Motion> motions = motionFuture.get();

        Logger.debugLog(TAG, "fetched " + motions.size() + " motions");

        return motions;
    }

    static void uploadBuffer(BufferData data) {
    }

    /**
     * Authorises with the current user's session token and only logs the outcome.
     */
    static void uploadMotion(Motion motion) {
        NetService service = NetFactory.defaultService();
        service.createMotion(Kiwi.singleton.user.sessionToken, motion, NetFactory.responseCallback);
    }

    static void submitTemplates(final HashMap<String, MergedTemplate> templateMap) {
        String url = System.getProperty("kiwi.mergeServer", "http://203.0.113.40:3000");
        NetService service = NetFactory.createService(url);
        // Each template is sent separately; the key is handed to the callback so the created
        // motion can be linked back to it.
        for (final String tag : templateMap.keySet()) {
            final MergedTemplate template = templateMap.get(tag);
            service.submitMergeTemplate(template, new TaggedCallback<Motion>(tag) {
                @Override
                public void success(Motion motion, Response response) {
                    Logger.debugLog(TAG, "server response 1");

                    // The server's motion keeps its own data, while name, lambdas, thresholds,
                    // trigger, orientation and tags are copied from the template's base motion
                    // before it is uploaded as a new motion.
                    motion.extra.originalMotionId = tag;
                    motion.extra.email = Kiwi.singleton.user.email;
                    motion.deviceName = template.base.deviceName;
                    motion.axLambda = template.base.axLambda;
                    motion.ayLambda = template.base.ayLambda;
                    motion.azLambda = template.base.azLambda;
                    motion.gxLambda = template.base.gxLambda;
                    motion.gyLambda = template.base.gyLambda;
                    motion.gzLambda = template.base.gzLambda;
                    motion.motionName = template.base.motionName;
                    motion.timeGap = template.base.timeGap;
                    motion.threshold = template.base.threshold;
                    motion.trigger = template.base.trigger;
                    motion.orientation = template.base.orientation;
                    motion.tags = template.base.tags;

                    uploadMotion(motion);
                }

                @Override
                public void failure(RetrofitError error) {
                    Logger.debugLog(TAG, "server failure: "+error.getMessage());
                }

            });
        }
    }

    private static List<Motion> getMotionsByToken(String token) {
        NetService service = NetFactory.defaultService();
        List<Motion> motions = null;
        // An empty or null token skips the request and returns null.
        if(!TextUtils.isEmpty(token)) {
            motions = service.getMotions(token);
        } else {
            Logger.debugLog(TAG, "no token returned");
        }
        return motions;
    }

    private static Future<List<Motion>> fetchMotionsAsync(final Credentials credentials) {
        return executor.submit(new Callable<List<Motion>>() {
            public List<Motion> fetchUniqueMotions() throws ParseException {
                List<Motion> motions = getMotionsByToken(credentials.sessionToken);

                // collapse motions by originalMotionId to most recent submission, unless there is no
                // originalMotionId defined.

                HashMap<String, Motion> motionMap = new HashMap<String, Motion>();
                HashMap<String, Motion> uniqMotions = new HashMap<String, Motion>();
                List<String> uuidsToRemove = new ArrayList<String>();
                // For example, A (id a, no originalMotionId), B (id b, original a) and a newer C
                // (id c, original a): C replaces B in uniqMotions and b is queued for removal,
                // then removing key a drops A and removing b leaves only C.
                for (Motion motion : motions) {
                    String uuid = motion.motionId;
                    motionMap.put(uuid, motion);

                    // test for originalMotionId, add accordingly
                    String originalMotionId = motion.extra.originalMotionId;

                    if (originalMotionId == null) {
                        continue;
                    }

                    if (!uniqMotions.containsKey(originalMotionId)) {
                        uniqMotions.put(originalMotionId, motion);
                    } else {
                        // 'Z' is a quoted literal, so both timestamps are read in the same default
                        // time zone and compare consistently; on equal times the motion seen first
                        // is kept.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        Date motion1Time = sdf.parse(uniqMotions.get(originalMotionId).createdAt);
                        Date motion2Time = sdf.parse(motion.createdAt);
                        if (motion1Time.before(motion2Time)) {
                            uuidsToRemove.add(uniqMotions.get(originalMotionId).motionId);
                            uniqMotions.put(originalMotionId, motion);
                        } else {
                            uuidsToRemove.add(motion.motionId);
                        }
                    }
                }

                // Removes the original motion each collapsed group was derived from, since its
                // newest derived version replaces it.
                for(String key : uniqMotions.keySet()) {
                    motionMap.remove(key);
                }

                for(String uuid : uuidsToRemove) {
                    motionMap.remove(uuid);
                }


                // Result order follows HashMap iteration, not the server's order.
                List<Motion> resultMotions = new ArrayList<Motion>();
                for (String uuid : motionMap.keySet()) {
                    resultMotions.add(motionMap.get(uuid));
                }

                return resultMotions;
            }

            @Override
            public List<Motion> call() throws ParseException {
                return fetchUniqueMotions();
            }
        });
    }

}
