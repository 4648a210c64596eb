package com.bralelio.kiwilib;

class SensorDataListener {

    /**
     * Null until KiwiService installs it and after the service is destroyed, and Kiwi.sendData
     * throws while it is null.
     */
    public DataListener listener;

    public interface DataListener {
        public void onDataReceived(float data[]);
    }

}
