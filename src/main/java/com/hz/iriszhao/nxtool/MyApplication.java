/*
 * Publishes the application object through a static field set in onCreate. It records the last
 * resumed activity in a weak reference, so that record does not keep a finished activity alive.
 */
package com.hz.iriszhao.nxtool;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

public class MyApplication extends Application {
    private static MyApplication instance;
    /**
     * Starts empty, so get() returns null until some activity has resumed.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static MyApplication getInstance() {
        return instance;
    }

    public WeakReference<Activity> getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // the current activity is kept before the lifecycle handler looks at it
        ApplicationLifecycleHandler handler = new ApplicationLifecycleHandler() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
                super.onActivityResumed(activity);
            }
        };
        registerActivityLifecycleCallbacks(handler);
        registerComponentCallbacks(handler);
    }
}
