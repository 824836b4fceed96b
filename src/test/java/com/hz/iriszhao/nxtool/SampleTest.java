/*
 * Runs the developer build's sample entrance from end to end. It goes from the scan screen into
 * the monitor and then through the control, log and upgrade screens, each expected to show
 * SampleData rather than inverter replies. The inverter is set up only so the test can check at
 * the end that nothing was sent to it. endUser resets the static switches this flow sets, so later
 * tests start as end user without sample data.
 */
package com.hz.iriszhao.nxtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.InverterStandIn;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class SampleTest {
    private final Screens screens = new Screens();

    @After
    public void endUser() {
        // appType and useSampleData are static, so without this reset they would carry over into
        // later tests.
        ConfigManager.appType = ConfigManager.AppType.EndUser;
        SampleData.useSampleData = false;
    }

    @Test
    public void theSampleEntranceRunsEveryScreenOnSampleDataWithNoLink() {
        InverterStandIn inverter = new InverterStandIn("M6: O76A1234567890", "24:84:09:80:16:08", -55, "O76A1234567890");
        Phone.setUp(inverter);
        // With the Developer app type set before launch, the scan screen shows the sample entrance
        // in date_text_view.
        ConfigManager.appType = ConfigManager.AppType.Developer;
        Activity scan = screens.launch();
        TextView entrance = scan.findViewById(R.id.date_text_view);
        assertEquals(View.VISIBLE, entrance.getVisibility());
        assertEquals("Sample Entrance", entrance.getText().toString());
        entrance.performClick();
        MonitorActivity monitor = (MonitorActivity) screens.follow();
        assertEquals(SampleData.Sample_DEVICE_NAME, monitor.getSupportActionBar().getTitle());

        shadowOf(monitor).clickMenuItem(R.id.control_item);
        Activity control = screens.follow();
        // Gives the control screen 1500 ms of looper time to fill its fields.
        Screens.idleFor(1500);
        int[] fields = {R.id.power_set_edit_text, R.id.power_ramp_edit_text, R.id.voltage_set_edit_text,
                R.id.voltage_ramp_edit_text, R.id.charge_limit_edit_text, R.id.discharge_limit_edit_text, R.id.pf_edit_text,
                R.id.pwr_ramp_edit_text, R.id.expwr_edit_text, R.id.impwr_edit_text};
        // fields[i] is expected to show controlData.get(i), so the array and the list must keep
        // the same order.
        for (int i = 0; i < fields.length; i++) {
            assertEquals(String.valueOf(SampleData.controlData.get(i)), ((EditText) control.findViewById(fields[i])).getText().toString());
        }
        screens.back();

        shadowOf(monitor).clickMenuItem(R.id.log_item);
        Activity log = screens.follow();
        shadowOf(log).clickMenuItem(R.id.read_log_button);
        Screens.idle();
        RecyclerView list = log.findViewById(R.id.log_recycler_view);
        assertEquals(SampleData.logSampleList.size(), list.getAdapter().getItemCount());
        // Row 0's texts are expected to start with a time and the change on->off.
        assertTrue(Views.texts(list.findViewHolderForAdapterPosition(0).itemView).startsWith("03/12/2024 08:15:00\non->off\n"));
        screens.back();

        shadowOf(monitor).clickMenuItem(R.id.upgrade_item);
        Activity upgrade = screens.follow();
        upgrade.findViewById(R.id.pick_text_view).performClick();
        // The pick button opens a popup window that lists files, and row 0 is chosen.
        ListView files = shadowOf(upgrade.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_view);
        files.performItemClick(null, 0, 0);
        upgrade.findViewById(R.id.upgrade_button).performClick();
        TextView progress = upgrade.findViewById(R.id.progress_text_view);
        // Waits up to 240,000 ms of looper time for the progress text to reach Done.
        Screens.idleUntil(() -> progress.getText().toString().equals("Done"), 240_000);
        assertEquals("Done", progress.getText().toString());
        // The whole sample run must send no frame to the inverter.
        assertTrue(inverter.received.isEmpty());
    }
}
