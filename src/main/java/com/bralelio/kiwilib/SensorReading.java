package com.bralelio.kiwilib;

import android.hardware.SensorManager;

/**
 * One IMU reading of a device, held in the units of the templates: G and degrees/s.
 */
class SensorReading {
    String deviceId;
    float mAccX, mAccY, mAccZ;
    float mGyroX, mGyroY, mGyroZ;

    SensorReading(String deviceId, float[] data, SensorUnits units) {
        this.deviceId = deviceId;
        boolean si = units == SensorUnits.MS2_AND_RPS;
        float accDivisor = si ? SensorManager.STANDARD_GRAVITY : 1;
        float gyroScale = si ? (float) Math.toDegrees(1) : 1;
        mAccX = data[0] / accDivisor;
        mAccY = data[1] / accDivisor;
        mAccZ = data[2] / accDivisor;
        mGyroX = data[3] * gyroScale;
        mGyroY = data[4] * gyroScale;
        mGyroZ = data[5] * gyroScale;
    }

    String toJson() {
        return BufferData.gson.toJson(this);
    }
}
