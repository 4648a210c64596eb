/*
 * Holds one window of six-axis samples with the motion id and name it was scored against, its
 * score and tags saying why it was kept. SensorReading.toJson uses the same static Gson.
 */
package com.bralelio.kiwilib;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A window of sensor samples uploaded to the buffer server, tagged with why it was sent.
 */
class BufferData {
    /**
     * LOWER_CASE_WITH_UNDERSCORES writes motionId as motion_id and mAccX as m_acc_x, the key
     * KiwiTest looks for in logged readings.
     */
    static Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    String motionId;
    String motionName;
    float score;
    List<Float> ax = new ArrayList<>();
    List<Float> ay = new ArrayList<>();
    List<Float> az = new ArrayList<>();
    List<Float> gx = new ArrayList<>();
    List<Float> gy = new ArrayList<>();
    List<Float> gz = new ArrayList<>();
    List<Tags> tags = new ArrayList<>();
    Motion.Extra extra = new Motion.Extra();

    enum Tags { DATA_CAPTURE, MERGE_BUFFER, NEAR_DETECTION }

    BufferData() {
    }

    BufferData(Motion motion, float score, List<Float> ax, List<Float> ay, List<Float> az,
               List<Float> gx, List<Float> gy, List<Float> gz, Tags[] tags) {
        this.motionId = motion.motionId;
        this.motionName = motion.motionName;
        this.score = score;
        // The six lists are kept as the references passed in, while the tags array is appended to
        // this object's own list.
        this.ax = ax;
        this.ay = ay;
        this.az = az;
        this.gx = gx;
        this.gy = gy;
        this.gz = gz;
        this.tags.addAll(Arrays.asList(tags));
    }

    void addTag(Tags tag) {
        tags.add(tag);
    }
}
