/*
 * Prepares each Robolectric test. Before it, location permissions are granted, Bluetooth and
 * location are switched on, and the manager singleton is replaced; after it, the StandInModule is
 * stopped, which subclasses start themselves. Recorder's lists are copy-on-write and its await
 * polls, so the test thread can read events the library adds while it waits.
 */
package com.ralvitra.bleconfig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import com.ralvitra.bleconfig.stubs.StandInModule;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A phone with permissions granted, Bluetooth and location on, a fresh manager for each test (the
 * singleton would otherwise outlive Robolectric's per-test application) and a stand-in module.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestSupport {

    protected final StandInModule module = new StandInModule();
    protected final Recorder events = new Recorder();
    protected Application app;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only the location permissions are granted here; readinessReportsOnlyTheFirstFailure
        // denies them again for its own case.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setLocation(true);
        newManager();
    }

    /**
     * The context is set first so the manager built next reads this test's application. Reflection
     * calls the private no-argument constructor and stores the instance in the static field
     * manager of the nested SingleDeviceManager; renaming either makes every test fail in setup.
     */
    protected void newManager() throws Exception {
        AppContextHolder.context = app;
        Constructor<BleConfigManager> constructor = BleConfigManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field holder = Class.forName(BleConfigManager.class.getName() + "$SingleDeviceManager").getDeclaredField("manager");
        holder.setAccessible(true);
        holder.set(null, constructor.newInstance());
    }

    /** The commands of the packets that the module received, in order, once it has handled them. */
    protected List<Integer> commands() throws InterruptedException {
        // The 200 ms sleep lets the module finish the packet it is handling, and byte 1 of each
        // packet is its command.
        Thread.sleep(200);
        List<Integer> commands = new ArrayList<>();
        for (byte[] packet : module.received) {
            commands.add((int) packet[1]);
        }
        return commands;
    }

    @After
    public void stopModule() {
        module.stop();
    }

    protected void setLocation(boolean on) {
        // Switches the location setting as a whole rather than a single provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    /** Every callback the app's listener receives, in order, as text. */
    public static class Recorder implements ConfigListener {
        /**
         * Copy-on-write so that iteration and contains on the test thread never see a list change
         * under them.
         */
        public final List<String> list = new CopyOnWriteArrayList<>();
        public final List<FoundDevice> found = new CopyOnWriteArrayList<>();
        /**
         * Volatile so that the test thread sees the latest search reply.
         */
        public volatile DeviceSearchRspInfo info;

        @Override
        public void onFindDevice(FoundDevice device) {
            found.add(device);
            list.add("found " + device.getDeviceName());
        }

        @Override
        public void onConfig(BleNetConfig.ConfigMessage message) {
            list.add(message.name());
        }

        @Override
        public void onReceiveThirdModel(String model) {
            list.add("third " + model);
        }

        @Override
        public void onReceiveDeviceInfo(DeviceSearchRspInfo deviceSearchRspInfo) {
            info = deviceSearchRspInfo;
            list.add("info");
        }

        /**
         * Polls every 50 ms, at most 100 times (about five seconds), then fails with the events
         * seen so far. An event already in the list, even one from earlier, satisfies it at once.
         */
        public void await(String event) throws InterruptedException {
            for (int i = 0; i < 100 && !list.contains(event); i++) {
                Thread.sleep(50);
            }
            assertTrue("waited for " + event + " in " + list, list.contains(event));
        }
    }
}
