/*
 * Drives the scan phase: which advertised devices count as insoles, how many are accepted, when
 * the scan starts and ends, and what happens with Bluetooth off, a bonded device or a locked pair.
 * Time moves only through StandInPhone.advance, which pins the timings. Scanning starts between
 * 0.9 and 1.1 seconds after the click, and the count toast appears between 8.8 and 9.1 seconds.
 */
package com.jalbeto.insole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.jalbeto.insole.Model.InsoleManager;
import com.jalbeto.insole.stubs.StandInInsole;
import com.jalbeto.insole.stubs.StandInInsole.Kind;
import com.jalbeto.insole.stubs.StandInPhone;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends AppTestSupport {

    private static StandInInsole v1(String name, String address) {
        return new StandInInsole(Kind.VERSION_1, name, address);
    }

    @Test
    public void scanSortsInsolesByNameCountsThemAndConnects() {
        StandInInsole right = v1("InsoleRight", "00:11:22:33:44:02");
        StandInInsole left = v1("InsoleLeft", "00:11:22:33:44:01");
        // Right is put in range first, so left still coming out as left shows the insoles are
        // ordered by name, not by the order they were found.
        start(right, left);
        click(R.id.scanButton);
        StandInPhone.advance(900);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        StandInPhone.advance(200);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        StandInPhone.advance(7700);
        // Until the scan window closes, no count is shown.
        assertNull(ShadowToast.getTextOfLatestToast());

        StandInPhone.advance(300);
        assertEquals("Found 2 insoles", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("Connecting"));
        assertTrue(shows("Left connected, both: false"));
        assertTrue(shows("Right connected, both: true"));
        assertEquals(1, left.connectCount());
        assertEquals(1, right.connectCount());
    }

    @Test
    public void namelessInsoleIsTakenOnlyWithItsAddressPrefix() {
        // With no name, only the address decides: the first prefix is accepted and the other is
        // neither counted nor connected.
        StandInInsole v3 = new StandInInsole(Kind.V3, null, "80:EA:CA:00:00:01");
        StandInInsole other = new StandInInsole(Kind.V3, null, "80:EA:CB:00:00:02");
        start(other, v3);
        click(R.id.scanButton);
        StandInPhone.advance(9100);
        assertEquals("Found 1 insoles", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("Left connected, both: false"));
        assertEquals(0, other.connectCount());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        start();
        // Bluetooth is turned off after start-up, so the scan click takes the disabled path.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.scanButton);
        StandInPhone.advance(1000);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(InsoleManager.REQUEST_ENABLE_BT, request.requestCode);
        assertTrue(screen().contains("No insoles found"));

        // An OK result adds a line; a cancel shows a toast and adds none, which the endsWith check
        // below confirms.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(screen().contains("Bluetooth enabled"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth is not enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(screen().endsWith("Bluetooth enabled\nNo insoles found\n"));
    }

    @Test
    public void nothingFoundTimesTheScanOut() {
        start();
        click(R.id.scanButton);
        StandInPhone.advance(9100);
        assertEquals("Found 0 insoles", ShadowToast.getTextOfLatestToast());
        assertTrue(screen().contains("No insoles found"));
    }

    @Test
    public void twoKindsOrAThirdInsoleStopTheScan() {
        StandInInsole left = v1("InsoleLeft", "00:11:22:33:44:01");
        start(left, new StandInInsole(Kind.WECHAT, "WeChatRight", "00:22:33:44:55:02"));
        click(R.id.scanButton);
        // Insoles of two kinds in range count as more than one pair, which stops the scan long
        // before the usual nine-second window.
        StandInPhone.advance(1600);
        assertTrue(screen().contains("More than one pair found"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // Second round: one kind but three insoles, which also counts as more than one pair; the
        // left insole is connected in neither round.
        phone.inRange.set(1, v1("InsoleRight", "00:11:22:33:44:02"));
        phone.inRange.add(v1("InsoleLeft", "00:11:22:33:44:03"));
        click(R.id.scanButton);
        StandInPhone.advance(9100);
        assertEquals(2, screen().split("More than one pair found").length - 1);
        assertEquals(0, left.connectCount());
    }

    @Test
    public void bondedInsoleIsNotConnected() {
        StandInInsole left = v1("InsoleLeft", "00:11:22:33:44:01");
        // A bonded left insole keeps the pair from being connected at all.
        left.setBonded();
        start(left, v1("InsoleRight", "00:11:22:33:44:02"));
        click(R.id.scanButton);
        StandInPhone.advance(9100);
        assertTrue(screen().contains("An insole is paired"));
        assertEquals(0, left.connectCount());
    }

    @Test
    public void lockedPairIsTakenAloneAndAtOnce() {
        StandInInsole[] pair = connectedV3Pair();
        manager().lockDevice();
        // lockDevice stores the two addresses in shared preferences under these keys, with the
        // first address as left.
        SharedPreferences lock = activity.getSharedPreferences("InsoleLockPreferenceName", Context.MODE_PRIVATE);
        assertEquals("80:EA:CA:00:00:01", lock.getString("kLockedLeftKey", null));
        assertEquals("80:EA:CA:00:00:02", lock.getString("kLockedRightKey", null));

        StandInInsole stranger = v3("80:EA:CA:00:00:03");
        // A third V3 insole is put first in range and must be ignored once a pair is locked.
        phone.inRange.add(0, stranger);
        click(R.id.scanButton);
        StandInPhone.advance(1600);
        // With a lock, the count appears by 1.6 seconds instead of after the nine-second window,
        // and the stranger is not counted.
        assertEquals("Found 2 insoles", ShadowToast.getTextOfLatestToast());
        assertTrue(StandInPhone.waitFor(() -> pair[0].connectCount() == 2 && pair[1].connectCount() == 2, WAIT));
        assertEquals(0, stranger.connectCount());

        // ExchangeLockDevice swaps left and right in the stored lock and returns true; once the
        // lock is removed it returns false.
        assertTrue(manager().ExchangeLockDevice());
        assertEquals("80:EA:CA:00:00:02", lock.getString("kLockedLeftKey", null));
        assertEquals("80:EA:CA:00:00:01", lock.getString("kLockedRightKey", null));
        manager().unLockDevice();
        assertFalse(manager().isLockDevice());
        assertFalse(manager().ExchangeLockDevice());
    }
}
