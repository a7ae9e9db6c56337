/*
 * Holds the device model, timestamp and flags that BleConfigSession writes into each device-search
 * packet; the session sets the timestamp and flags before each search loop.
 */
package com.ralvitra.bleconfig;

public class DeviceSearchRequest {

    // flag(1) | 命令码(1) | 长度(1) | 型号长度(1) | deviceModel | timestamp(4) | flags(2)

    // 设备型号
    private String deviceModel;

    private int timestamp;

    private short flags = 0;

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String model) {
        this.deviceModel = model;
    }

    public short getFlags() {
        return flags;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Leaves flags unchanged; the session sets them to zero when it starts a search loop.
     */
    public void clear() {
        deviceModel = null;
        timestamp = 0;
    }
}
