package com.bralelio.kiwilib;

/**
 * An enumerator used changing sensor units.
 * G + Degrees/s or SI units, which is accelerometer in m/s^2 and gyro in rad/s
 */
public enum SensorUnits {
    /**
     * Acceleration in G and Angular Rate in Degrees per second
     */
    G_AND_DPS,

    /**
     * Acceleration in m/s^2 and Angular Rate in rad/s
     */
    MS2_AND_RPS
}
