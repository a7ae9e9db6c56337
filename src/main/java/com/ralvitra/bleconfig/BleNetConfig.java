/*
 * Wraps the shared BleConfigManager singleton so one caller can run Bluetooth network
 * configuration. The constructor saves the application context and builds an adapter that forwards
 * manager callbacks to the caller's ConfigListener. Each scan or configuration call first runs
 * isBleReady, which reports the first failed precondition and aborts. Otherwise it re-registers
 * the adapter and delegates to the manager. Stopping removes the adapter so no further events
 * reach the caller.
 */
package com.ralvitra.bleconfig;

import android.content.Context;

/**
 * 蓝牙配网
 */

public class BleNetConfig {

    private static final String logTag = BleNetConfig.class.getSimpleName();

    /**
     * Status and error codes passed to onConfig; NO_PERMISSION, LOCATION_DISABLE, BLE_NOT_SUPPORT
     * and BLE_DISABLE are raised by isBleReady here, the others arrive only through the manager's
     * callbacks.
     */
    public enum ConfigMessage {
        BLE_OFF,
        BLE_ON,
        LOCATION_OFF,
        LOCATION_ON,
        CONFIG_FAIL,
        CONFIG_SUCCESS,
        CONN_DEVICE_SUCCESS,
        DEVICE_CONNING_WIFI,
        DEVICE_CONNING_SERVER,
        DEVICE_CONN_SERVER_SUCCESS,
        BLE_NOT_SUPPORT,
        BLE_DISABLE,
        LOCATION_DISABLE,
        NO_PERMISSION,
        DEVICE_MODEL_ERROR
    }

    public BleNetConfig(Context context, ConfigListener listener) {
        // Stores the application context rather than the given one in a static holder, which
        // setLogPath later reads.
        AppContextHolder.context = context.getApplicationContext();
        this.listener = listener;
        // The adapter reads the listener field on every callback instead of capturing the
        // argument, so a listener swapped in by addConfigListener takes effect without
        // rebuilding it; it is built even for a null listener, so that one added later is heard.
        configStatusListener = new BleConfigManager.ConfigStatusListener() {

            @Override
            public void onConfig(ConfigMessage message) {
                if (BleNetConfig.this.listener != null) {
                    BleNetConfig.this.listener.onConfig(message);
                }
            }

            @Override
            public void onReceiveThirdModel(String model) {
                if (BleNetConfig.this.listener != null) {
                    BleNetConfig.this.listener.onReceiveThirdModel(model);
                }
            }

            @Override
            public void onFoundDevice(FoundDevice device) {
                if (BleNetConfig.this.listener != null) {
                    BleNetConfig.this.listener.onFindDevice(device);
                }
            }

            @Override
            public void onReceiveDeviceInfo(DeviceSearchRspInfo info) {
                if (BleNetConfig.this.listener != null) {
                    BleNetConfig.this.listener.onReceiveDeviceInfo(info);
                }
            }
        };
        // Registered at once, so manager events reach the caller even before any scan or
        // configuration starts.
        BleConfigManager.instance().addConfigStatusListener(configStatusListener);
    }

    public void enableLog(boolean enable, boolean writeToFile, int level) {
        LogHelper.configure(enable, writeToFile, level);
    }

    public void setLogPath(Context context, String logAbsolutePath) {
        LogHelper.setLogPath(AppContextHolder.context, logAbsolutePath);
    }

    /**
     * Logs the cancellation and then behaves like stopConfig.
     */
    public void cancel() {
        LogHelper.log(logTag, "取消配网");
        stopConfig();
    }

    public boolean isSupportBle() {
        return BleConfigManager.instance().isSupportBle();
    }

    public boolean isBleEnable() {
        return BleConfigManager.instance().isBleEnable();
    }

    public boolean openBle() {
        return BleConfigManager.instance().openBle();
    }

    public void justFindDevice(String filterByPrefix) {
        if (isBleReady()) {
            // Re-adding before each operation restores the adapter after an earlier stopFindDevice
            // or stopConfig removed it.
            if (configStatusListener != null) {
                BleConfigManager.instance().addConfigStatusListener(configStatusListener);
            }
            BleConfigManager.instance().justFoundDevice(filterByPrefix);
        }
    }

    public void configDevice(FoundDevice device, String wifiNetName, String wifiPassword, boolean needThirdDeviceModel) {
        if (isBleReady()) {
            if (configStatusListener != null) {
                BleConfigManager.instance().addConfigStatusListener(configStatusListener);
            }
            BleConfigManager.instance().connectDevice(device, wifiNetName, wifiPassword, needThirdDeviceModel);
        }
    }

    public void stopFindDevice() {
        // Detaches the caller's listener; the next scan or configuration call adds it back.
        BleConfigManager.instance().removeConfigStatusListener(configStatusListener);
        BleConfigManager.instance().stopScanLeDevice(false);
    }

    public void startConfig(String wifiNetName, String wifiPassword, String deviceName, String deviceModel, boolean needThirdDeviceModel) {
        if (isBleReady()) {
            if (configStatusListener != null) {
                BleConfigManager.instance().addConfigStatusListener(configStatusListener);
            }
            BleConfigManager.instance().startConfig(deviceName, deviceModel, wifiNetName, wifiPassword, needThirdDeviceModel);
        }
    }

    public void stopConfig() {
        if (configStatusListener != null) {
            BleConfigManager.instance().removeConfigStatusListener(configStatusListener);
        }
        BleConfigManager.instance().stopConfig();
    }

    /**
     * Stops configuration and detaches the adapter before the shared manager itself is released.
     */
    public void release() {
        stopConfig();
        BleConfigManager.instance().release();
    }

    /**
     * Replaces the target the adapter forwards to, then re-registers the adapter by removing and
     * adding it.
     */
    public void addConfigListener(ConfigListener listener) {
        this.listener = listener;
        BleConfigManager.instance().removeConfigStatusListener(configStatusListener);
        BleConfigManager.instance().addConfigStatusListener(configStatusListener);
    }

    public void sendDeviceModelInfo(DeviceModelInfo deviceModelInfo) {
        BleConfigManager.instance().sendDeviceModelInfo(deviceModelInfo);
    }

    /**
     * Checks run in a fixed order, permission, location service, BLE support, BLE enabled, and
     * only the first failure is reported; for example, with permission granted but location off,
     * the caller gets LOCATION_DISABLE even if Bluetooth is also off.
     */
    private boolean isBleReady() {
        ConfigMessage reason = null;
        if (!BleConfigManager.instance().selfBlePermissionGranted()) {
            reason = ConfigMessage.NO_PERMISSION;
        } else if (!BleConfigManager.instance().isLocationServiceOpen()) {
            reason = ConfigMessage.LOCATION_DISABLE;
        } else if (!BleConfigManager.instance().isSupportBle()) {
            reason = ConfigMessage.BLE_NOT_SUPPORT;
        } else if (!BleConfigManager.instance().isBleEnable()) {
            reason = ConfigMessage.BLE_DISABLE;
        }
        // The failure goes through the adapter, so it reaches the caller only when a listener was
        // supplied.
        if (reason != null) {
            if (configStatusListener != null) {
                configStatusListener.onConfig(reason);
            }
            return false;
        }
        return true;
    }

    /////////////////////私有变量//////////////////////
    private boolean configuring = false;
    private ConfigListener listener;
    /**
     * Adapter registered with the manager.
     */
    private BleConfigManager.ConfigStatusListener configStatusListener;

}
