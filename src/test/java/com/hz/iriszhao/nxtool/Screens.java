package com.hz.iriszhao.nxtool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app's screens as the system would: the launcher first, then each activity the app
 * starts on top of the one before, and back to the one below.
 */
class Screens {
    final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    Activity start(Intent intent) {
        try {
            // Only explicit intents work. The component names the activity class that gets built.
            // An intent with no component fails here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // This follows the system's order when a screen opens: the screen below pauses, the
            // new one is created and resumed, and only then does the one below stop.
            ActivityController<? extends Activity> below = stack.peek();
            if (below != null) {
                below.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (below != null) {
                below.stop();
            }
            stack.push(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the advertised inverter on the scan screen, up to the password dialog. */
    static void connect(standin.InverterStandIn inverter, android.bluetooth.BluetoothAdapter adapter, Activity scan) {
        inverter.advertise(adapter);
        idle();
        android.widget.ListView list = scan.findViewById(android.R.id.list);
        // Taps the first row on screen. With an empty list there is no child, and the tap gets no
        // view.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Advances the looper clock 300 ms so delayed work from the tap runs, up to the password
        // dialog.
        idleFor(300);
    }

    static void typePassword(String password) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.TextView) shadowOf(dialog).getView()).setText(password);
        idleFor(200);
    }

    /** Connects to the inverter from the scan screen as a user does, up to the monitor. */
    MonitorActivity openMonitor(standin.InverterStandIn inverter, android.bluetooth.BluetoothAdapter adapter) {
        connect(inverter, adapter, launch());
        String sn = inverter.serialNumber;
        // The password is four characters, counted from 10 to 7 characters before the end of the
        // serial. For "O8E5555566666" (13 characters) that is substring(3, 7) = "5555". Serials
        // shorter than 10 characters throw here.
        typePassword(sn.substring(sn.length() - 10, sn.length() - 6));
        return (MonitorActivity) follow();
    }

    /** Opens a screen from the monitor's menu. */
    Activity openFromMonitor(standin.InverterStandIn inverter, android.bluetooth.BluetoothAdapter adapter, int menuItem) {
        shadowOf(openMonitor(inverter, adapter)).clickMenuItem(menuItem);
        return follow();
    }

    /** Opens the screen the app started last. */
    Activity follow() {
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        return start(next);
    }

    /** Closes the top screen and returns to the one below. */
    Activity back() {
        // With an empty stack, pop throws. With a single screen there is nothing below, and
        // restart fails.
        ActivityController<? extends Activity> top = stack.pop();
        // As on the system, the top pauses first, the screen below comes back, and only then is
        // the top stopped and destroyed.
        top.pause();
        ActivityController<? extends Activity> below = stack.peek();
        below.restart().resume();
        top.stop().destroy();
        idle();
        return below.get();
    }

    Activity top() {
        // Throws if no screen has been started.
        return stack.peek().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper, real time passing, until the condition holds or the time is up. */
    static void idleUntil(java.util.function.BooleanSupplier condition, long millis) {
        // The deadline runs on the wall clock, not the looper clock, so work on other threads has
        // real time to arrive.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.yield();
        }
        // The last pass runs whatever the final check let through, even when time ran out.
        idle();
    }

    /** Runs the main looper's tasks one at a time until the condition holds. */
    static void stepUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs tasks one by one, so the check can see a state that exists between two tasks.
            // Unlike idleUntil, nothing runs after the condition holds.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor needs a laid-out, non-zero size. A zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the module root under Maven.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
