/*
 * Drives BleConfigSession without a Bluetooth link: createPacket output is compared byte by byte,
 * raw notifications go to parseReceivedData, and advertisement bytes go to extractWifiMac. The
 * session is never handed a listener, so the tests rely on the BleNetConfig built in listen to
 * route its events to the Recorder. They also rely on reset after each test, so that no pending
 * search or half-joined reply carries over.
 */
package com.ralvitra.bleconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The rules that configuration rests on: packets built, notifications parsed, the Wi-Fi MAC read. */
public class BleConfigSessionTest extends ModuleTestSupport {

    /**
     * Three bytes is the shortest notification that does not fail, since a two-byte one raises
     * CONFIG_FAIL; the tests send it where the module would answer a write.
     */
    private static final byte[] ACK = {0, 0, 0};
    private final BleConfigSession session = new BleConfigSession();

    @Before
    public void listen() {
        new BleNetConfig(app, events);
    }

    @After
    public void stopSearching() {
        session.reset();
    }

    /**
     * Builds the expected layout of 0x80, command, data length and data. The char count is used as
     * the byte count, which holds for the ASCII and NUL strings these tests pass.
     */
    private static byte[] packet(int cmd, String data) {
        byte[] packet = new byte[data.length() + 3];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) cmd;
        packet[2] = (byte) data.length();
        System.arraycopy(data.getBytes(), 0, packet, 3, data.length());
        return packet;
    }

    @Test
    public void buildsPackets() {
        session.setConfigInfo("HomeNet", "", "ab12", false);
        assertArrayEquals(packet(0x03, "HomeNet"), session.createPacket(0x03));
        // an empty password is still sent
        assertArrayEquals(packet(0x04, ""), session.createPacket(0x04));
        assertArrayEquals(new byte[]{(byte) 0x80, 0x02, 0x01, 20}, session.createPacket(0x02));
        // The search packet's data is the model length, the model, then six zero bytes for the
        // timestamp and flags (their layout is shown in managerSendsASearchOnAnOpenLink), giving 1
        // + 4 + 6 = 11 bytes for "ab12". A null model gives seven zero bytes.
        assertArrayEquals(packet(0x07, "\4ab12\0\0\0\0\0\0"), session.createPacket(0x07));
        session.setConfigInfo("HomeNet", "secret123", null, false);
        assertArrayEquals(packet(0x07, "\0\0\0\0\0\0\0"), session.createPacket(0x07));
        assertArrayEquals(new byte[]{(byte) 0x80, 0x06, 0}, session.createPacket(0x06));
    }

    @Test
    public void missingDataOrAShortNotificationFailsTheConfiguration() {
        session.setConfigInfo("", "secret123", "ab12", false);
        assertNull(session.createPacket(0x03));
        assertNull(session.createPacket(0x05));
        DeviceModelInfo info = new DeviceModelInfo();
        info.setDeviceModel("ab12");
        session.sendDeviceModelInfo(info);
        assertNull(session.createPacket(0x05));
        session.parseReceivedData(new byte[]{0, 0});
        assertEquals(Collections.nCopies(5, "CONFIG_FAIL"), events.list);
    }

    @Test
    public void connectionStatusCountsOnlyAfterThePassword() {
        session.setConfigInfo("HomeNet", "secret123", "ab12", false);
        // The connect-confirm's third byte, 2, is its data length. A status that arrives before
        // the password step adds no event; after CONFIG_SUCCESS the test expects only one status
        // event from the two that follow.
        session.parseReceivedData(new byte[]{0, 0x01, 0x02, 0, 0});
        session.parseReceivedData(ACK);
        session.parseReceivedData(ACK);
        session.parseReceivedData(new byte[]{0, 0x09, 0x01, 0x00});
        session.parseReceivedData(ACK);
        session.parseReceivedData(new byte[]{0, 0x09, 0x01, 0x01});
        session.parseReceivedData(new byte[]{0, 0x09, 0x00, 0x02});
        assertEquals(Arrays.asList("CONFIG_SUCCESS", "DEVICE_CONNING_SERVER"), events.list);
    }

    @Test
    public void searchReplyIsCheckedAndJoined() {
        DeviceSearchRequest request = new DeviceSearchRequest();
        request.setTimestamp(7);
        session.startDeviceSearch(request);
        // idLength past the end, keyLength past the end
        session.parseReceivedData(new byte[]{0, 0x08, 2, 5, 'a'});
        session.parseReceivedData(new byte[]{0, 0x08, 10, 2, 'i', 'd', 1, 'm', 0, 0, 0, 3, 'k'});
        assertEquals(Collections.emptyList(), events.list);
        // The layout is ID length and ID, model length and model, a four-byte big-endian key
        // length, then the key: 1+4+1+4+4+3 = 17, which matches the length byte.
        byte[] reply = {0, 0x08, 17, 4, 'R', 'V', '0', '1', 4, 'a', 'b', '1', '2', 0, 0, 0, 3, 'k', 'e', 'y'};
        // The first 12 bytes end before the declared 17, so the session holds them and waits for
        // more.
        session.parseReceivedData(Arrays.copyOf(reply, 12));
        byte[] rest = new byte[reply.length - 12 + 1];
        System.arraycopy(reply, 12, rest, 1, rest.length - 1);
        // A continuation is the remaining 8 bytes led by a marker byte. Led by 2 it adds nothing,
        // and the held part survives it; led by 1 it completes the reply, like the continuation
        // writes that start with 1 in splitsAndJoinsPacketsLongerThanTheMtu.
        rest[0] = 2;
        session.parseReceivedData(rest);
        assertEquals(Collections.emptyList(), events.list);
        rest[0] = 1;
        session.parseReceivedData(rest);
        assertEquals(Collections.singletonList("info"), events.list);
        assertEquals("RV01", events.info.getDeviceId());
        assertEquals("ab12", events.info.getDeviceModel());
        assertEquals("a2V5", events.info.getKey());
        // The timestamp comes from the request, not the reply.
        assertEquals(7, events.info.getTimestamp());
    }

    @Test
    public void resetForgetsTheLastSession() {
        session.setConfigInfo("HomeNet", "secret123", "ab12", false);
        // already configured, then a new link whose connect-confirm carries no flag byte
        session.parseReceivedData(new byte[]{0, 0x01, 8, 0, 0, 0, 0, 0, 0, 0, 0x01});
        session.reset();
        session.parseReceivedData(new byte[]{0, 0x01, 0x02, 0, 0});
        session.parseReceivedData(ACK);
        assertEquals(Collections.emptyList(), events.list);
        // stopped halfway through a split search reply, then a new search
        session.startDeviceSearch(new DeviceSearchRequest());
        // Only part of the declared 17 bytes arrives, so part of a reply is held. After reset and
        // a new search, a complete 12-byte reply produces exactly one info, so the held part was
        // dropped rather than joined.
        session.parseReceivedData(new byte[]{0, 0x08, 17, 4, 'R', 'V'});
        session.reset();
        session.startDeviceSearch(new DeviceSearchRequest());
        session.parseReceivedData(new byte[]{0, 0x08, 12, 2, 'i', 'd', 1, 'm', 0, 0, 0, 3, 'k', 'e', 'y'});
        assertEquals(Collections.singletonList("info"), events.list);
    }

    @Test
    public void readsTheWifiMacFromTheAdvertisement() {
        // The advertisement holds the Bluetooth MAC in the reverse byte order of the address
        // string, and the Wi-Fi MAC twelve bytes after it. Both sit in a record of type 0xFF,
        // either directly after the type byte or two bytes later. The Wi-Fi MAC comes back as
        // upper-case hex with no separators.
        byte[] mac = {0x07, 0x21, 0x5E, 0x38, (byte) 0xC1, (byte) 0xA4};
        byte[] wifi = {0x5C, (byte) 0xCF, 0x7F, 0x1A, 0x2B, 0x3C};
        byte[] plain = new byte[23];
        byte[] withCompanyId = new byte[25];
        plain[0] = 22;
        withCompanyId[0] = 24;
        plain[1] = withCompanyId[1] = (byte) 0xFF;
        System.arraycopy(mac, 0, plain, 2, 6);
        System.arraycopy(wifi, 0, plain, 14, 6);
        System.arraycopy(mac, 0, withCompanyId, 4, 6);
        System.arraycopy(wifi, 0, withCompanyId, 16, 6);
        assertEquals("5CCF7F1A2B3C", session.extractWifiMac(plain, "A4:C1:38:5E:21:07"));
        assertEquals("5CCF7F1A2B3C", session.extractWifiMac(withCompanyId, "A4:C1:38:5E:21:07"));
        // Null when the address does not match the advertised MAC, or when the record is cut at 20
        // bytes so the Wi-Fi MAC, at bytes 16 to 21, does not fit.
        assertNull(session.extractWifiMac(withCompanyId, "A4:C1:38:5E:21:08"));
        assertNull(session.extractWifiMac(Arrays.copyOf(withCompanyId, 20), "A4:C1:38:5E:21:07"));
    }
}
