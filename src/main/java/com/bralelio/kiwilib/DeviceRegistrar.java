package com.bralelio.kiwilib;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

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

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String deviceId = mBluetoothAdapter.getAddress();
        map.put("device_id", deviceId);
        map.put("device_name", Build.MANUFACTURER+" "+Build.MODEL);

        netService.registerDevice(Kiwi.singleton.user.sessionToken, map, NetFactory.responseCallback);
    }
}
