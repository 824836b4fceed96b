/*
 * Shows a Bluetooth connection-lost message when the app returns to the foreground. onTrimMemory
 * with TRIM_MEMORY_UI_HIDDEN, which is sent when the app's UI is no longer visible, sets a static
 * flag. The next onActivityResumed checks BLEService's connection state, shows the SnackBar on the
 * current activity's content view if the device is disconnected, and clears the flag. This works
 * only when the same handler receives both activity and memory callbacks.
 */
package com.hz.iriszhao.nxtool;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * The flag is static, so it is shared across instances and lasts for the life of the process.
     */
    private static boolean isInBackground = false;

    private final static String TAG = ApplicationLifecycleHandler.class.getSimpleName();

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isInBackground) {
            //app has been in the foreground
            Log.d(TAG, "app went to foreground. Connection State=" + BLEService.getConnectionState());
            if (BLEService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                //if connection state is disconnected, will show SnackBar message about this.
                SnackBarUtils.showConnectionBreak(MyApplication.getInstance().getCurrentActivity().get().getApplicationContext(),
                        MyApplication.getInstance().getCurrentActivity().get().findViewById(android.R.id.content));
            }
            // The flag is cleared whether or not a message was shown, so later resumes within the
            // app do nothing until the UI is hidden again.
            isInBackground = false;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        if( level == TRIM_MEMORY_UI_HIDDEN) {
            //this means app has been is in the background
            Log.d(TAG, "app went to background");
            isInBackground =true;
        }
    }

    @Override
    public void onLowMemory() {

    }
}
