package com.hz.iriszhao.nxtool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shows each first-run guide until it has been shown the given number of times.
 */
public class CheckFirstManager {
    private static final String CHECK_FIRST = "check_first";
    private static final String ALL_CHECKED = "all_checked";

    /**
     * A times of 0 or less never shows the guide.
     */
    public static void checkFirstToShowDialog(Activity activity, String key, int times) {
        SharedPreferences preferences = activity.getSharedPreferences(CHECK_FIRST, Context.MODE_PRIVATE);
        int shown = preferences.getInt(key, 0);
        // ALL_CHECKED overrides every per-key count.
        if (preferences.getBoolean(ALL_CHECKED, false) || shown >= times) {
            return;
        }
        // The count is stored before showing, so a guide dismissed at once still counts as shown.
        preferences.edit().putInt(key, shown + 1).apply();
        new GuideDialog(activity).show();
    }

    /**
     * Every guide shows again.
     */
    public static void resetAll(Context context) {
        // Clears ALL_CHECKED together with every count.
        context.getSharedPreferences(CHECK_FIRST, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Every guide counts as seen.
     */
    public static void setAllUnChecked(Context context) {
        // The per-key counts are kept. Only resetAll clears this flag.
        context.getSharedPreferences(CHECK_FIRST, Context.MODE_PRIVATE).edit().putBoolean(ALL_CHECKED, true).apply();
    }
}
