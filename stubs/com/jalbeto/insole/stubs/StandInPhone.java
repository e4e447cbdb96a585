/*
 * STAND-IN: the phone's part that Robolectric leaves undone, for tests and the start run: binds the
 * app's real BluetoothLeService when the app asks, switches Bluetooth on, and lets the stand-in
 * insoles in range advertise to whatever LE scan the app runs. It is not part of the app.
 */
package com.jalbeto.insole.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import com.jalbeto.insole.BluetoothLeService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StandInPhone {
    private static final long ADVERTISING_INTERVAL = 500;

    public final List<StandInInsole> inRange = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public StandInPhone(StandInInsole... insoles) {
        inRange.addAll(Arrays.asList(insoles));
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main.post(this::advertise);
    }

    private void advertise() {
        for (BluetoothAdapter.LeScanCallback callback :
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            for (StandInInsole insole : new ArrayList<>(inRange))
                callback.onLeScan(insole.device, -50, new byte[0]);
        }
        main.postDelayed(this::advertise, ADVERTISING_INTERVAL);
    }

    /** Lets the app's clock run on by the given time, running what falls due on the main thread. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main thread, its clock going with real time, until the condition holds (true) or the
     * time is up (false). The app's Bluetooth work thread pauses for real between its steps.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        for (long waited = 0; waited < millis; waited += 10) {
            advance(10);
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
