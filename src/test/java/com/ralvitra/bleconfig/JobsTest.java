package com.ralvitra.bleconfig;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class JobsTest extends ModuleTestSupport {

    @Test
    public void configuresAFoundDevice() throws Exception {
        module.start();
        BleNetConfig config = new BleNetConfig(app, events);
        config.justFindDevice("");
        events.await("found MTLINK_ab12");
        config.stopFindDevice();
        config.configDevice(events.found.get(0), "HomeNet", "secret123", false);
        events.await("info");
        assertEquals(Arrays.asList("CONN_DEVICE_SUCCESS", "CONFIG_SUCCESS", "DEVICE_CONNING_WIFI",
                "DEVICE_CONNING_SERVER", "DEVICE_CONN_SERVER_SUCCESS", "info"),
                events.list.subList(events.list.indexOf("CONN_DEVICE_SUCCESS"), events.list.size()));
        assertEquals("HomeNet", module.ssid);
        assertEquals("secret123", module.password);
        assertEquals("RV0000112233", events.info.getDeviceId());
        System.out.println(events.info + " " + events.list.size());
    }
}
