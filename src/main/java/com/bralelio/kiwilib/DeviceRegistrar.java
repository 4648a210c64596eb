package com.bralelio.kiwilib;

import android.content.Context;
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

        map.put("device_id", deviceId(Kiwi.singleton.mContext));
        map.put("device_name", Build.MANUFACTURER+" "+Build.MODEL);

        netService.registerDevice(Kiwi.singleton.user.sessionToken, map, NetFactory.responseCallback);
    }

    /**
     * The device id that registration sends and every sensor reading carries: the Android id.
     */
    static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
