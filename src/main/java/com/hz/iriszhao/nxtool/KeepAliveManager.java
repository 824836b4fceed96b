package com.hz.iriszhao.nxtool;

import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the link alive by sending "PinMessage" through MonitorActivity every few seconds.
 * changeStatus(0) starts it, changeStatus(1) stops it.
 */
public class KeepAliveManager {
    private static final long PIN_INTERVAL = 3000;
    /**
     * Created on first call.
     */
    private static KeepAliveManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static KeepAliveManager getInstance() {
        if (instance == null) {
            instance = new KeepAliveManager();
        }
        return instance;
    }

    public void changeStatus(int status) {
        // Removing first stops repeated starts from stacking timers. Any status other than 0
        // stops.
        handler.removeCallbacks(pinTask);
        if (status == 0) {
            // The first pin goes out after 3 s, not at once.
            handler.postDelayed(pinTask, PIN_INTERVAL);
        }
    }

    /**
     * True for the device's reply to a PinMessage, which no screen needs to read.
     */
    public static boolean ignorePinMessage(byte[] data) {
        // Matched by command only, so any reply to a PinMessage is skipped.
        return data != null && MessageManager.isCMDEquals(MessageManager.generateByteMessage("PinMessage"), data);
    }

    private final Runnable pinTask = new Runnable() {
        @Override
        public void run() {
            if (MonitorActivity.monitorActivity != null) {
                MonitorActivity.monitorActivity.sendMessage(MessageManager.generateByteMessage("PinMessage"));
            }
            // Reschedules even with no monitor screen, until changeStatus with a non-zero status.
            handler.postDelayed(this, PIN_INTERVAL);
        }
    };
}
