/*
 * Callbacks that BleNetConfig forwards from the configuration manager: found devices, status
 * messages, third-party models and device info.
 */
package com.ralvitra.bleconfig;

public interface ConfigListener {
    
    void onFindDevice(FoundDevice device); //发现设备
    
    void onConfig(BleNetConfig.ConfigMessage message); //配网信息
    
    void  onReceiveThirdModel(String model);
    
    /**
     * 收到设备信息
     */
    void onReceiveDeviceInfo(DeviceSearchRspInfo deviceSearchRspInfo);
}
