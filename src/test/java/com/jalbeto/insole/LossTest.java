/*
 * Covers losing insoles: each side of a connected pair dropping in turn, a pair left incomplete
 * past the connect timer, a failed service discovery, and stopping or destroying the app. Each
 * case checks both the event lines and what the StandInInsole objects saw.
 */
package com.jalbeto.insole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jalbeto.insole.stubs.StandInInsole;
import com.jalbeto.insole.stubs.StandInPhone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LossTest extends AppTestSupport {

    @Test
    public void droppedInsolesAreReportedSideBySide() {
        StandInInsole[] pair = connectedV3Pair();
        assertTrue(manager().isConnectDeviceEx(true));
        assertFalse(manager().isConnectDeviceEx(false));

        pair[0].drop();
        // The both-lost flag stays false while the right side is still connected.
        assertTrue(shows("Left lost, both lost: false"));
        // With one slot empty, the other side alone decides.
        assertTrue(manager().isConnectDeviceEx(true));
        pair[1].drop();
        assertTrue(shows("Right lost, both lost: true"));
        assertFalse(manager().isConnectDeviceEx(true));
    }

    @Test
    public void pairNotCompleteWithinTenSecondsTimesOut() {
        start(v3("80:EA:CA:00:00:01"));
        click(R.id.scanButton);
        assertTrue(shows("Left connected, both: false"));
        assertFalse(screen().contains("Connection timed out"));
        // Moves the clock the full ten seconds; the connect timer fires because the right side
        // never appeared.
        StandInPhone.advance(10000);
        assertTrue(screen().contains("Connection timed out"));
    }

    @Test
    public void failedServiceDiscoveryConnectsThatSideAgain() {
        StandInInsole left = v3("80:EA:CA:00:00:01");
        left.failNextDiscovery = true;
        StandInInsole right = v3("80:EA:CA:00:00:02");
        start(left, right);
        click(R.id.scanButton);
        assertTrue(shows("Left connected, both: true"));
        // Left is connected twice, once before the failed discovery and once after the retry
        // broadcast, while right needs only one connection.
        assertEquals(2, left.connectCount());
        assertEquals(1, right.connectCount());
    }

    @Test
    public void stopConnectAndDestroyDisconnectAndUnbind() {
        StandInInsole[] pair = connectedV3Pair();
        manager().stopConnect();
        assertTrue(shows("Left lost, both lost: false"));
        assertTrue(shows("Right lost, both lost: true"));
        assertFalse(pair[0].isConnected() || pair[1].isConnected());

        // Scanning again after stopConnect reconnects the same pair, so stopConnect leaves the
        // manager able to scan and connect again.
        click(R.id.scanButton);
        assertTrue(StandInPhone.waitFor(() -> pair[0].isConnected() && pair[1].isConnected(), WAIT));
        controller.pause().stop().destroy();
        assertFalse(pair[0].isConnected() || pair[1].isConnected());
        // Destroying the activity unbinds its one service connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
