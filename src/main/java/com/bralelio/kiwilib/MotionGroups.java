package com.bralelio.kiwilib;

import java.util.HashMap;

/**
 * The downloaded motions grouped by orientation.
 */
class MotionGroups {
    HashMap<String, OrientationGroup> groups;

    MotionGroups(HashMap<String, OrientationGroup> groups) {
        this.groups = groups;
    }
}
