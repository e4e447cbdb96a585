/*
 * Checks, for each insole kind, what a connected pair reports and what the app writes back. V3 and
 * version-1 pairs show readings per side and are sent settings; version-1 temperature goes out as
 * a four-byte code. WeChat insoles exchange length-prefixed frames that can be split over several
 * notifications or packed several to one. Writes are compared by the first byte of each, through
 * firstBytes.
 */
package com.jalbeto.insole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalbeto.insole.Model.InsoleObject;
import com.jalbeto.insole.stubs.StandInInsole;
import com.jalbeto.insole.stubs.StandInInsole.Kind;
import com.jalbeto.insole.stubs.StandInPhone;

import org.junit.Test;

import java.util.Arrays;

public class PairTest extends AppTestSupport {

    @Test
    public void v3PairShowsReadingsAndGetsStoredSettings() {
        StandInInsole left = v3("80:EA:CA:00:00:01");
        StandInInsole right = v3("80:EA:CA:00:00:02");
        left.battery = 200;          // above 127: read as unsigned
        left.temperature = 45;
        left.heatSeconds = 70000;    // three bytes, low byte first
        right.battery = 90;
        right.temperature = 44;
        right.heatSeconds = 300;
        start(left, right);
        click(R.id.scanButton);

        for (String line : new String[]{"Left battery 200", "Left temperature 45", "Left heating seconds 70000",
                "Left connected, both: false", "Right battery 90", "Right temperature 44",
                "Right heating seconds 300", "Right connected, both: true"})
            assertTrue(line + " in " + screen(), shows(line));
        for (StandInInsole side : new StandInInsole[]{left, right}) {
            assertTrue(writesArrive(side, StandInInsole.V3_ACCEL, 1));
            // Each side gets one write per setting, with the values expected here: mode 2, warm 40
            // and accel 1.
            assertEquals("2", firstBytes(side.writesTo(StandInInsole.V3_MODE)));
            assertEquals("40", firstBytes(side.writesTo(StandInInsole.V3_WARM)));
            assertEquals("1", firstBytes(side.writesTo(StandInInsole.V3_ACCEL)));
        }
        // Moving past the ten-second connect timer must not show a timeout once the pair is
        // complete.
        StandInPhone.advance(11000);
        assertFalse(screen().contains("Connection timed out"));
    }

    @Test
    public void versionOnePairGetsTheTemperatureAsFourByteCode() {
        StandInInsole left = new StandInInsole(Kind.VERSION_1, "InsoleLeft", "00:11:22:33:44:01");
        StandInInsole right = new StandInInsole(Kind.VERSION_1, "InsoleRight", "00:11:22:33:44:02");
        left.battery = 66;
        left.temperature = 0x21;
        right.temperature = 0x30;
        start(left, right);
        click(R.id.scanButton);

        assertTrue(shows("Left connected, both: false"));
        assertTrue(shows("Left battery 66"));
        assertTrue(shows("Right connected, both: true"));
        assertTrue(writesArrive(left, StandInInsole.V1_WRITE, 4));
        assertTrue(writesArrive(right, StandInInsole.V1_WRITE, 4));
        // AA, the temperature byte read, that byte XOR the new value (40 = 0x28), new value XOR AA.
        assertEquals("170 33 9 130", firstBytes(left.writesTo(StandInInsole.V1_WRITE).subList(0, 4)));
        // Right reads 0x30 = 48, and 48 XOR 40 = 24; the last byte is 130 on both sides because it
        // depends only on the new value, 0x28 XOR 0xAA = 0x82.
        assertEquals("170 48 24 130", firstBytes(right.writesTo(StandInInsole.V1_WRITE).subList(0, 4)));
        // enabledUpdates records which characteristics the app turned updates on for; version-1
        // needs both battery and temperature.
        assertTrue(left.enabledUpdates().contains(StandInInsole.BATTERY_LEVEL));
        assertTrue(left.enabledUpdates().contains(StandInInsole.V1_TEMPERATURE));
        StandInPhone.advance(11000);
        assertFalse(screen().contains("Connection timed out"));
    }

    @Test
    public void constantModeSendsTheMidpointToVersionOne() {
        StandInInsole left = new StandInInsole(Kind.VERSION_1, "InsoleLeft", "00:11:22:33:44:01");
        start(left);
        click(R.id.scanButton);
        assertTrue(writesArrive(left, StandInInsole.V1_WRITE, 4));

        insole().setMode(InsoleObject.kConstantMode);
        insole().setTemprature(45);
        // Each setting change sends one more four-byte code, so eight writes means the second code
        // has arrived.
        assertTrue(writesArrive(left, StandInInsole.V1_WRITE, 8));
        // 40 + (45 - 40 + 1) / 2 = 43: the last byte is 43 XOR AA.
        assertEquals(43 ^ 0xaa, left.writesTo(StandInInsole.V1_WRITE).get(7)[0] & 0xff);
        // At the minimum the same formula gives 40 + (40 - 40 + 1) / 2 = 40, since integer
        // division drops the half.
        insole().setTemprature(InsoleObject.kMinTemperature);
        assertTrue(writesArrive(left, StandInInsole.V1_WRITE, 12));
        assertEquals(40 ^ 0xaa, left.writesTo(StandInInsole.V1_WRITE).get(11)[0] & 0xff);
    }

    @Test
    public void weChatPairHandshakesReportsAndTakesSettings() {
        StandInInsole left = new StandInInsole(Kind.WECHAT, "WeChatLeft", "00:22:33:44:55:01");
        StandInInsole right = new StandInInsole(Kind.WECHAT, "WeChatRight", "00:22:33:44:55:02");
        left.battery = 70;
        left.temperature = 44;
        left.heatMinutes = 25;
        right.battery = 60;
        right.temperature = 43;
        right.heatMinutes = 30;
        start(left, right);
        click(R.id.scanButton);

        // The battery frame is 24 bytes, so it comes in two indications that the app joins.
        for (String line : new String[]{"Left battery 70", "Left temperature 44", "Heating minutes 25",
                "Left connected, both: false", "Right battery 60", "Right temperature 43", "Heating minutes 30",
                "Right connected, both: true"})
            assertTrue(line + " in " + screen(), shows(line));
        // After the handshake the right side must receive temperature 40, and the left side must
        // have been set to persistent mode.
        assertTrue(StandInPhone.waitFor(() -> Integer.valueOf(40).equals(right.wechatSetTemperature), WAIT));
        assertEquals(Integer.valueOf(InsoleObject.kPersistentMode), left.wechatSetMode);

        // Temperature is set before mode; both sides must end with the smart mode, which arrives
        // as 0, and keep the new temperature 47.
        insole().setTemprature(47);
        insole().setMode(InsoleObject.kSmartMode);
        for (StandInInsole side : new StandInInsole[]{left, right}) {
            assertTrue(StandInPhone.waitFor(() -> Integer.valueOf(0).equals(side.wechatSetMode), WAIT));
            assertEquals(Integer.valueOf(47), side.wechatSetTemperature);
        }
    }

    @Test
    public void weChatFramesAreCutByLengthAndWrongPrefixDropped() {
        StandInInsole left = new StandInInsole(Kind.WECHAT, "WeChatLeft", "00:22:33:44:55:01");
        start(left);
        click(R.id.scanButton);
        assertTrue(shows("Left connected, both: false"));

        byte[] wrong = StandInInsole.frame(10002, "{\"battery\":\"11\"}");
        // Clearing the first byte breaks the frame's prefix, so the app must drop this frame and
        // still read the valid one after it.
        wrong[0] = 0;
        left.notify(StandInInsole.WECHAT_READ, wrong);
        left.notify(StandInInsole.WECHAT_READ, StandInInsole.frame(10002, "{\"battery\":\"12\"}"));
        assertTrue(shows("Left battery 12"));
        assertFalse(screen().contains("Left battery 11"));

        // Two frames in one notification: both are read.
        byte[] first = StandInInsole.frame(10002, "{\"battery\":\"13\"}");
        byte[] second = StandInInsole.frame(10002, "{\"battery\":\"14\"}");
        // Joins two frames into one array, so the app has to use the first frame's length to find
        // where the second begins.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        left.notify(StandInInsole.WECHAT_READ, both);
        assertTrue(shows("Left battery 14"));
        assertTrue(screen().contains("Left battery 13"));
    }

    @Test
    public void emptyReadsAreDropped() {
        StandInInsole left = connectedV3Pair()[0];
        // Zero-length values on seconds and battery must be ignored without blocking later reads,
        // as the 55 that follows shows.
        left.notify(StandInInsole.V3_SECONDS, new byte[0]);
        left.notify(StandInInsole.BATTERY_LEVEL, new byte[0]);
        left.notify(StandInInsole.BATTERY_LEVEL, new byte[]{55});
        assertTrue(shows("Left battery 55"));
    }
}
