/*
 * Robolectric tests that drive the control and log screens against an InverterStandIn reached
 * through the Bluetooth adapter that Phone.setUp returns. setUp loads known register values. Each
 * test opens a screen from the monitor, lets time pass with Screens.idleFor, and checks the
 * inverter's registers and received frames against what the screen shows. Log tests load 18-byte
 * records into two register blocks and compare the rendered rows.
 */
package com.hz.iriszhao.nxtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.InverterStandIn;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ControlAndLogTest {
    /**
     * Order in which field texts are compared; after setUp they show registers 282, 288, 281, 287,
     * 284, 283, 273, 277, 275 and 276.
     */
    private static final int[] FIELDS = {R.id.power_set_edit_text, R.id.power_ramp_edit_text, R.id.voltage_set_edit_text,
            R.id.voltage_ramp_edit_text, R.id.charge_limit_edit_text, R.id.discharge_limit_edit_text, R.id.pf_edit_text,
            R.id.pwr_ramp_edit_text, R.id.expwr_edit_text, R.id.impwr_edit_text};
    private final InverterStandIn inverter = new InverterStandIn("M8: O5D9876543210", "24:84:09:80:16:03", -85, "O5D9876543210");
    private final Screens screens = new Screens();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = Phone.setUp(inverter);
        // Registers hold 16-bit patterns, so -200 is stored as 65336 and the screen is expected to
        // show it signed. 257 at 1 leaves the run button checked, and with 260 at 2 the power-mode
        // layout is shown.
        int[][] values = {{257, 1}, {260, 2}, {282, 3000}, {288, 100}, {281, 400}, {287, 10}, {284, 5000},
                {283, 4500}, {273, 95}, {277, 50}, {275, 6000}, {276, -200 & 0xffff}};
        for (int[] value : values) {
            inverter.registers.put(value[0], value[1]);
        }
    }

    private static List<String> fields(Activity control) {
        List<String> texts = new ArrayList<>();
        for (int id : FIELDS) {
            texts.add(((EditText) control.findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void controlEnablesCommandsShowsTheRegistersAndSavesOnlyChangedFields() {
        Activity control = screens.openFromMonitor(inverter, adapter, R.id.control_item);
        Screens.idleFor(2000);
        // Opening the control screen writes 1 to register 305.
        assertEquals(1, (int) inverter.registers.get(305));
        assertEquals("[3000, 100, 400, 10, 5000, 4500, 95, 50, 6000, -200]", fields(control).toString());
        assertTrue(((RadioButton) control.findViewById(R.id.runRadioButton)).isChecked());
        assertEquals(View.VISIBLE, control.findViewById(R.id.power_mode_layout).getVisibility());
        assertEquals(View.GONE, control.findViewById(R.id.voltage_mode_layout).getVisibility());

        ((EditText) control.findViewById(R.id.power_set_edit_text)).setText("3500");
        ((EditText) control.findViewById(R.id.impwr_edit_text)).setText("-300");
        // Frames received so far; the save must add exactly two, one per changed field, and leave
        // the other eight fields unwritten.
        int writes = inverter.received.size();
        shadowOf(control).clickMenuItem(R.id.send_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleFor(100);
        assertEquals(writes + 2, inverter.received.size());
        assertEquals(3500, (int) inverter.registers.get(282));
        // -300 arrives as its 16-bit pattern, 65236.
        assertEquals(-300 & 0xffff, (int) inverter.registers.get(276));
        Screens.idleFor(2000);
        assertEquals("[3500, 100, 400, 10, 5000, 4500, 95, 50, 6000, -300]", fields(control).toString());

        // a second save starts its writes at once again; a lone minus sign is no number to write
        ((EditText) control.findViewById(R.id.power_set_edit_text)).setText("3600");
        ((EditText) control.findViewById(R.id.power_ramp_edit_text)).setText("-");
        shadowOf(control).clickMenuItem(R.id.send_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After only 20 ms register 282 already holds 3600; the field left at "-" shows its old
        // value 100 again on the reread below.
        Screens.idleFor(20);
        assertEquals(3600, (int) inverter.registers.get(282));
        assertEquals("Edit Text Invalid !", ShadowToast.getTextOfLatestToast());
        Screens.idleFor(2000);
        assertEquals("[3600, 100, 400, 10, 5000, 4500, 95, 50, 6000, -300]", fields(control).toString());

        // Arc clear writes 1 and past clear writes 2, both to register 256; stopping writes 0 to
        // register 257.
        control.findViewById(R.id.arc_clear_button).performClick();
        Screens.idle();
        assertEquals(1, (int) inverter.registers.get(256));
        control.findViewById(R.id.past_clear_button).performClick();
        Screens.idle();
        assertEquals(2, (int) inverter.registers.get(256));
        control.findViewById(R.id.stopRadioButton).performClick();
        Screens.idleFor(500);
        assertEquals(0, (int) inverter.registers.get(257));
        assertTrue(((RadioButton) control.findViewById(R.id.stopRadioButton)).isChecked());
    }

    @Test
    public void theCommandEnableIsTriedFiveTimesThenFails() {
        // Writes to 305 are not stored, so the enable never takes. After five seconds the screen
        // gives up with a dialog and leaves all ten fields empty.
        inverter.readOnly.add(305);
        Activity control = screens.openFromMonitor(inverter, adapter, R.id.control_item);
        Screens.idleFor(5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Init CMD Failed !", shadowOf(dialog).getTitle());
        assertEquals("[, , , , , , , , , ]", fields(control).toString());
    }

    /**
     * Builds one 18-byte record. Bytes 0-5 hold the time, 6-9 the power bits and 10-13 the safety
     * bits, most significant byte first, and 14-15 are zero. Byte 16 holds the state and byte 17
     * the low byte of the sum of bytes 0-16, plus one when goodCheck is false. For first[0], bit
     * 13 is 0x2000, so byte 8 is 0x20.
     */
    private static byte[] record(int[] time, int powerBits, int safetyBits, int state, boolean goodCheck) {
        byte[] record = new byte[18];
        for (int i = 0; i < 6; i++) {
            record[i] = (byte) time[i];
        }
        for (int i = 0; i < 4; i++) {
            record[9 - i] = (byte) (powerBits >> (8 * i));
            record[13 - i] = (byte) (safetyBits >> (8 * i));
        }
        record[16] = (byte) state;
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += record[i] & 0xff;
        }
        record[17] = (byte) (goodCheck ? sum : sum + 1);
        return record;
    }

    private static String row(RecyclerView list, int position) {
        return Views.texts(list.findViewHolderForAdapterPosition(position).itemView);
    }

    @Test
    public void theLogListsTheRecordsOfBothBlocksBetweenStartAndEnd() {
        // The 18-character end marker is as long as a record and fills every slot after the real
        // records. The list is expected to hold only the three records, between its start and end
        // rows.
        byte[] end = "*DELTA*ENERGY*LOG*".getBytes();
        byte[][] first = new byte[10][];
        byte[][] second = new byte[10][];
        java.util.Arrays.fill(first, end);
        java.util.Arrays.fill(second, end);
        first[0] = record(new int[]{12, 3, 24, 8, 15, 0}, 1 << 13, 0, 5, true);
        first[1] = record(new int[]{13, 3, 24, 9, 5, 7}, 0, 1 << 18, 1, false);
        second[0] = record(new int[]{1, 4, 24, 17, 45, 10}, 0, 1 << 18 | 1, 1, true);
        inverter.putLogRecords(0xc659, first);
        // The two start addresses are 90 apart; at two bytes a register that is 180 bytes, the ten
        // 18-byte records of a block.
        inverter.putLogRecords(0xc6b3, second);
        Activity log = screens.openFromMonitor(inverter, adapter, R.id.log_item);
        shadowOf(log).clickMenuItem(R.id.read_log_button);
        Screens.idleFor(500);
        RecyclerView list = log.findViewById(R.id.log_recycler_view);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Start of Logs\n\n", row(list, 0));
        // Time bytes 12 3 24 show as month/day/year, state 5 as on->off and power bit 13 as Grid
        // Under Voltage.
        assertEquals("03/12/2024 08:15:00\non->off\nGrid Under Voltage\n\n", row(list, 1));
        // The second record's sum is off by one, so its row shows the day with masked date parts
        // and the raw bytes in hex, 13 as 0D.
        assertTrue(row(list, 2), row(list, 2).startsWith("xx/13/20xx xx:xx:xx\noff->on\n0D 03 18 |09 05 07 |"));
        assertEquals("04/01/2024 17:45:10\noff->on\nGround Fault(ISO)\nL1N Over Voltage\n\n\n", row(list, 3));
        assertEquals("End of Logs\n\n", row(list, 4));
    }

    @Test
    public void aRefusedReadAndAnRcdResetReplyShowTheirSnackBars() {
        Activity log = screens.openFromMonitor(inverter, adapter, R.id.log_item);
        // The next read request is refused, which is expected to raise the scan failed snackbar.
        inverter.refuseNext();
        shadowOf(log).clickMenuItem(R.id.read_log_button);
        Screens.idle();
        assertEquals("scan failed", Views.snackbar(log));
        byte[] rcdReply = MessageManager.generateByteMessage("RcdReset");
        // Changing byte 1 from 05 to 06 makes the request frame read as a reply.
        rcdReply[1] = 0x06;
        inverter.send(rcdReply);
        Screens.idleFor(500);
        assertEquals("RCD reset successful", Views.snackbar(log));
    }
}
