package com.bralelio.kiwilib;

import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;

/**
 * Class used to register the current device with the server
 *
 */
class DeviceRegistrar {
    /**
     * Requires Kiwi.singleton and its user to be set. The request is asynchronous and its result
     * goes to NetFactory.responseCallback.
     */
    public static void registerDevice() {
        NetService netService = NetFactory.defaultService();
        HashMap<String, String> map = new HashMap<>();

        String deviceId = Settings.Secure.getString(Kiwi.singleton.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        map.put("device_id", deviceId);
        map.put("device_name", Build.MANUFACTURER+" "+Build.MODEL);

        netService.registerDevice(Kiwi.singleton.user.sessionToken, map, NetFactory.responseCallback);
    }
}
