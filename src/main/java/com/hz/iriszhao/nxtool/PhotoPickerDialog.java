/*
 * A plain Dialog that keeps its construction context in a field and adds no content.
 */
package com.hz.iriszhao.nxtool;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

public class PhotoPickerDialog extends Dialog {
    private Context context;
    public PhotoPickerDialog(@NonNull Context context) {
        super(context);
        this.context = context;

    }

}
