package com.hz.iriszhao.nxtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Test
    public void launcherShowsTheScanScreen() {
        Phone.setUp();
        Activity scan = new Screens().launch();
        assertTrue(scan instanceof ScanActivity);
        assertFalse(((TextView) scan.findViewById(R.id.time_text_view)).getText().toString().isEmpty());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.search_button).getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.setting_button).getVisibility());
        assertEquals(0, ((ListView) scan.findViewById(android.R.id.list)).getCount());
    }
}
