/*
 * Runs BLE Wi-Fi provisioning as a process-wide singleton. It scans for advertisers whose name
 * starts with a target prefix and reports each match to the registered listeners. It then opens a
 * GATT link, discovers the service, raises the MTU and enables notifications. From there it feeds
 * incoming notifications to BleConfigSession and sends that session's outgoing packets through a
 * one-write-at-a-time queue. The flags mNeedConfigDevice, mConnectingDevice and mNeedReConnect
 * decide whether a scan hit connects automatically and whether a dropped link is retried. Typical
 * order is instance(), addConfigStatusListener(), then startConfig() or justFoundDevice() plus
 * connectDevice(FoundDevice, ...), then stopConfig(), and release() at the end.
 */
package com.ralvitra.bleconfig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.content.PermissionChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BleConfigManager {
    private final static String TAG = BleConfigManager.class.getSimpleName();

    /**
     * Every callback is fanned out to all registered listeners. Calls come from Bluetooth, scan
     * and content-observer callbacks, so they may arrive off the main thread.
     */
    public interface ConfigStatusListener {
        void onConfig(BleNetConfig.ConfigMessage message);

        void onFoundDevice(FoundDevice foundDevice);

        void onReceiveThirdModel(String thirdModel);

        void onReceiveDeviceInfo(DeviceSearchRspInfo deviceSearchRspInfo);

    }

    /**
     * Null when the device has no Bluetooth adapter. Several public methods dereference it
     * directly, so callers should check isSupportBle() first.
     */
    private BluetoothAdapter mBtAdapter;

    /**
     * Used only on API 23 and above; below that the legacy mLeScanCallback path is used instead.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private BluetoothLeScanner mLeScanner;
    /**
     * Created in the constructor only on API 23 and above; it stays null on older releases.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private ScanCallback mScanCallback;

    private List<ScanFilter> scanFilterList;
    /**
     * Built once by buildScanSettings() and reused for every later scan.
     */
    private ScanSettings scanSettings;

    /**
     * Set only below API 23, as the counterpart of mScanCallback.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;

    private List<ConfigStatusListener> mConfigStatusListenerList = new CopyOnWriteArrayList<>();

    private boolean mIsScanning = false;
    /**
     * True only in the startConfig() flow. While it is set, a matching scan result triggers an
     * automatic connect, and stopScanLeDevice(false) is ignored.
     */
    private boolean mNeedConfigDevice = false;
    /**
     * Set as soon as a connect starts, so that further advertisements from the same or other
     * devices do not start a second connection.
     */
    private boolean mConnectingDevice = false;
    /**
     * Prefix compared case-insensitively against advertised names. An empty argument becomes
     * "MTLINK".
     */
    private String mCurrentFindingDeviceName;
    /**
     * Compared case-sensitively with the part of the advertised name after the first underscore
     * when deciding whether to auto-connect.
     */
    private String mDeviceModel;
    private String mSSID;
    private String mPassword;
    /**
     * Every matching advertisement is appended, so a device that advertises repeatedly appears
     * several times. The list is cleared when a new scan starts.
     */
    private List<BluetoothDevice> mFoundDeviceList = new ArrayList<>();
    /**
     * Resolved in handleServicesDiscovered(). Every outgoing packet is written through it.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Protocol session that parses notifications and produces packets for writeData(). It is
     * created at the end of the constructor.
     */
    private BleConfigSession mConfigSession;
    /**
     * Remembered so that reConnectDevice() can find the same peer again by its address.
     */
    private BluetoothDevice mCurrentConnDevice;

    private ScheduledThreadPoolExecutor mRunScheduled;
    /**
     * Starts at 20, the payload size of the default 23-byte ATT MTU. It is overwritten with the
     * value reported by onMtuChanged.
     */
    private int mMtuSize = 20;
    /**
     * FIFO of pending packets. On both writeData paths the head stays in the list while it is in
     * flight, and onCharacteristicWrite removes it and writes the next one.
     */
    private List<byte[]> mSendDataList = new ArrayList<>();
    /**
     * Zero-length arrays serve only as monitor objects. SEND_DATA_LOCK guards the send queue, and
     * GATT_LOCK guards clearing or inspecting mBluetoothGatt.
     */
    private final byte[] SEND_DATA_LOCK = new byte[0];
    private final byte[] GATT_LOCK = new byte[0];

    private boolean mNeedThirdDeviceModel = false;
    /**
     * When true, a disconnect schedules reConnectDevice() one second later. It is set by the
     * connect paths, startConfig() and CONFIG_SUCCESS, and cleared by stopConfig() and
     * onReceiveDeviceInfo().
     */
    private boolean mNeedReConnect = false;
    private ScheduledExecutorService mScheduledExecutorService = null;

    /**
     * Creates a single-thread scheduler lazily. A new one is created if release() has shut the
     * previous one down, so reconnects still work after a release.
     */
    private ScheduledExecutorService getScheduledExecutorService() {
        if (mScheduledExecutorService == null || mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService = Executors.newScheduledThreadPool(1);
        }
        return mScheduledExecutorService;
    }

    private Runnable mReconnectDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            reConnectDevice();
        }
    };


    private void startConfigDevice() {

    }

    public void connectDevice() {

    }

    /**
     * Tears down any existing GATT before connecting. If the target address is still listed as
     * connected it is disconnected first. The cache is then refreshed, the GATT closed and the
     * field cleared. autoConnect=false asks for an immediate direct connection, and progress
     * arrives through mGattCallback.
     */
    private void connectDevice(BluetoothDevice connDevice) {
        if (connDevice != null) {
            if (mBluetoothGatt != null && mBluetoothManager != null) {
                List<BluetoothDevice> connectedDeviceList = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                if (connectedDeviceList != null) {
                    for (BluetoothDevice connectedDevice : connectedDeviceList) {
                        LogHelper.logInfo(TAG, "connectDevice 当前还在连接的设备: " + connectedDevice.getAddress());
                        if (connectedDevice.getAddress().equals(connDevice.getAddress())) {
                            mBluetoothGatt.disconnect();
                        }
                    }
                }
                LogHelper.logInfo(TAG, "connectDevice refreshDeviceCache : " + refreshDeviceCache());
                mBluetoothGatt.close();
                // Cleared under GATT_LOCK because stopConfig() and reStartConfig() test the field
                // under the same lock.
                synchronized (GATT_LOCK) {
                    mBluetoothGatt = null;
                }
            }

            // The overload that takes a transport exists from API 23. TRANSPORT_LE keeps dual-mode
            // peers from being reached over classic Bluetooth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBluetoothGatt = connDevice.connectGatt(AppContextHolder.context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mBluetoothGatt = connDevice.connectGatt(AppContextHolder.context, false, mGattCallback);
            }
        }
    }


    /**
     * Drives the link setup in this order: connected, discoverServices, requestMtu(512),
     * onMtuChanged, handleServicesDiscovered, notification enable, CONN_DEVICE_SUCCESS. After
     * setup, notifications go to the session parser and write completions advance the send queue.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Pending packets belonged to the previous link state, so any successful state
                // change discards them.
                mSendDataList.clear();
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    LogHelper.logInfo(TAG, "设备连接上 开始扫描服务");
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.discoverServices();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A clean disconnect closes and drops the GATT. When reconnect is armed, the
                    // session is reset and a reconnect runs one second later on the scheduler
                    // thread.
                    LogHelper.logInfo(TAG, "设备断开连接");
                    if (mBluetoothGatt != null) {
                        LogHelper.logInfo(TAG, "refreshDeviceCache : " + refreshDeviceCache());
                        mBluetoothGatt.close();
                        synchronized (GATT_LOCK) {
                            mBluetoothGatt = null;
                        }
                    }
                    mSendDataList.clear();
                    if (mNeedReConnect) {
                        mConfigSession.reset();
                        getScheduledExecutorService().schedule(mReconnectDeviceRunnable, 1, TimeUnit.SECONDS);
                    }
                }
            } else {
                // Any error status is handled only while the adapter is on; when Bluetooth is
                // switching off, nothing is done here. The link is disconnected, the cache
                // refreshed and the GATT closed.
                LogHelper.logInfo(TAG, "onConnectionStateChange received: " + status);
                if (mBtAdapter != null && mBtAdapter.isEnabled()) {
                    if (mBluetoothGatt != null) {
                        mSendDataList.clear();
                        mBluetoothGatt.disconnect();
                        LogHelper.logInfo(TAG, "onConnectionStateChange refreshDeviceCache : " + refreshDeviceCache());
                        mBluetoothGatt.close();
                        synchronized (GATT_LOCK) {
                            mBluetoothGatt = null;
                        }
                        if (mNeedReConnect) {
                            // stopConfig() clears mNeedReConnect and resets the session. The
                            // scheduled reConnectDevice() then sets the flag back to true, so
                            // retries continue after each failed attempt.
                            stopConfig();
                            getScheduledExecutorService().schedule(mReconnectDeviceRunnable, 1, TimeUnit.SECONDS);
                        }
                    }
                }
            }
        }


        // On API 21 and above, service handling waits until onMtuChanged, because requestMtu is
        // itself an asynchronous GATT operation. Older releases have no MTU request, so they
        // proceed immediately.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogHelper.logInfo(TAG, "发现服务成功、设置mtu");
                if (mBluetoothGatt != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothGatt.requestMtu(512);
                    } else {
                        handleServicesDiscovered();
                    }

                }
            } else {
                LogHelper.logInfo(TAG, "onServicesDiscovered error : " + status);
                sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
            }
        }

        // Looks up the service and the write and notify characteristics by UUID strings supplied
        // by the session. A missing characteristic is only logged, and enableNotification then
        // returns false for a null one. Success is sent straight to listeners, not through
        // sendConfigStatus(), so mNeedReConnect is not touched. A missing service reports
        // CONFIG_FAIL.
        private void handleServicesDiscovered() {
            if (mBluetoothGatt != null) {
                BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(mConfigSession.getUuidA00A()));
                if (gattService != null) {
                    mWriteCharacteristic = gattService.getCharacteristic(UUID.fromString(mConfigSession.getUuidB002()));
                    if (mWriteCharacteristic == null) {
                        LogHelper.logInfo(TAG, "未发现WriteCharacteristic");
                    }
                    mNotifyCharacteristic = gattService.getCharacteristic(UUID.fromString(mConfigSession.getUuidB003()));
                    if (mNotifyCharacteristic == null) {
                        LogHelper.logInfo(TAG, "未发现NotifyCharacteristic");
                    }
                    LogHelper.logInfo(TAG, "enableNotification : " + enableNotification(true, mNotifyCharacteristic));
                    for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                        if (configStatusListener != null) {
                            configStatusListener.onConfig(BleNetConfig.ConfigMessage.CONN_DEVICE_SUCCESS);
                        }

                    }
                } else {
                    LogHelper.logInfo(TAG, "未发现服务");
                    sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                }
            }
        }

        // Runs whether or not the MTU request succeeded, so a peer that refuses 512 does not stall
        // setup. For example, if the peer settles on 185, getMtuSize() returns 185 from here on.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogHelper.logInfo("TAG", "onMtuChanged：" + status + "," + mtu);
            mMtuSize = mtu;
            handleServicesDiscovered();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        // Every notification, from whichever characteristic, is passed as raw bytes to the session
        // parser.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mConfigSession.parseReceivedData(characteristic.getValue());
        }

        // Android allows only one outstanding GATT write, so the queue advances here. On success
        // the completed head is removed and the next packet, if any, is written. On failure the
        // queue is dropped and the session decides whether to restart.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogHelper.logInfo(TAG, "onCharacteristicWrite : " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (SEND_DATA_LOCK) {
                    if (!mSendDataList.isEmpty()) {
                        mSendDataList.remove(0);
                    }
                    if (!mSendDataList.isEmpty()) {
                        byte[] sendData = mSendDataList.get(0);
                        mWriteCharacteristic.setValue(sendData);
                        boolean sendResult = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                        LogHelper.logInfo(TAG, "onCharacteristicWrite write data : " + sendResult);
                    }
                }
            } else {
                mSendDataList.clear();
                mConfigSession.restartIfNeeded();
            }

        }
    };


    /**
     * Enabling a notification takes two steps: registering locally with
     * setCharacteristicNotification, then writing ENABLE_NOTIFICATION_VALUE to a descriptor so the
     * peripheral starts sending. Only the first non-null descriptor is written, and only if the
     * characteristic has the NOTIFY property. Returns false when there is no GATT, the
     * characteristic is null, local registration fails, or no descriptor qualifies.
     */
    private boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        } else {
            if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
                return false;
            }
            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                if (descriptor != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    boolean ret = mBluetoothGatt.writeDescriptor(descriptor);
                    LogHelper.logInfo(TAG, "enableNotification ret : " + ret);
                    return ret;
                }
            }
        }
        return false;
    }

    /**
     * Calls the hidden BluetoothGatt.refresh() through reflection to clear the stack's cached
     * service table, so the next connection discovers services again. getMethod throws rather than
     * returning null when refresh is absent, and any such exception is logged and gives false.
     */
    private boolean refreshDeviceCache() {
        if (mBluetoothGatt != null) {
            try {
                BluetoothGatt gatt = mBluetoothGatt;
                Method refreshMethod = gatt.getClass().getMethod("refresh");
                if (refreshMethod != null) {
                    return (boolean) refreshMethod.invoke(gatt);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.logWarn(TAG, "refreshDeviceCache error : " + e.getMessage());
            }
        }
        return false;
    }


    private void startSendSchedule() {
        LogHelper.logInfo(TAG, "startSendSchedule : ");
    }

    /**
     * Maps adapter state broadcasts to BLE_ON and BLE_OFF. The TURNING_ON and TURNING_OFF states
     * fall through to default. A missing extra reads as 0, which matches neither case.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                LogHelper.logInfo(TAG, "ble status change : " + state);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        onBleEnable();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        onBleDisable();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * With a null handler, onChange is called directly on the binder thread. Location counts as on
     * when either the GPS or the network provider is enabled, and each change reports LOCATION_ON
     * or LOCATION_OFF.
     */
    private ContentObserver mGpsMonitor = new ContentObserver(null) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            boolean ret = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            LogHelper.logInfo(TAG, "location change : " + ret);
            for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                if (configStatusListener != null) {
                    if (ret) {
                        configStatusListener.onConfig(BleNetConfig.ConfigMessage.LOCATION_ON);
                    } else {
                        configStatusListener.onConfig(BleNetConfig.ConfigMessage.LOCATION_OFF);
                    }
                }
            }
        }
    };

    /**
     * Package-private entry point for the session. It stops scanning, disconnects and closes the
     * current link (so no disconnect callback schedules a reconnect to it), resets the session,
     * and reruns startConfig() with the saved name, model and Wi-Fi credentials.
     */
    void reStartConfig() {
        stopScanLeDevice(true);
        synchronized (GATT_LOCK) {
            if (mBtAdapter != null && mBtAdapter.isEnabled() && mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
        mConfigSession.reset();
        startConfig(mCurrentFindingDeviceName, mDeviceModel, mSSID, mPassword, mNeedThirdDeviceModel);
    }

    /**
     * Enqueues one packet. It is written at once only when it is the sole entry, meaning nothing
     * is in flight; otherwise onCharacteristicWrite sends it later. A write that cannot be made is
     * taken out of the queue again and gives false.
     */
    boolean writeData(byte[] writeData) {
        boolean ret = false;
        synchronized (SEND_DATA_LOCK) {
            mSendDataList.add(writeData);
            if (mSendDataList.size() == 1) {
                if (mBluetoothGatt != null && mWriteCharacteristic != null) {
                    byte[] sendData = mSendDataList.get(0);
                    mWriteCharacteristic.setValue(sendData);
                    ret = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                    LogHelper.logInfo(TAG, "writeData writeCharacteristic: " + ret);
                }
                LogHelper.logInfo(TAG, "writeData : " + ret);
                if (!ret) {
                    mSendDataList.clear();
                }
            } else {
                ret = true;
                LogHelper.logInfo(TAG, "放入代发列表中");
            }
        }

        return ret;
    }

    /**
     * Packets are dropped without notice when there is no GATT or no write characteristic yet.
     */
    void writeData(List<byte[]> writeDataList) {
        if (mBluetoothGatt == null || mWriteCharacteristic == null) {
            return;
        }
        doSendData(writeDataList);
    }

    void getDeviceModelInfoByThirdModel(String thirdModel) {
        for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
            if (configStatusListener != null) {
                LogHelper.logInfo(TAG, "getDeviceModelInfoByThirdModel------");
                configStatusListener.onReceiveThirdModel(thirdModel);
            }
        }
    }

    /**
     * CONFIG_SUCCESS arms reconnect, so a drop after a successful configuration leads to a new
     * connection attempt.
     */
    void sendConfigStatus(BleNetConfig.ConfigMessage configMessage) {
        if (configMessage == BleNetConfig.ConfigMessage.CONFIG_SUCCESS) {
            mNeedReConnect = true;
        }
        for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
            if (configStatusListener != null) {
                configStatusListener.onConfig(configMessage);
            }
        }
    }

    /**
     * The session is told to cancel and reconnect is disarmed before listeners hear of the result,
     * so the disconnect that follows is not retried.
     */
    void onReceiveDeviceInfo(DeviceSearchRspInfo deviceSearchRspInfo) {
        mConfigSession.sendCancel();
        mNeedReConnect = false;
        for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
            if (configStatusListener != null) {
                configStatusListener.onReceiveDeviceInfo(deviceSearchRspInfo);
            }
        }
    }

    public void sendDeviceModelInfo(DeviceModelInfo deviceModelInfo) {
        mConfigSession.sendDeviceModelInfo(deviceModelInfo);

    }

    public void sendDeviceSearchInfo(DeviceSearchRequest deviceSearchRequest) {
        mConfigSession.startDeviceSearch(deviceSearchRequest);
    }

    /**
     * Reconnect is disarmed first, so the disconnect callback caused here schedules no retry. The
     * GATT is disconnected, refreshed and closed only while the adapter is on. The session is
     * reset last.
     */
    public void stopConfig() {
        mNeedReConnect = false;
        stopScanLeDevice(true);
        synchronized (GATT_LOCK) {
            if (mBtAdapter != null && mBtAdapter.isEnabled() && mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                refreshDeviceCache();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
        mConfigSession.reset();
    }

    public int getMtuSize() {
        return mMtuSize;
    }


    /**
     * Scan-only mode. Clearing mNeedConfigDevice means matches are reported through onFoundDevice
     * but never connected automatically; the caller picks a device and calls
     * connectDevice(FoundDevice, ...).
     */
    public void justFoundDevice(String deviceName) {
        mNeedConfigDevice = false;
        if (TextUtils.isEmpty(deviceName)) {
            mCurrentFindingDeviceName = "MTLINK";
        } else {
            mCurrentFindingDeviceName = deviceName;
        }
        mFoundDeviceList.clear();
        startScanLeDevice();
    }

    /**
     * Manual connect to a device chosen from onFoundDevice. The MAC is resolved through the
     * adapter, and getRemoteDevice throws IllegalArgumentException for a malformed address. The
     * Wi-Fi data is stored and handed to the session, and reconnect is armed before connecting.
     */
    public void connectDevice(FoundDevice foundDevice, String wifiSsid, String wifiPwd, boolean needThirdDeviceModel) {
        if (foundDevice == null) {
            return;
        }
        BluetoothDevice connDevice = mBtAdapter.getRemoteDevice(foundDevice.getDeviceMac());
        LogHelper.logInfo(TAG, "connectDevice connDevice: " + connDevice);
        if (connDevice == null) {
            LogHelper.logError(TAG, "======蓝牙设备没有找到，不能连接");
            sendConfigStatus(BleNetConfig.ConfigMessage.CONFIG_FAIL);
            return;
        }
        mNeedConfigDevice = false;
        mConnectingDevice = true;
        mCurrentConnDevice = connDevice;
        mCurrentFindingDeviceName = foundDevice.getDeviceName();
        mDeviceModel = foundDevice.getDeviceModel();
        mSSID = wifiSsid;
        mPassword = wifiPwd;
        mSendDataList.clear();

        mNeedThirdDeviceModel = needThirdDeviceModel;
        mConfigSession.setConfigInfo(wifiSsid, wifiPwd, mDeviceModel, needThirdDeviceModel);
        mNeedReConnect = true;
        boolean needRefresh = false;
        // Any existing GATT is closed and dropped before the new connection, whether or not a
        // device is still connected.
        if (mBluetoothGatt != null && mBluetoothManager != null) {
            List<BluetoothDevice> connectedDeviceList = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            if (connectedDeviceList != null) {
                for (BluetoothDevice connectedDevice : connectedDeviceList) {
                    LogHelper.logInfo(TAG, "connectDevice 当前还在连接的设备: " + connectedDevice.getAddress());
                    // needRefresh becomes true if any device at all is listed as GATT-connected,
                    // not only the target. The loop stops after the first entry.
                    needRefresh = true;
                    mBluetoothGatt.disconnect();
                    break;
                }
            }
            LogHelper.logInfo(TAG, "connectDevice refreshDeviceCache : " + refreshDeviceCache());
            mBluetoothGatt.close();
            synchronized (GATT_LOCK) {
                mBluetoothGatt = null;
            }
        }

        // After a live link has been torn down, connectGatt runs on a fresh thread after a 500 ms
        // pause. This gives the stack time to finish the disconnect. Otherwise the connect happens
        // immediately on the calling thread.
        if (needRefresh) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        LogHelper.logInfo(TAG, e.getMessage());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mBluetoothGatt = mCurrentConnDevice.connectGatt(AppContextHolder.context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        mBluetoothGatt = mCurrentConnDevice.connectGatt(AppContextHolder.context, false, mGattCallback);
                    }
                }
            }).start();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBluetoothGatt = mCurrentConnDevice.connectGatt(AppContextHolder.context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mBluetoothGatt = mCurrentConnDevice.connectGatt(AppContextHolder.context, false, mGattCallback);
            }
        }

    }

    /**
     * Runs on the scheduler thread one second after a drop. It looks up the peer again by its
     * stored address and reapplies the saved Wi-Fi settings and model to the session. It then
     * clears the queue and goes through connectDevice(BluetoothDevice), which tears down any
     * leftover GATT.
     */
    private void reConnectDevice() {
        LogHelper.logInfo(TAG, "reConnectDevice");
        if (mBtAdapter == null) {
            LogHelper.logError(TAG, "mBtAdapter null");
            return;
        }
        if (mCurrentConnDevice == null) {
            LogHelper.logError(TAG, "mCurrentConnDevice null");
            return;
        }
        BluetoothDevice connDevice = mBtAdapter.getRemoteDevice(mCurrentConnDevice.getAddress());
        if (connDevice == null) {
            LogHelper.logError(TAG, "======蓝牙设备没有找到，不能连接");
            return;
        }
        mNeedConfigDevice = false;
        mConnectingDevice = true;
        mNeedReConnect = true;
        mConfigSession.setConfigInfo(mSSID, mPassword, mDeviceModel, mNeedThirdDeviceModel);
        mSendDataList.clear();
        connectDevice(connDevice);
    }

    /**
     * Auto mode: scan and connect to the first advertiser whose model part equals deviceModel, or
     * whose full name equals the prefix. For example, with an empty name and model "ab12",
     * "MTLINK_ab12" matches the prefix "MTLINK", splits into MTLINK and ab12, and is connected.
     */
    public void startConfig(String deviceName, String deviceModel, String wifiSsid, String wifiPwd, boolean needThirdModel) {
        mNeedConfigDevice = true;
        mNeedReConnect = true;
        if (TextUtils.isEmpty(deviceName)) {
            mCurrentFindingDeviceName = "MTLINK";
        } else {
            mCurrentFindingDeviceName = deviceName;
        }
        mDeviceModel = deviceModel;
        mSSID = wifiSsid;
        mPassword = wifiPwd;
        mFoundDeviceList.clear();
        mSendDataList.clear();
        mConnectingDevice = false;
        mNeedThirdDeviceModel = needThirdModel;
        mConfigSession.setConfigInfo(wifiSsid, wifiPwd, deviceModel, needThirdModel);
        startScanLeDevice();
    }


    /**
     * Only checks that a Bluetooth adapter exists.
     */
    public boolean isSupportBle() {
        return mBtAdapter != null;
    }

    public boolean isBleEnable() {
        if (mBtAdapter != null) {
            return mBtAdapter.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Does nothing while the adapter is off. On API 23 and above it scans with no filters and the
     * cached settings, and name matching happens in the scan callback. Exceptions from the scanner
     * are logged, not rethrown.
     */
    private void startScanLeDevice() {
        if (mBtAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                try {
                    LogHelper.logInfo(TAG, "startScanLeDevice ");
                    if (mLeScanner == null) {
                        mLeScanner = mBtAdapter.getBluetoothLeScanner();
                    }
                    if (mLeScanner != null) {
                        mLeScanner.startScan(null, buildScanSettings(), mScanCallback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.logInfo(TAG, "startScanLeDevice e : " + e.getMessage());
                }

            } else {
                mBtAdapter.startLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * With force false, the call is ignored during auto-config so an outside caller cannot stop
     * the scan that is still waiting for its target. The internal stop paths pass true. Nothing is
     * stopped while the adapter is off.
     */
    public void stopScanLeDevice(boolean force) {
        if (!force && mNeedConfigDevice) {
            return;
        }
        if (mBtAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mLeScanner != null) {
                    mLeScanner.stopScan(mScanCallback);
                    LogHelper.logInfo(TAG, "stopScanLeDevice");
                }
            } else {
                LogHelper.logInfo(TAG, "stopScanLeDevice old");
                mBtAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    @SuppressLint("NewApi")
    private List<ScanFilter> buildScanFilters() {
        if (scanFilterList == null) {
            scanFilterList = new ArrayList<ScanFilter>();
            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setDeviceName(mCurrentFindingDeviceName);//根据设备名称过滤
            scanFilterList.add(builder.build());
        }
        return scanFilterList;
    }

    @SuppressLint("NewApi")
    private ScanSettings buildScanSettings() {
        if (scanSettings == null) {
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }
            if (mBtAdapter.isOffloadedScanBatchingSupported()) {
                builder.setReportDelay(0L);
            }
            scanSettings = builder.build();
        }
        return scanSettings;
    }

    /**
     * Duplicates are ignored by equals(). A null entry may be stored once, and every dispatch loop
     * skips nulls.
     */
    public void addConfigStatusListener(ConfigStatusListener configStatusListener) {
        if (!mConfigStatusListenerList.contains(configStatusListener)) {
            mConfigStatusListenerList.add(configStatusListener);
        }
    }

    public void removeConfigStatusListener(ConfigStatusListener configStatusListener) {
        mConfigStatusListenerList.remove(configStatusListener);
    }

    private void onBleEnable() {
        for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
            if (configStatusListener != null) {
                configStatusListener.onConfig(BleNetConfig.ConfigMessage.BLE_ON);
            }
        }
    }

    private void onBleDisable() {
        for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
            if (configStatusListener != null) {
                configStatusListener.onConfig(BleNetConfig.ConfigMessage.BLE_OFF);
            }
        }
    }

    /**
     * Obtained only when an adapter exists; it stays null otherwise.
     */
    private LocationManager mLocationManager;

    /**
     * Runs once, on the first instance() call, and needs AppContextHolder.context to be set before
     * then. It builds the scan callback for the running API level and registers the adapter-state
     * receiver and the location observer on the application context. The session is created last.
     */
    private BleConfigManager() {
        this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            LogHelper.logInfo(TAG, "mBtAdapter null");
        } else {
            mLocationManager = (LocationManager) AppContextHolder.context.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            mBluetoothManager = (BluetoothManager) AppContextHolder.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (!mBtAdapter.isEnabled()) {
                LogHelper.logInfo(TAG, "mBtAdapter ble disable");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mLeScanner = mBtAdapter.getBluetoothLeScanner();
                mScanCallback = new ScanCallback() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        // Devices without a name are skipped, because the name carries both the
                        // match prefix and the model.
                        if (result != null && result.getDevice() != null) {
                            LogHelper.logInfo(TAG, "onScanResult : " + result.getDevice().getName() + "," + result.getDevice().getAddress());
                            if (result.getDevice().getName() != null) {
                                String deviceName = result.getDevice().getName().toUpperCase();
                                if (deviceName.startsWith(mCurrentFindingDeviceName.toUpperCase())) {
                                    // The original name, not the uppercased copy, is split on
                                    // underscores, and the second part is read as the model.
                                    String[] splitNames = result.getDevice().getName().split("_");
                                    mFoundDeviceList.add(result.getDevice());
                                    // Each listener receives its own FoundDevice. The Wi-Fi MAC is
                                    // extracted by the session from the raw advertisement bytes
                                    // together with the Bluetooth address.
                                    for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                                        if (configStatusListener != null) {
                                            FoundDevice foundDevice = new FoundDevice();
                                            foundDevice.setDeviceName(result.getDevice().getName());
                                            if (result.getScanRecord() != null) {
                                                foundDevice.setWifiMac(mConfigSession.extractWifiMac(result.getScanRecord().getBytes(), result.getDevice().getAddress()));
                                            }
                                            if (splitNames.length > 1) {
                                                foundDevice.setDeviceModel(splitNames[1].toLowerCase());
                                            } else {
                                                // A name with no underscore gets this fixed fallback
                                                // model. Reported models are lowercased, but the
                                                // auto-connect check compares the unmodified part.
                                                foundDevice.setDeviceModel("yhsqgg");
                                            }
                                            foundDevice.setDeviceMac(result.getDevice().getAddress());
                                            configStatusListener.onFoundDevice(foundDevice);
                                        }
                                    }

                                    // Scanning stops and mConnectingDevice is set before
                                    // connecting, so results already queued in this callback
                                    // cannot start a second connection.
                                    if (mNeedConfigDevice && !mConnectingDevice) {
                                        if ((splitNames.length > 1 && splitNames[1].equals(mDeviceModel)) || deviceName.equalsIgnoreCase(mCurrentFindingDeviceName)) {
                                            stopScanLeDevice(true);
                                            mConnectingDevice = true;
                                            mCurrentConnDevice = result.getDevice();
                                            connectDevice(mCurrentConnDevice);
                                        }
                                    }
                                }
                            }

                        }
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                    }
                };
            } else {
                // The pre-API-23 callback applies the same matching, reporting and auto-connect
                // rules.
                mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                        if (bluetoothDevice.getName() != null) {
                            String deviceName = bluetoothDevice.getName().toUpperCase();
                            if (deviceName.startsWith(mCurrentFindingDeviceName.toUpperCase())) {
                                String[] splitNames = bluetoothDevice.getName().split("_");
                                mFoundDeviceList.add(bluetoothDevice);
                                for (ConfigStatusListener configStatusListener : mConfigStatusListenerList) {
                                    if (configStatusListener != null) {
                                        FoundDevice foundDevice = new FoundDevice();
                                        foundDevice.setDeviceName(bluetoothDevice.getName());
                                        foundDevice.setWifiMac(mConfigSession.extractWifiMac(scanRecord,bluetoothDevice.getAddress()));
                                        if (splitNames.length > 1) {
                                            foundDevice.setDeviceModel(splitNames[1].toLowerCase());
                                        } else {
                                            foundDevice.setDeviceModel("yhsqgg");
                                        }
                                        foundDevice.setDeviceMac(bluetoothDevice.getAddress());
                                        configStatusListener.onFoundDevice(foundDevice);
                                    }
                                }

                                if (mNeedConfigDevice && !mConnectingDevice) {
                                    if ((splitNames.length > 1 && splitNames[1].equals(mDeviceModel)) || deviceName.equalsIgnoreCase(mCurrentFindingDeviceName)) {
                                        stopScanLeDevice(true);
                                        mConnectingDevice = true;
                                        mCurrentConnDevice = bluetoothDevice;
                                        connectDevice(mCurrentConnDevice);
                                    }
                                }
                            }
                        }
                    }
                };
            }

        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        AppContextHolder.context.getApplicationContext().registerReceiver(mReceiver, intentFilter);
        AppContextHolder.context.getApplicationContext().getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                false, mGpsMonitor);
        mConfigSession = new BleConfigSession();
    }

    /**
     * Holder idiom: the JVM initializes this class on first access to instance(), so the manager
     * is created lazily, exactly once, and without explicit locking.
     */
    private static class SingleDeviceManager {
        private static BleConfigManager manager = new BleConfigManager();
    }

    public static BleConfigManager instance() {
        return SingleDeviceManager.manager;
    }

    /**
     * Both coarse and fine location must be granted. Apps targeting API 23 or higher use the
     * runtime check. Older targets go through PermissionChecker, which also accounts for app-ops.
     * Below API 23 permissions are granted at install time, so the result is true. A failed
     * package lookup leaves the target at 0.
     */
    public boolean selfBlePermissionGranted() {
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = AppContextHolder.context.getApplicationContext().getPackageManager().getPackageInfo(
                    AppContextHolder.context.getApplicationContext().getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        boolean permissionGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                permissionGranted = AppContextHolder.context.getApplicationContext()
                        .checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && AppContextHolder.context.getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                permissionGranted = PermissionChecker.checkSelfPermission(AppContextHolder.context.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PermissionChecker.PERMISSION_GRANTED
                        && PermissionChecker.checkSelfPermission(AppContextHolder.context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        } else {
            permissionGranted = true;
        }
        return permissionGranted;

    }

    /**
     * Below API 23 the result is always true. Otherwise either the GPS or the network provider
     * being enabled is enough.
     */
    public boolean isLocationServiceOpen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (mLocationManager == null) {
            return false;
        }
        boolean isGpsOpen = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetOpen = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGpsOpen || isNetOpen;
    }

    /**
     * enable() is asynchronous, so true only means the request was accepted. The actual switch-on
     * arrives later as BLE_ON through the adapter-state receiver.
     */
    public boolean openBle() {
        boolean ret = false;
        if (mBtAdapter == null) {
            LogHelper.logInfo(TAG, "不支持蓝牙");
            ret = false;
        } else if (mBtAdapter.isEnabled()) {
            LogHelper.logInfo(TAG, "已经打开蓝牙了");
            ret = true;
        } else {
            ret = mBtAdapter.enable();
            LogHelper.logError(TAG, "已经打开蓝牙了" + ret);
        }
        return ret;
    }

    /**
     * Appends the packets, then writes the head immediately; the head stays in the queue while it
     * is in flight. A rejected write asks the session to restart if needed.
     */
    private void doSendData(List<byte[]> writeDataList) {
        synchronized (SEND_DATA_LOCK) {
            mSendDataList.addAll(writeDataList);
            if (!mSendDataList.isEmpty()) {
                byte[] queueData = mSendDataList.get(0);
                mWriteCharacteristic.setValue(queueData);
                boolean sendResult = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                LogHelper.logInfo(TAG, "doSendData sendResult: " + sendResult);
                if (!sendResult) {
                    mConfigSession.restartIfNeeded();
                }
            }
        }
    }

    /**
     * Unregisters the receiver and observer and shuts down the reconnect scheduler. It does not
     * close the GATT or stop scanning, so stopConfig() should come first. The singleton does not
     * register again afterwards.
     */
    public void release() {
        AppContextHolder.context.getApplicationContext().unregisterReceiver(mReceiver);
        AppContextHolder.context.getApplicationContext().getContentResolver().unregisterContentObserver(mGpsMonitor);
        if (mScheduledExecutorService != null && !mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService.shutdownNow();
        }
    }
}
