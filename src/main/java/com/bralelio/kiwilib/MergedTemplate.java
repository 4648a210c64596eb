package com.bralelio.kiwilib;

import java.util.List;

/**
 * The samples of a detection made in calibration mode, sent to the server to be merged into the
 * base motion's template.
 */
class MergedTemplate {
    Motion base;
    List<Float> ax, ay, az, gx, gy, gz;
    float score;

    MergedTemplate(Motion base, List<Float> ax, List<Float> ay, List<Float> az,
                   List<Float> gx, List<Float> gy, List<Float> gz, float score) {
        this.base = base;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
        this.gx = gx;
        this.gy = gy;
        this.gz = gz;
        this.score = score;
    }
}
