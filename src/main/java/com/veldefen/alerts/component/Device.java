/*
 * A serializable push device record. Devices sort newest first because compareTo delegates to
 * compareTimestamp, which reverses the timestamp order. The short constructor leaves the timestamp
 * at -1 and the device active.
 */
package com.veldefen.alerts.component;

import java.io.Serializable;

public class Device implements Serializable, Comparable{

    private static final long serialVersionUID = 5283844079713696593L;
    public int deviceId = -1;
    public String deviceName = "";
    public String deviceToken = "";
    public String deviceType = "";
    public long timestamp = -1;
    public boolean isActive = true;
    public String[] pushSources = new String[] {};

    @Override
    public int compareTo(Object device) {
      return  compareTimestamp((Device) device);
    }

    public Device(int deviceId, String deviceName, String deviceToken,
                  String deviceType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceToken = deviceToken;
        this.deviceType = deviceType;
    }

    /**
     * @param pushSources comma-separated push sources
     * @param isActive
     */
    public Device(int deviceId, String deviceName, String deviceToken,
                  String deviceType, long timestamp, String pushSources, boolean isActive) {

        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceToken = deviceToken;
        this.deviceType = deviceType;
        this.timestamp = timestamp;
        this.isActive = isActive;
        // The comma-separated text is split into one entry per source, for example "a,b" gives
        // ["a", "b"].
        this.pushSources = pushSources.split(",");
    }


    /**
     * Example: timestamps 200 and 100 give -1, so the device with 200 sorts before the one with
     * 100; equal timestamps give 0.
     */
    public int compareTimestamp(Device other) {
        if (timestamp < other.timestamp) {
            return 1;
        } else if (timestamp > other.timestamp) {
            return -1;
        } else {
            return 0;
        }
    }

}
