/*
 * Stand-in for the BLE provisioning module, a device that these machines lack. It is not the
 * module's firmware: it plays the module's side on Robolectric's Bluetooth shadows so that the
 * library can run here. It advertises its name, Bluetooth MAC and Wi-Fi MAC, accepts GATT
 * connections with service A00A, write characteristic B002 and notify characteristic B003, reports
 * its own MTU, and answers the packet protocol (flag | cmd | length | data). What it answers comes
 * from its settings and from what it received; nothing is canned.
 */
package com.ralvitra.bleconfig.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Once start() has run, the module scans out an advertisement every 100 ms and intercepts each
 * GATT connection to its MAC, so it should be called after the Bluetooth adapter exists and before
 * the app connects; stop() ends both executors. On each new link, the ssid, password and
 * deviceInfo fields are cleared and the service is rebuilt. The app's callback is wrapped in a
 * Link, and the connection is reported 100 ms later on moduleThread. Each write is stored in
 * writes, then reassembled on moduleThread into a packet that goes to received. Replies are split
 * by mtu and delivered through moduleThread, so they reach the app in the order they were sent.
 */
public class StandInModule {

    public static final int CMD_MTU = 0x02;
    public static final int CMD_SSID = 0x03;
    public static final int CMD_PASSWORD = 0x04;
    public static final int CMD_DEVICE_INFO = 0x05;
    public static final int CMD_CANCEL = 0x06;
    public static final int CMD_DEVICE_SEARCH = 0x07;

    private static final UUID SERVICE = uuid("A00A");
    private static final UUID WRITE = uuid("B002");
    private static final UUID NOTIFY = uuid("B003");
    private static final UUID CLIENT_CONFIG = uuid("2902");
    private static final byte[] COMPANY_ID = {(byte) 0xE5, 0x02};

    // 设置
    public String name = "MTLINK_ab12";
    public String bluetoothMac = "A4:C1:38:5E:21:07";
    public String wifiMac = "5CCF7F1A2B3C";
    public String deviceId = "RV0000112233";
    public String deviceModel = "ab12";
    public String key = "k3y-0f-th3-m0du1e";
    public int mtu = 185;
    public int configType = 0;
    public String thirdModel;
    public boolean alreadyConfigured = false;
    /** While the first link lasts, the module is busy and rejects every write. */
    public boolean busyOnFirstLink = false;
    private volatile int dropLinkAtCmd = -1;

    // 收到的数据：每次写入的原始分包，合包后的数据包
    public final List<byte[]> writes = new CopyOnWriteArrayList<>();
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    public volatile String ssid;
    public volatile String password;
    public volatile String deviceInfo;
    public volatile int connections;

    private final ScheduledExecutorService advertiser = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService moduleThread = Executors.newSingleThreadScheduledExecutor();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    public void start() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(bluetoothMac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewConnection);
        advertiser.scheduleAtFixedRate(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        advertiser.shutdownNow();
        moduleThread.shutdownNow();
    }

    /** The next time a packet with this command arrives, the module drops the link instead. */
    public void dropLinkOnce(int cmd) {
        dropLinkAtCmd = cmd;
    }

    private void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, System.nanoTime());
        try {
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        } catch (ConcurrentModificationException e) {
            // 扫描在这一刻开始或停止，下次广播再试
        }
    }

    // flags | manufacturer data: company id, Bluetooth MAC reversed, six reserved bytes, Wi-Fi MAC
    private byte[] advertisement() {
        byte[] mac = hex(bluetoothMac.replace(":", ""));
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        record.write(1 + COMPANY_ID.length + 18);
        record.write(0xFF);
        record.write(COMPANY_ID, 0, COMPANY_ID.length);
        for (int i = mac.length - 1; i >= 0; i--) {
            record.write(mac[i]);
        }
        record.write(new byte[6], 0, 6);
        record.write(hex(wifiMac), 0, 6);
        return record.toByteArray();
    }

    // 连接时由ShadowBluetoothDevice调用，此时connectGatt还没有返回
    private void onNewConnection(BluetoothGatt gatt) {
        connections++;
        ssid = null;
        password = null;
        deviceInfo = null;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        if (busyOnFirstLink && connections == 1) {
            shadowGatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        }
        shadowGatt.setGattCallback(new Link(gatt, shadowGatt.getGattCallback(), notify));
        moduleThread.schedule(() -> shadowGatt.notifyConnection(bluetoothMac), 100, TimeUnit.MILLISECONDS);
    }

    /** One GATT link: wraps the app's callback and keeps the state of the packets that arrive. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private ByteArrayOutputStream pending;
        private int pendingLength;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // 真实的协议栈异步回调连接状态，close()之后不再回调
            moduleThread.execute(() -> {
                if (!shadowOf(g).isClosed()) {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                byte[] model = thirdModel == null ? new byte[5] : thirdModel.getBytes();
                send(0x01, new byte[]{(byte) configType, 0x00, model[0], model[1], model[2], model[3], model[4],
                        (byte) (alreadyConfigured ? 0x01 : 0x00)});
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] part = characteristic.getValue().clone();
            writes.add(part);
            moduleThread.execute(() -> receive(part));
            app.onCharacteristicWrite(g, characteristic, status);
        }

        // 按长度字节合包：第一个分包带包头，之后的分包以序号开头
        private void receive(byte[] part) {
            if (pending == null) {
                pending = new ByteArrayOutputStream();
                pendingLength = (part[2] & 0xff) + 3;
                pending.write(part, 0, part.length);
            } else {
                pending.write(part, 1, part.length - 1);
            }
            if (pending.size() >= pendingLength) {
                byte[] packet = pending.toByteArray();
                pending = null;
                handle(packet);
            }
        }

        private void handle(byte[] packet) {
            received.add(packet);
            int cmd = packet[1];
            if (cmd == dropLinkAtCmd) {
                dropLinkAtCmd = -1;
                shadowOf(gatt).notifyDisconnection(bluetoothMac);
                return;
            }
            String data = new String(packet, 3, packet.length - 3);
            switch (cmd) {
                case CMD_MTU:
                    send(0x00, new byte[0]);
                    break;
                case CMD_SSID:
                    ssid = data;
                    acknowledgeCredentials();
                    break;
                case CMD_PASSWORD:
                    password = data;
                    acknowledgeCredentials();
                    break;
                case CMD_DEVICE_INFO:
                    deviceInfo = data;
                    acknowledgeCredentials();
                    break;
                case CMD_DEVICE_SEARCH:
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    writeField(reply, deviceId.getBytes());
                    writeField(reply, deviceModel.getBytes());
                    reply.write(new byte[3], 0, 3);
                    writeField(reply, key.getBytes());
                    send(0x08, reply.toByteArray());
                    break;
                default:
                    break;
            }
        }

        // 配网信息齐全后上报连接状态：连接wifi、连接服务器、连接服务器成功
        private void acknowledgeCredentials() {
            send(0x00, new byte[0]);
            if (ssid != null && password != null && (thirdModel == null || deviceInfo != null)) {
                for (int status = 0; status <= 2; status++) {
                    send(0x09, new byte[]{(byte) status});
                }
            }
        }

        // 超过MTU的包分包通知：第一包MTU个字节，之后每包为序号加数据
        private void send(int cmd, byte[] data) {
            byte[] packet = new byte[data.length + 3];
            packet[1] = (byte) cmd;
            packet[2] = (byte) data.length;
            System.arraycopy(data, 0, packet, 3, data.length);
            int offset = Math.min(mtu, packet.length);
            notifyApp(Arrays.copyOfRange(packet, 0, offset));
            for (int serial = 1; offset < packet.length; serial++) {
                int end = Math.min(offset + mtu - 1, packet.length);
                byte[] part = new byte[end - offset + 1];
                part[0] = (byte) serial;
                System.arraycopy(packet, offset, part, 1, end - offset);
                notifyApp(part);
                offset = end;
            }
        }

        private void notifyApp(byte[] value) {
            moduleThread.execute(() -> {
                notify.setValue(value);
                app.onCharacteristicChanged(gatt, notify);
            });
        }
    }

    private static void writeField(ByteArrayOutputStream out, byte[] field) {
        out.write(field.length);
        out.write(field, 0, field.length);
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
