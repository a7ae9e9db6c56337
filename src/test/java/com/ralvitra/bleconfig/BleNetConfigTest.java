package com.ralvitra.bleconfig;

import static com.ralvitra.bleconfig.stubs.StandInModule.CMD_CANCEL;
import static com.ralvitra.bleconfig.stubs.StandInModule.CMD_DEVICE_INFO;
import static com.ralvitra.bleconfig.stubs.StandInModule.CMD_DEVICE_SEARCH;
import static com.ralvitra.bleconfig.stubs.StandInModule.CMD_MTU;
import static com.ralvitra.bleconfig.stubs.StandInModule.CMD_PASSWORD;
import static com.ralvitra.bleconfig.stubs.StandInModule.CMD_SSID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.ralvitra.bleconfig.stubs.StandInModule;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Each use of the library, through BleNetConfig as an app calls it, with the stand-in module. */
public class BleNetConfigTest extends ModuleTestSupport {

    /**
     * The tail of events after a full configuration: CONFIG_SUCCESS, three connection steps, then
     * the search reply's info.
     */
    private static final List<String> ONLINE = Arrays.asList("CONFIG_SUCCESS", "DEVICE_CONNING_WIFI",
            "DEVICE_CONNING_SERVER", "DEVICE_CONN_SERVER_SUCCESS", "info");

    /**
     * Throws IndexOutOfBoundsException when the event never arrived, because indexOf then gives
     * -1.
     */
    private List<String> from(String first) {
        return events.list.subList(events.list.indexOf(first), events.list.size());
    }

    /**
     * True while Robolectric's shadow scanner holds a scan callback, that is, while a scan has
     * started and not yet stopped.
     */
    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /**
     * Returns the first device the Recorder got, so the module must already be started.
     */
    private FoundDevice find(BleNetConfig config) throws Exception {
        config.justFindDevice("");
        events.await("found " + module.name);
        config.stopFindDevice();
        return events.found.get(0);
    }

    /** Starts the module, finds it and configures it. */
    private BleNetConfig configure(String ssid, String password, boolean modelCheck) throws Exception {
        module.start();
        BleNetConfig config = new BleNetConfig(app, events);
        config.configDevice(find(config), ssid, password, modelCheck);
        return config;
    }

    /** Connects a module of config type 1 with a third-party model, which then waits for the app. */
    private BleNetConfig connectThirdPartyModule() throws Exception {
        // Config type 1 with a third-party model makes the module report that model and wait for
        // the app's reply.
        module.configType = 1;
        module.thirdModel = "TM001";
        BleNetConfig config = configure("HomeNet", "secret123", false);
        events.await("third TM001");
        return config;
    }

    @Test
    public void readinessReportsOnlyTheFirstFailure() throws Exception {
        // Each call below meets a different first failure. justFindDevice fails on location
        // permission; configDevice fails on location being off once the permission is granted;
        // startConfig fails on Bluetooth being off once location is on. Each reports one event
        // only, so the list holds three.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        setLocation(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BleNetConfig config = new BleNetConfig(app, events);
        assertTrue(config.isSupportBle());
        assertFalse(config.isBleEnable());
        config.justFindDevice("");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        config.configDevice(new FoundDevice(), "HomeNet", "secret123", false);
        setLocation(true);
        config.startConfig("HomeNet", "secret123", "", "ab12", false);
        assertEquals(Arrays.asList("NO_PERMISSION", "LOCATION_DISABLE", "BLE_DISABLE"), events.list);
        assertFalse(scanning());
        assertTrue(config.openBle());
        assertTrue(config.isBleEnable());

        // With Bluetooth unsupported, isSupportBle and openBle both return false, and
        // justFindDevice adds exactly one event.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        newManager();
        config = new BleNetConfig(app, events);
        assertFalse(config.isSupportBle());
        assertFalse(config.openBle());
        config.justFindDevice("");
        // One failure is reported and nothing is started (without an adapter the manager also has
        // no LocationManager, so the location check is the one that fails).
        assertEquals(4, events.list.size());
    }

    @Test
    public void findsDevicesByPrefixWithTheirWifiMac() throws Exception {
        // A lower-case prefix still matches, and the model is the rest of the name in lower case:
        // "mtlink_AB12" gives "ab12".
        module.name = "mtlink_AB12";
        module.start();
        BleNetConfig config = new BleNetConfig(app, events);
        // A prefix that no advertiser has finds nothing in 300 ms, and a later find on the same
        // instance still works.
        config.justFindDevice("OTHER");
        Thread.sleep(300);
        assertTrue(events.found.isEmpty());
        FoundDevice device = find(config);
        assertEquals("ab12", device.getDeviceModel());
        assertEquals(module.bluetoothMac, device.getDeviceMac());
        assertEquals(module.wifiMac, device.getWifiMac());
        assertFalse(scanning());
    }

    @Test
    public void configuresAFoundDevice() throws Exception {
        // A non-ASCII SSID and password must reach the module unchanged.
        configure("家里的网", "密码secret123", false);
        events.await("info");
        // Six from the end is the event just before the five ONLINE events, so connection success
        // leads straight into configuration.
        assertEquals("CONN_DEVICE_SUCCESS", events.list.get(events.list.size() - 6));
        assertEquals(ONLINE, from("CONFIG_SUCCESS"));
        assertEquals(Arrays.asList(CMD_MTU, CMD_SSID, CMD_PASSWORD, CMD_DEVICE_SEARCH, CMD_CANCEL), commands());
        assertEquals("家里的网", module.ssid);
        assertEquals("密码secret123", module.password);
        assertEquals(module.deviceId, events.info.getDeviceId());
        assertEquals(module.deviceModel, events.info.getDeviceModel());
        // The key decodes from Base64 to the module's key bytes. The timestamp is in seconds and
        // within a minute of now.
        assertArrayEquals(module.key.getBytes(), android.util.Base64.decode(events.info.getKey(), 0));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - events.info.getTimestamp()) < 60);
    }

    @Test
    public void restartsWhenTheFirstWriteIsRejected() throws Exception {
        // The module rejects the first write on its first link. The library reconnects, giving two
        // connections and a single complete exchange in the handled commands.
        module.busyOnFirstLink = true;
        configure("HomeNet", "secret123", false);
        events.await("info");
        assertEquals(2, module.connections);
        assertEquals(Arrays.asList(CMD_MTU, CMD_SSID, CMD_PASSWORD, CMD_DEVICE_SEARCH, CMD_CANCEL), commands());
    }

    @Test
    public void autoConfiguresTheAdvertiserOfTheModel() throws Exception {
        // startConfig for "ab12" configures the module named with that model and never connects to
        // this second advertiser, which has another model and another Bluetooth MAC.
        StandInModule other = new StandInModule();
        other.name = "MTLINK_cd34";
        other.bluetoothMac = "A4:C1:38:5E:21:08";
        other.start();
        module.start();
        try {
            new BleNetConfig(app, events).startConfig("HomeNet", "secret123", "", "ab12", false);
            events.await("info");
        } finally {
            // Stops the second module even when the wait fails; module itself is stopped by
            // stopModule.
            other.stop();
        }
        assertEquals("HomeNet", module.ssid);
        assertEquals("secret123", module.password);
        assertEquals(0, other.connections);
    }

    @Test
    public void autoConfiguresAnAdvertiserNamedAsThePrefix() throws Exception {
        module.name = "MTLINK";
        // A name equal to the prefix has no model part. The found device gets "yhsqgg" as its
        // model and is still configured for "ab12".
        module.start();
        new BleNetConfig(app, events).startConfig("HomeNet", "secret123", "", "ab12", false);
        events.await("info");
        assertEquals("yhsqgg", events.found.get(0).getDeviceModel());
        assertEquals("HomeNet", module.ssid);
    }

    @Test
    public void sendsModelAndPinForAThirdPartyModel() throws Exception {
        BleNetConfig config = connectThirdPartyModule();
        DeviceModelInfo info = new DeviceModelInfo();
        info.setDeviceModel("ab12");
        info.setDevicePin("5678");
        config.sendDeviceModelInfo(info);
        events.await("info");
        assertEquals(ONLINE, from("CONFIG_SUCCESS"));
        assertEquals(Arrays.asList(CMD_MTU, CMD_SSID, CMD_PASSWORD, CMD_DEVICE_INFO, CMD_DEVICE_SEARCH, CMD_CANCEL), commands());
        assertEquals("ab125678", module.deviceInfo);
        assertEquals("secret123", module.password);
    }

    @Test
    public void modelCheckStopsAModuleWithoutThirdPartyModel() throws Exception {
        // With the model check on, a type-1 module without a third-party model ends at
        // DEVICE_MODEL_ERROR right after connecting. The 300 ms sleep gives any later event time
        // to show up, and the module handles no packet at all.
        module.configType = 1;
        configure("HomeNet", "secret123", true);
        events.await("DEVICE_MODEL_ERROR");
        Thread.sleep(300);
        assertEquals(Arrays.asList("CONN_DEVICE_SUCCESS", "DEVICE_MODEL_ERROR"), from("CONN_DEVICE_SUCCESS"));
        assertTrue(module.received.isEmpty());
    }

    @Test
    public void alreadyConfiguredModuleGoesStraightToTheSearch() throws Exception {
        // An already configured module skips the SSID and password commands, so CONFIG_SUCCESS is
        // followed directly by the search reply.
        module.alreadyConfigured = true;
        configure("HomeNet", "secret123", false);
        events.await("info");
        assertEquals(Arrays.asList("CONFIG_SUCCESS", "info"), from("CONFIG_SUCCESS"));
        assertEquals(Arrays.asList(CMD_MTU, CMD_DEVICE_SEARCH, CMD_CANCEL), commands());
    }

    @Test
    public void stopsAndSwapsListeners() throws Exception {
        module.start();
        BleNetConfig config = new BleNetConfig(app, events);
        // "zz99" matches no advertiser here, so auto configuration keeps scanning and the module
        // is never connected. stopFindDevice alone does not end that scan.
        config.startConfig("HomeNet", "secret123", "", "zz99", false);
        events.await("found MTLINK_ab12");
        config.stopFindDevice();
        assertTrue("auto configuration keeps scanning", scanning());
        Recorder second = new Recorder();
        // The second Recorder gets found events once it is added, and seen marks how far the first
        // Recorder has got.
        config.addConfigListener(second);
        second.await("found MTLINK_ab12");
        int seen = events.list.size();
        // stopConfig and cancel each end the scan, and from seen on the first Recorder gets
        // nothing more, even through the restart. The second await after the restart is already
        // met by its earlier event.
        config.stopConfig();
        assertFalse(scanning());
        config.startConfig("HomeNet", "secret123", "", "zz99", false);
        second.await("found MTLINK_ab12");
        config.cancel();
        assertFalse(scanning());
        Thread.sleep(300);
        assertEquals(seen, events.list.size());
        assertEquals(0, module.connections);
        Recorder third = new Recorder();
        // A BleNetConfig built with a null listener still reports to a listener added later.
        BleNetConfig late = new BleNetConfig(app, null);
        late.addConfigListener(third);
        late.justFindDevice("");
        third.await("found MTLINK_ab12");
        late.stopFindDevice();
        // After release, no receiver for Bluetooth state changes remains registered with the
        // application.
        config.release();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
    }

    @Test
    public void reportsBluetoothAndLocationSwitches() throws Exception {
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The network provider is turned off so that the GPS toggles decide the location state.
        // Broadcasts and location changes reach the listener only once the main looper is idled.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        new BleNetConfig(app, events);
        // TURNING_ON yields no event, so the three states give only BLE_OFF and BLE_ON.
        for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        shadowOf(Looper.getMainLooper()).idle();
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("BLE_OFF", "BLE_ON", "LOCATION_OFF", "LOCATION_ON"), events.list);
    }

    @Test
    public void reconnectsADroppedLinkAndRunsTheExchangeAgain() throws Exception {
        // The module drops the link when the SSID arrives. The library reconnects and repeats from
        // the MTU command, so MTU and SSID each appear twice.
        module.dropLinkOnce(CMD_SSID);
        configure("HomeNet", "secret123", false);
        events.await("info");
        assertEquals(2, module.connections);
        assertEquals(Arrays.asList(CMD_MTU, CMD_SSID, CMD_MTU, CMD_SSID, CMD_PASSWORD, CMD_DEVICE_SEARCH, CMD_CANCEL), commands());
        assertEquals("HomeNet", module.ssid);
    }

    @Test
    public void splitsAndJoinsPacketsLongerThanTheMtu() throws Exception {
        // With an MTU of 23, the 43-byte SSID packet (3 + 40) goes as 23 bytes, then a
        // continuation of marker 1 plus 20 bytes. The 24-byte password packet goes as 23 bytes,
        // then the marker plus 1 byte.
        module.mtu = 23;
        String ssid = "HomeNetWithAVeryLongNameForTheMtuTest40x";
        String password = String.join("", Collections.nCopies(21, "p"));
        configure(ssid, password, false);
        events.await("info");
        assertEquals(ssid, module.ssid);
        assertEquals(password, module.password);
        // MTU packet, SSID in 23 + 1 + 20 bytes, password in 23 + 1 + 1 bytes
        int[] sizes = new int[5];
        for (int i = 0; i < 5; i++) {
            sizes[i] = module.writes.get(i).length;
        }
        assertArrayEquals(new int[]{4, 23, 21, 23, 2}, sizes);
        assertEquals(1, module.writes.get(2)[0]);
        assertEquals(1, module.writes.get(4)[0]);
        // The search reply is still parsed over the small MTU.
        assertEquals(module.deviceId, events.info.getDeviceId());
    }

    @Test
    public void managerSendsASearchOnAnOpenLink() throws Exception {
        // The search is sent through the manager singleton while the third-party module's link is
        // open.
        connectThirdPartyModule();
        DeviceSearchRequest request = new DeviceSearchRequest();
        request.setDeviceModel("xyz");
        request.setTimestamp(0x01020304);
        request.setFlags((short) 0x0506);
        BleConfigManager.instance().sendDeviceSearchInfo(request);
        events.await("info");
        // The data is model length 3, "xyz", timestamp 0x01020304 as four big-endian bytes, and
        // flags 0x0506 as two bytes: 1 + 3 + 4 + 2 = 10. The test expects it as the second packet
        // the module records.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x07, 10, 3, 'x', 'y', 'z', 1, 2, 3, 4, 5, 6}, module.received.get(1));
        assertEquals(0x01020304, events.info.getTimestamp());
        assertEquals(module.deviceId, events.info.getDeviceId());
    }

    @Test
    public void logsByLevelToLogcatAndFile() throws Exception {
        File file = new File(app.getFilesDir(), "ble.log");
        BleNetConfig config = new BleNetConfig(app, events);
        config.setLogPath(app, file.getAbsolutePath());
        // Before enableLog nothing is logged, so no file appears.
        config.cancel();
        assertFalse(file.exists());
        // At INFO with a file, openBle and cancel write the two lines. At DEBUG without a file,
        // cancel goes only to Logcat. Once disabled, openBle writes nothing.
        config.enableLog(true, true, Log.INFO);
        config.openBle();
        config.cancel();
        config.enableLog(true, false, Log.DEBUG);
        config.cancel();
        config.enableLog(false, true, Log.DEBUG);
        config.openBle();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        // Each line ends in the priority letter, slash, tag and message that LogHelper writes
        // after the time.
        assertTrue(lines.get(0), lines.get(0).endsWith(" I/BleConfigManager: 已经打开蓝牙了"));
        assertTrue(lines.get(1), lines.get(1).endsWith(" I/BleConfigManager: stopScanLeDevice"));
        assertEquals(1, ShadowLog.getLogsForTag("BleNetConfig").size());
    }
}
