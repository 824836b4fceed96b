/*
 * Shows Snackbar messages, each carrying an "OK" action that dismisses it, and holds string
 * resource ids for messages used across the app. The three show methods differ only in duration.
 * The random-tip methods pick one of three strings with equal chance and show it with the long
 * duration. showConnectionBreak uses the indefinite duration so the notice does not time out.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;

import java.util.Random;

public class SnackBarUtils {

    /**
     * These constants are string resource ids, not text; callers resolve them with getString
     * before showing them.
     */
    public static final int NORMAL_MODE = R.string.normal_mode;
    public static final int LIMIT_MODE = R.string.limit_mode;
    public static final int PREMIUM_MODE = R.string.premium_mode;
    public static final int RCD_RESET_SUCCESSFUL = R.string.rcd_reset_success;
    public static final int RCD_RESET_FAILED = R.string.rcd_reset_failed;
    public static final int VERIFICATION_FAILED = R.string.verification_failed;
    public static final int RESET_SUCCESSFUL = R.string.reset_successful;
    public static final int RESET_FAILED = R.string.reset_failed;
    public static final int CLICK_SEARCH_ICON = R.string.click_the_search_icon;
    public static final int CLICK_MENU_ICON = R.string.click_the_menu_icon;
    public static final int THE_PASSWORD_TO_CONNECT = R.string.the_password_to_connect;
    public static final int SCAN_FAILED = R.string.scan_failed;
    public static final int THE_FORMAT_OF_DEVICE_NAME = R.string.the_format_of_name;
    public static final int FIND_THE_ANALYSIS = R.string.find_the_analysis;
    public static final int INPUT_NAME_AT_LEAST = R.string.input_name_at_least;
    public static final int SCAN_RESULT = R.string.scan_result;
    public static final int BAR_IS_SLIDABLE_TO_CHECK_DATA_IN_DETAIL = R.string.snack_control_slide;
    public static final int DOUBLE_TAP_ON_BROKENLINE_TO_RESET_IT = R.string.snack_control_double_tap;
    public static final int USE_DOUBLE_FINGER_ON_BROKENLINE_ZOOMIN_AND_ZOOMOUT = R.string.snack_control_pinch_zoom;
    public static final int LONG_CLICK_ON_BROKENLINE_TO_UNLOCK_AND_DRAG = R.string.snack_control_long_click;
    private static final int USE_RED_BUTTON_TO_CHECK_SAMPLE = R.string.snack_scan_red_button;
    private static final int LONGCLICK_ON_DEVICE_TO_MAKE_ALIAS = R.string.snack_scan_long_click;
    public static final int CONNECTION_BREAK = R.string.connection_break;


    /**
     * Uses the short duration; the action label is a literal rather than a string resource.
     */
    public static void showSnakeBar(View view, String msg) {
        final Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_SHORT);
        // The listener captures the final snackbar reference so the button dismisses this exact
        // bar.
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        }).show();
    }

    /**
     * Same as showSnakeBar except for the long duration.
     */
    public static void showSnakeBarLongTime(View view, String msg) {
        final Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        }).show();
    }


    /**
     * With LENGTH_INDEFINITE the bar stays on screen until it is dismissed, here through the OK
     * action.
     */
    public static void showSnakeBarIndefinite(View view, String msg) {
        final Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        }).show();
    }

    //在scanActivity界面的随机安慰文字
    public static void showRandomSnackBarForScanActivity(Context context, View view) {
        int randomRes = new Random().nextInt(3);//随机0,1,2
        if (randomRes == 0) {
            showSnakeBarLongTime(view, context.getResources().getString(CLICK_SEARCH_ICON));
        } else if (randomRes == 1) {
            showSnakeBarLongTime(view, context.getResources().getString(LONGCLICK_ON_DEVICE_TO_MAKE_ALIAS));
        } else {
            showSnakeBarLongTime(view, context.getResources().getString(THE_PASSWORD_TO_CONNECT));
        }

    }

    /**
     * Same selection pattern as the scan-screen helper, with tips for the control screen.
     */
    public static void showRandomSnackBarForControlActivity(Context context, View view){
        int randomRes = new Random().nextInt(3);//随机0,1,2
        if(randomRes == 0){
            showSnakeBarLongTime(view, context.getResources().getString(SnackBarUtils.CLICK_MENU_ICON));
        } else if(randomRes == 1){
            showSnakeBarLongTime(view, context.getResources().getString(SnackBarUtils.FIND_THE_ANALYSIS));
        } else{
            showSnakeBarLongTime(view, context.getResources().getString(SnackBarUtils.THE_FORMAT_OF_DEVICE_NAME));
        }
    }

    /**
     * The indefinite duration keeps the connection-loss notice visible until the user taps OK.
     */
    public static void showConnectionBreak(Context context, View view){
        showSnakeBarIndefinite(view, context.getResources().getString(SnackBarUtils.CONNECTION_BREAK));
    }

}
