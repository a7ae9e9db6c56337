/*
 * Model and pin that an app passes to sendDeviceModelInfo after a module reports a third-party
 * model; the module receives the model text followed by the pin.
 */
package com.ralvitra.bleconfig;

public class DeviceModelInfo {

    // flag(1) | 命令码(1) | 长度(1) | deviceModel | devicePin

    private String deviceModel;

    private String devicePin;

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDevicePin() {
        return devicePin;
    }

    public void setDevicePin(String devicePin) {
        this.devicePin = devicePin;
    }
}
