/*
 * Checks how the set temperature, its hourly history and the motion flag are stored and written to
 * insoles. Two tests set a value with no pair connected, then close the app and call clearStatics
 * before connecting a V3 pair. They then expect that earlier value among the first writes, so it
 * must come back from what the app stored. Later changes are checked on each insole's write list,
 * waiting for the writes to arrive before reading them.
 */
package com.jalbeto.insole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalbeto.insole.stubs.StandInInsole;
import com.jalbeto.insole.stubs.StandInPhone;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SettingsTest extends AppTestSupport {

    /**
     * Gives the two-digit hour of day in the default time zone, the key the history map is checked
     * under. For example, a time of 14:05 local gives "14".
     */
    private static String hour(long time) {
        return new SimpleDateFormat("HH").format(new Date(time));
    }

    @Test
    public void temperatureIsStoredAndOnlyWrittenWhileConnected() {
        start();
        insole().setTemprature(45);
        assertEquals(45, insole().getTemprature());
        // Setting 45 with no pair connected leaves the history for the current day empty.
        assertTrue(insole().getSetTemperatureByDate(System.currentTimeMillis()).isEmpty());

        closeApp();
        clearStatics();
        StandInInsole[] pair = connectedV3Pair();
        insole().setTemprature(48);
        // Waits until the right insole has two warm writes before reading either list.
        assertTrue(writesArrive(pair[1], StandInInsole.V3_WARM, 2));
        // Lists the first byte of each warm write in order: 45, stored before the restart and sent
        // on connecting, then 48.
        assertEquals("45 48", firstBytes(pair[0].writesTo(StandInInsole.V3_WARM)));
        assertEquals("45 48", firstBytes(pair[1].writesTo(StandInInsole.V3_WARM)));
    }

    @Test
    public void historyGivesTheLastTemperatureOfEachHourAroundTheDay() {
        connectedV3Pair();
        insole().setTemprature(47);
        insole().setTemprature(48);
        long now = System.currentTimeMillis();

        HashMap<String, String> history = insole().getSetTemperatureByDate(now);
        // Both values fall in the same hour, so that hour holds only the later 48.
        assertEquals("48", history.get(hour(now)));
        // The window reaches one day to each side of the given day.
        assertEquals("48", insole().getSetTemperatureByDate(now + 86400000L).get(hour(now)));
        // Two days after the given day lies outside the window, so nothing is returned.
        assertTrue(insole().getSetTemperatureByDate(now + 2 * 86400000L).isEmpty());
    }

    @Test
    public void motionRowTogglesTheFlagThatV3InsolesGet() {
        start();
        SetWorkModeActivity screen = Robolectric.buildActivity(SetWorkModeActivity.class).setup().get();
        // The first click switches the sensor flag on.
        screen.montionClick(null);
        assertTrue(insole().isSensorEnable());
        closeApp();
        clearStatics();

        StandInInsole[] pair = connectedV3Pair();
        // The enabled flag stored before the restart reaches each insole on connect as byte 0.
        // Switching it off below adds a 1, so the byte is 0 while enabled and 1 while disabled.
        assertEquals("0", firstBytes(pair[0].writesTo(StandInInsole.V3_ACCEL)));
        assertEquals("0", firstBytes(pair[1].writesTo(StandInInsole.V3_ACCEL)));
        screen.montionClick(null);
        assertFalse(insole().isSensorEnable());
        // Waits for the right insole's second accel write before checking the left insole's list.
        assertTrue(writesArrive(pair[1], StandInInsole.V3_ACCEL, 2));
        assertEquals("0 1", firstBytes(pair[0].writesTo(StandInInsole.V3_ACCEL)));

        // setAccel with 0 adds a third accel write only on the left insole. setFlash with 5 makes
        // the right insole's mode writes end in 5 and never shows in the left insole's.
        insole().setAccel(true, 0);
        insole().setFlash(false, 5);
        assertTrue(writesArrive(pair[0], StandInInsole.V3_ACCEL, 3));
        // waitFor runs the main looper in 10 ms steps, sleeping for real in between, until the
        // right insole's mode writes end in " 5" or WAIT ms pass.
        assertTrue(StandInPhone.waitFor(() -> firstBytes(pair[1].writesTo(StandInInsole.V3_MODE)).endsWith(" 5"), WAIT));
        assertEquals("0 1 0", firstBytes(pair[0].writesTo(StandInInsole.V3_ACCEL)));
        assertEquals("0 1", firstBytes(pair[1].writesTo(StandInInsole.V3_ACCEL)));
        assertFalse(firstBytes(pair[0].writesTo(StandInInsole.V3_MODE)).contains("5"));
    }
}
