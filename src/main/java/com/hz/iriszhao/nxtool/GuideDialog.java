package com.hz.iriszhao.nxtool;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The first-run guide of the scan screen: its hints in one dialog.
 */
public class GuideDialog extends AlertDialog {

    public GuideDialog(Context context) {
        super(context);
        setTitle(R.string.guide);
        setMessage(context.getString(R.string.click_the_search_icon) + "\n\n"
                + context.getString(R.string.snack_scan_long_click) + "\n\n"
                + context.getString(R.string.the_password_to_connect));
        // The cast picks the DialogInterface listener overload. With a null listener, OK only
        // dismisses the dialog.
        setButton(BUTTON_POSITIVE, "OK", (OnClickListener) null);
    }
}
