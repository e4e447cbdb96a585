/*
 * Checks the app's screens under Robolectric. The launcher binds one service, asks for the
 * Bluetooth-connect permission and opens the work-mode and help screens. The help screen closes on
 * back. The work-mode screen shows check icons for the mode, stores the chosen mode and writes it
 * to both insoles of a connected V3 pair. The last test builds a second screen to check that a
 * mode stored by an earlier one is read back.
 */
package com.jalbeto.insole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.jalbeto.insole.Model.InsoleObject;
import com.jalbeto.insole.stubs.StandInInsole;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class ScreensTest extends AppTestSupport {

    /**
     * Reads which drawable resource an ImageView was created from, through its Robolectric shadow,
     * so a test can tell check_yes_icon from check_no_icon. The id must name an ImageView on that
     * screen or the cast throws.
     */
    private static int drawableOf(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launcherBindsTheServiceAndOpensBothScreens() {
        start();
        // After start exactly one service connection must be bound, no more.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_CONNECT));

        // getNextStartedActivity removes the intent it returns from the shadow's queue, so the
        // check after the help click sees the help screen and not the work-mode screen a second
        // time.
        click(R.id.workModeButton);
        assertEquals(SetWorkModeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.helpButton);
        assertEquals(SearchInosoleHelp.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpScreenBackCloses() {
        ActivityController<SearchInosoleHelp> help = Robolectric.buildActivity(SearchInosoleHelp.class).setup();
        help.get().findViewById(R.id.helpAboutBack).performClick();
        assertTrue(help.get().isFinishing());
    }

    @Test
    public void workModeScreenStoresAndSendsTheMode() {
        StandInInsole[] pair = connectedV3Pair();
        // Mode writes already made while connecting are counted first, so the checks below look
        // only at the write smartClick adds. For example, if one write is already there, the test
        // waits for two and reads the one at index 1.
        int modeWrites = pair[0].writesTo(StandInInsole.V3_MODE).size();
        SetWorkModeActivity screen = Robolectric.buildActivity(SetWorkModeActivity.class).setup().get();
        assertEquals(R.drawable.check_yes_icon, drawableOf(screen, R.id.persistModeImg));
        assertEquals(R.drawable.check_no_icon, drawableOf(screen, R.id.smartModeImg));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.montionLinear).getVisibility());

        // Passing null as the View works only while the click handler does not use its argument.
        screen.smartClick(null);
        assertEquals(R.drawable.check_yes_icon, drawableOf(screen, R.id.smartModeImg));
        assertEquals(InsoleObject.kSmartMode, insole().getMode());
        assertTrue(writesArrive(pair[0], StandInInsole.V3_MODE, modeWrites + 1));
        assertTrue(writesArrive(pair[1], StandInInsole.V3_MODE, modeWrites + 1));
        // The write that smartClick added to the right insole starts with byte 0.
        assertEquals(0, pair[1].writesTo(StandInInsole.V3_MODE).get(modeWrites)[0]);

        screen.onBackBtClick(null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void storedConstantModeComesBackAsPersistent() {
        SetWorkModeActivity screen = Robolectric.buildActivity(SetWorkModeActivity.class).setup().get();
        // No pair is connected here, and the motion row is expected hidden, where the test above
        // sees it shown.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.montionLinear).getVisibility());
        // After constantClick neither the smart icon nor the persistent icon is checked.
        screen.constantClick(null);
        assertEquals(R.drawable.check_no_icon, drawableOf(screen, R.id.smartModeImg));
        assertEquals(R.drawable.check_no_icon, drawableOf(screen, R.id.persistModeImg));

        // A screen built from scratch has to read the stored mode back: the constant choice shows
        // as persistent checked, and getMode gives kPersistentMode.
        SetWorkModeActivity again = Robolectric.buildActivity(SetWorkModeActivity.class).setup().get();
        assertEquals(R.drawable.check_yes_icon, drawableOf(again, R.id.persistModeImg));
        assertEquals(InsoleObject.kPersistentMode, insole().getMode());
    }
}
