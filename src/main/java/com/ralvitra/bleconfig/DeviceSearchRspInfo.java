/*
 * Carries the parsed reply to a device search to the listener's onReceiveDeviceInfo. As
 * BleConfigSessionTest shows, the ID and model come from the reply, the key is the Base64 text of
 * the reply's key bytes, and the timestamp is copied from the search request rather than the
 * reply; toString lists all four fields.
 */
package com.ralvitra.bleconfig;

public class DeviceSearchRspInfo {

    // 设备搜索回复：设备ID、型号、密钥(Base64)和搜索请求的时间戳

    private String deviceId;

    private String deviceModel;

    private String key;

    private int timestamp;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "DeviceSearchRspInfo{deviceId='" + deviceId + "', deviceModel='" + deviceModel
                + "', key='" + key + "', timestamp=" + timestamp + "}";
    }
}
