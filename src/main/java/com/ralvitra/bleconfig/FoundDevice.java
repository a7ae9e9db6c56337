/*
 * A provisioning module found by the scan: its advertised name, the model taken from the name,
 * its Bluetooth MAC and the Wi-Fi MAC read from its advertisement.
 */
package com.ralvitra.bleconfig;

public class FoundDevice {

    private String deviceName;

    private String deviceModel;

    private String deviceMac;

    private String wifiMac;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }
}
