/*
 * Shows two lists of error strings, power and safety, one entry per line in an inflated layout,
 * with a close image that dismisses the dialog. The text is built once in init from the lists
 * given to the constructor, and show then resizes the window to a square.
 */
package com.hz.iriszhao.nxtool;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CurrentErrorDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private List<String> powerErrorList = new ArrayList<>();
    private List<String> safetyErrorList = new ArrayList<>();

    /**
     * Uses the given theme and keeps the empty default lists, so both text views stay blank.
     */
    public CurrentErrorDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        init();
    }

    public CurrentErrorDialog(@NonNull Context context, List<String> powerErrorList, List<String> safetyErrorList) {
        super(context);
        this.context = context;
        // Both lists must be assigned before init, which reads them once; changes made to them
        // afterwards do not reach the text views.
        this.powerErrorList = powerErrorList;
        this.safetyErrorList = safetyErrorList;
        init();
    }

    private void init() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_current_error, null);
        ImageView button = (ImageView) contentView.findViewById(R.id.close_image_view);
        button.setOnClickListener(this);

        TextView powerTextView = (TextView) contentView.findViewById(R.id.current_power_error_text_view);
        TextView safetyTextView = (TextView) contentView.findViewById(R.id.current_safety_error_text_view);

        // Each entry is followed by a newline, so ["A","B"] becomes "A\nB\n", and an empty list
        // gives "".
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : powerErrorList) {
            stringBuilder.append(s);
            stringBuilder.append("\n");
        }
        Log.d("current power", stringBuilder.toString());
        powerTextView.setText(stringBuilder.toString());
        stringBuilder = new StringBuilder();
        for (String s : safetyErrorList) {
            stringBuilder.append(s);
            stringBuilder.append("\n");
        }
        safetyTextView.setText(stringBuilder.toString());

        setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_image_view) {
            dismiss();
            return;
        }
    }

    @Override
    public void show() {
        // The window attributes are changed after super.show(). For example, a 1080 by 1920
        // display gives a 1080 by 1080 dialog.
        super.show();
        // make the dialog a square sized by the shorter screen side
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        layoutParams.width = Math.min(display.getWidth(), display.getHeight());
        layoutParams.height = layoutParams.width;
        getWindow().setAttributes(layoutParams);
    }
}
