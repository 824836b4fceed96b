/*
 * Drives MonitorActivity against an InverterStandIn paired by Phone.setUp and checks what the
 * monitor sends and shows. Each test opens the monitor through Screens, counts outgoing frames
 * with sent, and reads charts, dialogs and pager state back from the views. sent compares the
 * inverter's received list with MessageManager command codes. yesterdaysPower stores history on
 * the inverter under yesterday's date key and returns the 192-slot list that the charts, the
 * database and the history screen are expected to hold. Screens.idle and idleFor move the main
 * looper forward, so timed work such as keep-alive pings and long presses gets to run.
 */
package com.hz.iriszhao.nxtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.InverterStandIn;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonitorTest {
    private final InverterStandIn inverter = new InverterStandIn("E30: O76A1234567890", "24:84:09:80:16:02", -75, "O76A1234567890");
    private final Screens screens = new Screens();
    /**
     * Yesterday's date as DateEntity.toString writes it. It is the key under which history is
     * stored on the inverter and read back through DAOHelper.
     */
    private final String yesterday = DateEntity.getYesterdayDateEntity().toString();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // Runs before each test, so each test starts with a Bluetooth adapter that knows this
        // inverter; the adapter is then handed to Screens to open the monitor.
        adapter = Phone.setUp(inverter);
    }

    /** 25 records from 4:00, every 5 minutes, then one at 12:30; slot (minute - 240) / 5. */
    private List<Integer> yesterdaysPower() {
        // Each record is hour, minute, power. For example, i = 13 gives 5:05 with power 1300, and
        // slot (305 - 240) / 5 = 13, so record i lands in slot i up to i = 24, which is 6:00 in
        // slot 24.
        List<int[]> records = new ArrayList<>();
        // Slots that are never written stay 0; the 192 five-minute slots span 4:00 to 20:00.
        List<Integer> expected = new ArrayList<>(Collections.nCopies(192, 0));
        for (int i = 0; i < 25; i++) {
            records.add(new int[]{4 + i / 12, (i % 12) * 5, 100 * i});
            expected.set(i, 100 * i);
        }
        records.add(new int[]{12, 30, 3200});
        // 12:30 is minute 750, so its slot is (750 - 240) / 5 = 102.
        expected.set(102, 3200);
        inverter.history.put(yesterday, records);
        return expected;
    }

    private int sent(String command) {
        int count = 0;
        // Counts every matching frame the inverter has received since setUp, so each total
        // asserted below is cumulative over the whole test.
        for (byte[] frame : inverter.received) {
            if (isCommand(frame, command)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isCommand(byte[] frame, String command) {
        int[] cmd = MessageManager.getCommand(command);
        // A frame counts only if it is longer than 6 bytes, starts with 2 and 5, and its bytes 4
        // and 5, read unsigned, equal the two codes MessageManager gives for the command name.
        return frame.length > 6 && frame[0] == 2 && frame[1] == 5 && (frame[4] & 0xff) == cmd[0] && (frame[5] & 0xff) == cmd[1];
    }

    private static int resId(ImageView view) {
        // Returns the resource id the drawable was created from, so the lock icon can be compared
        // with R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void yesterdaysPowerIsReadOncePerConnectionStoredAndCharted() {
        List<Integer> expected = yesterdaysPower();
        MonitorActivity monitor = screens.openMonitor(inverter, adapter);
        assertEquals("E30: O76A1234567890", monitor.getSupportActionBar().getTitle());
        BrokenLineView chart = monitor.findViewById(R.id.broken_line_view);
        assertEquals(expected, chart.getDataArrayList());
        // Height equals bottom only when top is 0, so this checks that the chart sits at the top
        // of its parent.
        assertEquals(chart.getHeight(), chart.getBottom());
        // The database's string form is compared with the list's toString once spaces are removed,
        // as in [0,100,200,...].
        assertEquals(expected.toString().replace(" ", ""), new DAOHelper(monitor).readPowerData(yesterday).toString());
        // Reading the day is expected to send exactly four ReadHistory frames.
        assertEquals(4, sent("ReadHistory"));

        // After a trip to settings and back, the WriteHistoryDate count over the whole test stays
        // at one.
        screens.start(new android.content.Intent(monitor, SettingsActivity.class));
        screens.back();
        assertEquals(1, sent("WriteHistoryDate"));
    }

    @Test
    public void aLongPressUnlocksAndStopsThePagerAndTheDotsFollowThePage() {
        MonitorActivity monitor = screens.openMonitor(inverter, adapter);
        ImageView lock = monitor.findViewById(R.id.lock_image_view);
        View chart = monitor.findViewById(R.id.broken_line_view);
        long down = SystemClock.uptimeMillis();
        // A down event with no move or up; after 400 ms the long press has fired and the lock
        // shows the unlocked icon.
        chart.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        Screens.idleFor(400);
        assertEquals(R.drawable.unlocked_icon, resId(lock));
        chart.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 150, 100, 0));
        ViewPager pager = monitor.findViewById(R.id.view_pager);
        // While unlocked, a drag on the pager is consumed (dispatch returns true), yet the pager
        // stays on page 0.
        assertTrue(pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10, 100, 0)));
        assertEquals(0, pager.getCurrentItem());
        // Lifting the finger locks the chart again.
        chart.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 150, 100, 0));
        assertEquals(R.drawable.locked_icon, resId(lock));

        LinearLayout dots = monitor.findViewById(R.id.dot_layout);
        assertEquals(2, dots.getChildCount());
        android.graphics.drawable.Drawable selected = dots.getChildAt(0).getBackground();
        // After switching to page 1, the second dot carries the background the first dot had while
        // page 0 was selected.
        pager.setCurrentItem(1);
        assertEquals(selected, dots.getChildAt(1).getBackground());
    }

    @Test
    public void theIVScanFillsThePvPage() {
        for (int i = 0; i < 7; i++) {
            // Each point is voltage, current and power, with power = voltage * current / 100. For
            // i = 1 that is 2100 * 89 / 100 = 1869.
            inverter.ivPoints.add(new int[]{2000 + 100 * i, 90 - i, (2000 + 100 * i) * (90 - i) / 100});
        }
        MonitorActivity monitor = screens.openMonitor(inverter, adapter);
        shadowOf(monitor).clickMenuItem(R.id.iv_scan_item);
        Screens.idle();
        // The scan is expected to send three GetScanData1 frames.
        assertEquals(3, sent("GetScanData1"));
        // The IV chart holds the currents and the PV chart holds the powers, in scan order.
        assertEquals(Arrays.asList(90, 89, 88, 87, 86, 85, 84), ((BrokenLineView) monitor.findViewById(R.id.iv_broken_line)).getDataArrayList());
        assertEquals(Arrays.asList(1800, 1869, 1936, 2001, 2064, 2125, 2184), ((BrokenLineView) monitor.findViewById(R.id.pv_broken_line)).getDataArrayList());
        assertEquals(monitor.findViewById(R.id.pv_broken_line).getHeight(), monitor.findViewById(R.id.pv_broken_line).getBottom());
        // The scan moves the pager to its second page.
        assertEquals(1, ((ViewPager) monitor.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void currentErrorsListTheSetBits() {
        // Bits 0 and 13 are set, and the dialog is expected to list two names, each ending in a
        // newline.
        inverter.powerErrorBits = 1 | 1 << 13;
        // Uses a long shift because bit 18 is set in the safety word.
        inverter.safetyErrorBits = 1L << 18;
        MonitorActivity monitor = screens.openMonitor(inverter, adapter);
        shadowOf(monitor).clickMenuItem(R.id.current_error_item);
        Screens.idle();
        CurrentErrorDialog dialog = (CurrentErrorDialog) ShadowDialog.getLatestDialog();
        assertEquals("PV Over Current(HW)\nGrid Under Voltage\n", ((TextView) dialog.findViewById(R.id.current_power_error_text_view)).getText().toString());
        assertEquals("Ground Fault(ISO)\n", ((TextView) dialog.findViewById(R.id.current_safety_error_text_view)).getText().toString());

        // With no bits set, the next dialog shows an empty power error text.
        inverter.powerErrorBits = 0;
        inverter.safetyErrorBits = 0;
        shadowOf(monitor).clickMenuItem(R.id.current_error_item);
        Screens.idle();
        dialog = (CurrentErrorDialog) ShadowDialog.getLatestDialog();
        assertEquals("", ((TextView) dialog.findViewById(R.id.current_power_error_text_view)).getText().toString());
    }

    @Test
    public void keepAlivePingsWhileTheSettingIsOnAndStopsOnTheScanScreen() {
        MonitorActivity monitor = screens.openMonitor(inverter, adapter);
        // While the monitor is open, 9500 ms of looper time brings exactly three PinMessage
        // frames.
        Screens.idleFor(9500);
        assertEquals(3, sent("PinMessage"));
        // Back on the scan screen, the count stays at three through another 9500 ms, so pinging
        // has stopped.
        screens.back();
        Screens.idleFor(9500);
        assertEquals(3, sent("PinMessage"));
    }

    @Test
    public void historyShowsTheStoredDayAndNoDataElsewhere() {
        List<Integer> expected = yesterdaysPower();
        // Opened from the monitor's menu, the history screen first shows a day with no stored
        // data.
        Activity history = screens.openFromMonitor(inverter, adapter, R.id.history_item);
        Screens.idleFor(1000);
        TextView data = history.findViewById(R.id.date_text_view);
        View chart = history.findViewById(R.id.broken_line_view);
        assertEquals("NO DATA", data.getText().toString());
        assertEquals(View.GONE, chart.getVisibility());
        // The year label shows the current calendar year.
        assertEquals(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)),
                ((TextView) history.findViewById(R.id.year_text_view)).getText().toString());

        RecyclerView strip = history.findViewById(R.id.recycle_view);
        // The strip item just before ORIGINAL_POSITION is expected to be the day whose data was
        // stored, which is yesterday.
        int position = RecycleViewAdapter.ORIGINAL_POSITION - 1;
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        Screens.idleFor(1000);
        StringBuilder shown = new StringBuilder();
        // The day is shown as 288 five-minute values: 48 zeros for 0:00 to 4:00, the 192 stored
        // slots for 4:00 to 20:00, then 48 zeros for 20:00 to 24:00, each followed by a space.
        for (int i = 0; i < 48; i++) shown.append("0 ");
        for (int value : expected) shown.append(value).append(' ');
        for (int i = 0; i < 48; i++) shown.append("0 ");
        assertEquals(shown.toString(), data.getText().toString());
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(chart.getHeight(), chart.getBottom());
    }

    @Test
    public void zoomDrawsYesterdayLargeWithItsTitle() {
        List<Integer> expected = yesterdaysPower();
        Activity zoom = screens.openFromMonitor(inverter, adapter, R.id.zoom_item);
        FlexibleBrokenLine chart = zoom.findViewById(R.id.zoom_out_view);
        // The zoom view holds yesterday's 192 slots as floats under this title.
        assertEquals("Yesterday's power", chart.getTitle());
        List<Float> values = new ArrayList<>();
        for (int value : expected) values.add((float) value);
        assertEquals(values, chart.getyList());
        assertEquals(chart.getHeight(), chart.getBottom());
        // The back button finishes the zoom screen.
        zoom.findViewById(R.id.back_button).performClick();
        assertTrue(zoom.isFinishing());
    }
}
