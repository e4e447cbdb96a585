/*
 * Base for the Robolectric tests. Each test builds a StandInPhone over a set of StandInInsole
 * objects before MainActivity is created, so the scan finds only those insoles. InsoleManager and
 * the unit classes keep singletons and devices in statics, so clearStatics resets them before
 * every test to keep one test's state from leaking into the next. Helpers click buttons, read the
 * event text, and poll with a time limit for lines or writes to arrive.
 */
package com.jalbeto.insole;

import android.widget.TextView;

import com.jalbeto.insole.Model.InsoleManager;
import com.jalbeto.insole.Model.InsoleObject;
import com.jalbeto.insole.Model.V3InsoleUnit;
import com.jalbeto.insole.Model.WeChatInsoleUnit;
import com.jalbeto.insole.stubs.StandInInsole;
import com.jalbeto.insole.stubs.StandInPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;

/** Starts the app on its launcher with stand-in insoles, and clears the app's statics between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Limit passed to every waitFor poll; a condition still not met by then makes the helper
     * return false.
     */
    protected static final long WAIT = 20000;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected StandInPhone phone;

    @Before
    public void clearStatics() {
        // These fields are looked up by name through reflection, so renaming any of them in
        // InsoleManager makes every test here fail.
        for (String field : new String[]{"instance", "btDevLeft", "btDevRight", "mBluetoothLeService"})
            ReflectionHelpers.setStaticField(InsoleManager.class, field, null);
        V3InsoleUnit.getInstance().freeInstance();
        WeChatInsoleUnit.getInstance().freeInstance();
    }

    @After
    public void closeApp() {
        // Skips tests that never started the app or already destroyed it themselves, as LossTest
        // does, so destroy is not run twice.
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    protected void start(StandInInsole... insoles) {
        // The phone is built before setup, because setup runs onCreate and the rest of the
        // start-up lifecycle at once.
        phone = new StandInPhone(insoles);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
    }

    protected InsoleManager manager() {
        // This is the same singleton the activity got, since instance is cleared only in
        // clearStatics.
        return InsoleManager.getInstance(activity);
    }

    protected InsoleObject insole() {
        return manager().getInsole();
    }

    protected String screen() {
        return ((TextView) activity.findViewById(R.id.eventLines)).getText().toString();
    }

    /** Waits until the screen shows the line. */
    protected boolean shows(String line) {
        return StandInPhone.waitFor(() -> screen().contains(line), WAIT);
    }

    protected static boolean writesArrive(StandInInsole insole, UUID characteristic, int count) {
        return StandInPhone.waitFor(() -> insole.writesTo(characteristic).size() >= count, WAIT);
    }

    /** The first byte of each write. */
    protected static String firstBytes(List<byte[]> writes) {
        StringBuilder s = new StringBuilder();
        for (byte[] w : writes)
            s.append(w[0] & 0xff).append(' ');
        return s.toString().trim();
    }

    protected static StandInInsole v3(String address) {
        return new StandInInsole(StandInInsole.Kind.V3, "InsoleV3", address);
    }

    /**
     * Starts the app with a V3 pair, scans and waits until both sides are connected and have been
     * sent the stored settings (accel is the last of them).
     */
    protected StandInInsole[] connectedV3Pair() {
        // The first address ends up as the left side and the second as the right, as LossTest's
        // drop lines show.
        StandInInsole[] pair = {v3("80:EA:CA:00:00:01"), v3("80:EA:CA:00:00:02")};
        start(pair);
        click(R.id.scanButton);
        // Waiting for the right side's accel write makes sure the whole settings sequence has
        // finished, not just the connection.
        if (!shows("Right connected, both: true") || !writesArrive(pair[1], StandInInsole.V3_ACCEL, 1))
            throw new AssertionError("V3 pair did not connect: " + screen());
        return pair;
    }
}
