/*
 * STAND-IN run: starts the app in Robolectric with a stand-in V3 pair, presses Scan, lets the scan
 * and the connection run, and prints the lines the screen shows. README's start command runs it.
 */
package com.jalbeto.insole.stubs;

import android.widget.TextView;

import com.jalbeto.insole.MainActivity;
import com.jalbeto.insole.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        StandInInsole left = new StandInInsole(StandInInsole.Kind.V3, "InsoleV3", "80:EA:CA:00:00:01");
        StandInInsole right = new StandInInsole(StandInInsole.Kind.V3, "InsoleV3", "80:EA:CA:00:00:02");
        left.battery = 85;
        left.temperature = 42;
        left.heatSeconds = 3600;
        right.battery = 78;
        right.temperature = 41;
        right.heatSeconds = 300;
        new StandInPhone(left, right);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView lines = controller.get().findViewById(R.id.eventLines);
        controller.get().findViewById(R.id.scanButton).performClick();
        StandInPhone.waitFor(() -> lines.getText().toString().contains("Right connected, both: true"), 30000);
        StandInPhone.waitFor(() -> false, 1000);

        System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("== Screen:");
        System.out.print(lines.getText());
        controller.pause().stop().destroy();
    }
}
