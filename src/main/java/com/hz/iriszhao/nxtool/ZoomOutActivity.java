/*
 * Shows a FlexibleBrokenLine chart full-screen with scrolling and touch enabled, plus a back
 * button that finishes the activity. The data comes from the static setLists, called before the
 * activity is shown, and the title comes from the intent extra named by TITLE.
 */
package com.hz.iriszhao.nxtool;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.List;

public class ZoomOutActivity extends Activity implements View.OnClickListener {
    public static final String TITLE = "title";
    public static final String AXIS = "axis";
    private static final String TAG = ZoomOutActivity.class.getSimpleName();
    private Button backButton;
    private FlexibleBrokenLine zoomOutBrokenLine;
    /**
     * These fields are static, so the lists outlive any one instance; setLists stores the
     * references as given.
     */
    private static List<Float> xList;
    private static List<Float> yList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_out);

        backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        zoomOutBrokenLine = (FlexibleBrokenLine) findViewById(R.id.zoom_out_view);
        zoomOutBrokenLine.setBackgroundColor(getResources().getColor(R.color.example));
        zoomOutBrokenLine.setScrollable(true);
        zoomOutBrokenLine.setTouchable(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data is applied only when both lists have been set; otherwise only the title is updated.
        // Doing this in onResume reapplies the current static lists each time the activity returns
        // to the foreground.
        if (xList != null && yList != null) {
            zoomOutBrokenLine.setXDataYData(xList, yList);
            zoomOutBrokenLine.setIvScanTop(xList, yList);
        }
        zoomOutBrokenLine.setTitle(getIntent().getStringExtra(TITLE));
        zoomOutBrokenLine.invalidate();
    }

    public static void setLists(List<Float> xListSet, List<Float> yListSet) {
        xList = xListSet;
        yList = yListSet;
    }


    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.back_button) {
            finish();
        }
    }
}
