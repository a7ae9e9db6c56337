/*
 * How an app gives a module its Wi-Fi with this library, run by Robolectric's runner as the app:
 *
 *   mvn -q test -Dtest=ProvisionExample -Dssid=HomeNet -Dpassword=secret123
 *
 * These machines have no BLE module, so the stand-in module from stubs/ plays it.
 */
package com.ralvitra.bleconfig.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import com.ralvitra.bleconfig.BleNetConfig;
import com.ralvitra.bleconfig.ConfigListener;
import com.ralvitra.bleconfig.DeviceModelInfo;
import com.ralvitra.bleconfig.DeviceSearchRspInfo;
import com.ralvitra.bleconfig.FoundDevice;
import com.ralvitra.bleconfig.stubs.StandInModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric's runner supplies the Android framework and its shadows on the JVM, so the library
 * runs here as it would inside an app.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisionExample {

    /**
     * A field rather than a local because the anonymous listener calls sendDeviceModelInfo on it,
     * and a local could not be referenced there before its own initialiser finishes.
     */
    private BleNetConfig config;

    @Test
    public void provision() throws Exception {
        // The phone: permissions granted, Bluetooth and location on.
        Application app = RuntimeEnvironment.getApplication();
        // The location permissions are granted along with the Bluetooth ones; BleNetConfigTest
        // shows that without location permission the library reports NO_PERMISSION and starts
        // nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Started before the scan so the module is already advertising when justFindDevice runs.
        StandInModule module = new StandInModule();
        module.start();

        // The queue hands a found device from the callback to the waiting test thread, and offer
        // on this unbounded queue never blocks.
        BlockingQueue<FoundDevice> found = new LinkedBlockingQueue<>();
        // Counted down once by either ending: the device info that follows a successful
        // configuration, or CONFIG_FAIL.
        CountDownLatch finished = new CountDownLatch(1);
        config = new BleNetConfig(app, new ConfigListener() {
            @Override
            public void onFindDevice(FoundDevice device) {
                System.out.println("found device: " + device.getDeviceName() + " model " + device.getDeviceModel()
                        + " mac " + device.getDeviceMac() + " wifi mac " + device.getWifiMac());
                found.offer(device);
            }

            @Override
            public void onConfig(BleNetConfig.ConfigMessage message) {
                System.out.println("config: " + message);
                if (message == BleNetConfig.ConfigMessage.CONFIG_FAIL) {
                    finished.countDown();
                }
            }

            @Override
            public void onReceiveThirdModel(String model) {
                // A module with a third-party model asks for the app's own model and pin for it.
                System.out.println("third-party model: " + model);
                DeviceModelInfo info = new DeviceModelInfo();
                info.setDeviceModel("ab12");
                info.setDevicePin("0000");
                config.sendDeviceModelInfo(info);
            }

            @Override
            public void onReceiveDeviceInfo(DeviceSearchRspInfo info) {
                System.out.println("device info: id " + info.getDeviceId() + " model " + info.getDeviceModel()
                        + " key " + info.getKey() + " timestamp " + info.getTimestamp());
                finished.countDown();
            }
        });

        config.justFindDevice("");
        // Null when nothing is found within ten seconds, and configuration is then skipped.
        FoundDevice device = found.poll(10, TimeUnit.SECONDS);
        // Scanning is stopped before configDevice connects to the chosen device.
        config.stopFindDevice();
        if (device != null) {
            // Missing properties become empty strings; BleConfigSessionTest shows that an empty
            // SSID gives no SSID packet and a CONFIG_FAIL, which also releases the latch. The
            // final false turns off the model check that would stop a module without a third-party
            // model.
            config.configDevice(device, System.getProperty("ssid", ""), System.getProperty("password", ""), false);
            // The result of await is not checked, so after thirty seconds the run goes on and
            // prints whatever the module holds.
            finished.await(30, TimeUnit.SECONDS);
        }
        System.out.println("module received ssid '" + module.ssid + "' password '" + module.password + "'");
        // release unregisters the library's Bluetooth state receiver, as BleNetConfigTest checks;
        // the module is stopped only after that.
        config.release();
        module.stop();
    }
}
