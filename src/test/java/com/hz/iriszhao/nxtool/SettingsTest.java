/*
 * Drives the settings screen and the screens it opens through Screens, which keeps a stack of
 * activity controllers: follow() starts whatever activity the app launched last, and back() pops
 * the top one and resumes the one below. Each test calls Phone.setUp first. It then reaches
 * settings either by tapping the launcher's settings button or by starting SettingsActivity on top
 * of a connected MonitorActivity. The checks cover switch defaults and their effect back on the
 * scan screen, keep-alive frames counted at the InverterStandIn, the activation key, the QR page,
 * and the debug tool's TX/RX listing.
 */
package com.hz.iriszhao.nxtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.InverterStandIn;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new test instance for each test method, so each test starts with its own
     * Screens and an empty activity stack.
     */
    private final Screens screens = new Screens();

    /**
     * Leaves the stack as scan screen then settings, so a later screens.back() lands on the scan
     * screen.
     */
    private Activity openSettings() {
        Phone.setUp();
        screens.launch().findViewById(R.id.setting_button).performClick();
        return screens.follow();
    }

    private static SwitchCompat switchOf(Activity settings, int id) {
        return settings.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Precondition: the latest alert dialog's view is an EditText. The idle after the positive
     * click runs the work the click posted before the caller reads the screen.
     */
    private static void answer(String input) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    @Test
    public void switchesStartAsDefaultPersistAndAct() {
        Activity settings = openSettings();
        assertFalse(switchOf(settings, R.id.snack_switch).isChecked());
        assertTrue(switchOf(settings, R.id.filter_switch).isChecked());
        assertTrue(switchOf(settings, R.id.keep_alive_switch).isChecked());
        assertEquals("1.0", text(settings, R.id.version_number_text_view));
        assertEquals("Not Active", text(settings, R.id.active_state_text_view));
        assertEquals(Color.RED, ((TextView) settings.findViewById(R.id.active_state_text_view)).getCurrentTextColor());

        // Turning on the snack bar and guide switches has no visible effect here; it is checked
        // after returning to the scan screen.
        switchOf(settings, R.id.snack_switch).setChecked(true);
        switchOf(settings, R.id.guide_switch).setChecked(true);
        settings.findViewById(R.id.v208RadioButton).performClick();
        // The backgrounds are compared by the drawable resource id the shadow records: the picked
        // 208 button turns blue and the 240 button gray.
        assertEquals(R.drawable.button_back_blue, shadowOf(settings.findViewById(R.id.v208RadioButton).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.border_corner_gray, shadowOf(settings.findViewById(R.id.v240RadioButton).getBackground()).getCreatedFromResId());
        // The back button only finishes the activity. Screens still holds its controller, so
        // screens.back() must pop it to resume the scan screen.
        settings.findViewById(R.id.back_button).performClick();
        assertTrue(settings.isFinishing());
        Activity scan = screens.back();
        // With the guide switch on, the scan screen shows a GuideDialog. With the snack switch on
        // it also shows a snackbar hint, which may be any of three texts.
        assertTrue(ShadowDialog.getLatestDialog() instanceof GuideDialog);
        String hint = Views.snackbar(scan);
        assertTrue(hint, hint.startsWith("Click the search icon") || hint.startsWith("Long click on a device")
                || hint.startsWith("The password to connect"));

        scan.findViewById(R.id.setting_button).performClick();
        settings = screens.follow();
        assertTrue(switchOf(settings, R.id.snack_switch).isChecked());
        // Reset clears the latest dialog. A null at the end then proves that turning the guide on
        // and off again showed no guide on return.
        ShadowDialog.reset();
        switchOf(settings, R.id.guide_switch).setChecked(true);
        switchOf(settings, R.id.guide_switch).setChecked(false);
        screens.back();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theKeepAliveSwitchStopsAndStartsThePings() {
        // openMonitor types the four serial characters from length-10 to length-6 as the password:
        // for "O8E5555566666" (13 chars) that is substring(3, 7), "5555".
        InverterStandIn inverter = new InverterStandIn("CN: O8E5555566666", "24:84:09:80:16:05", -90, "O8E5555566666");
        BluetoothAdapter adapter = Phone.setUp(inverter);
        MonitorActivity monitor = screens.openMonitor(inverter, adapter);
        Activity settings = screens.start(new Intent(monitor, SettingsActivity.class));
        switchOf(settings, R.id.keep_alive_switch).setChecked(false);
        // Baseline of frames the inverter has received. With keep-alive off, 7000 ms of looper
        // time adds none. After switching it back on, the next 7000 ms add exactly two.
        int sent = inverter.received.size();
        Screens.idleFor(7000);
        assertEquals(sent, inverter.received.size());
        switchOf(settings, R.id.keep_alive_switch).setChecked(true);
        Screens.idleFor(7000);
        assertEquals(sent + 2, inverter.received.size());
        assertTrue(SettingsAttributesManager.getEnable(settings, SettingsAttributesManager.KEEP_CONNECTION_ENABLE));
    }

    @Test
    public void activationKeepsItsAppKeyAndRefusesAWrongKey() {
        Activity settings = openSettings();
        settings.findViewById(R.id.activation_linear_layout).performClick();
        Activity activation = screens.follow();
        String appKey = text(activation, R.id.app_key_text_view);
        // The generated app key is six digits or capital letters.
        assertTrue(appKey, appKey.matches("[0-9A-Z]{6}"));
        // A second activation screen shows the same key, so the key is kept rather than made anew
        // for each screen.
        activation = screens.start(new Intent(activation, ActivationActivity.class));
        assertEquals(appKey, text(activation, R.id.app_key_text_view));

        // Switching the key goes through a confirmation dialog. The new key is shown and also
        // returned by SettingsAttributesManager.getAppKey.
        activation.findViewById(R.id.switch_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        String newKey = text(activation, R.id.app_key_text_view);
        assertNotEquals(appKey, newKey);
        assertEquals(newKey, SettingsAttributesManager.getAppKey(activation));

        activation.findViewById(R.id.activation_linear_layout).performClick();
        // Five lowercase letters are refused, and the result dialog's title reports the failure.
        answer("abcde");
        assertEquals("Fail to active", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The stack holds scan, settings and two activation screens, so two back() calls return to
        // settings, which still reads Not Active.
        screens.back();
        settings = screens.back();
        assertEquals("Not Active", text(settings, R.id.active_state_text_view));
    }

    @Test
    public void theQrCodePageOpensAndItsBackArrowCloses() {
        Activity settings = openSettings();
        settings.findViewById(R.id.generate_qr_code_linear_layout).performClick();
        Activity qr = screens.follow();
        assertTrue(qr instanceof QRCodeActivity);
        assertTrue(qr.findViewById(R.id.qr_code_image_view).isShown());
        android.widget.Button disconnect = qr.findViewById(R.id.disconnect_button);
        // After one click the disconnect button shows Disconnected and is disabled.
        disconnect.performClick();
        assertEquals("Disconnected", disconnect.getText().toString());
        assertFalse(disconnect.isEnabled());
        // The toolbar's back arrow has no id here, so every ImageButton child of the toolbar is
        // clicked. That click must finish the QR screen.
        android.view.ViewGroup toolbar = qr.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(qr.isFinishing());
    }

    @Test
    public void theDebugToolSendsTypedFramesAndListsTheReply() {
        // For serial "O7D0000011111" the password openMonitor types is substring(3, 7), "0000".
        InverterStandIn inverter = new InverterStandIn("M6: O7D0000011111", "24:84:09:80:16:06", -50, "O7D0000011111");
        BluetoothAdapter adapter = Phone.setUp(inverter);
        MonitorActivity monitor = screens.openMonitor(inverter, adapter);
        Activity settings = screens.start(new Intent(monitor, SettingsActivity.class));
        settings.findViewById(R.id.debug_linear_layout).performClick();
        // The debug entry first asks for a name in a dialog. Only after "Debug Tool" is answered
        // does the app start the screen that follow() picks up.
        answer("Debug Tool");
        Activity debug = screens.follow();

        ((EditText) debug.findViewById(R.id.values_edit_text)).setText("00 09");
        debug.findViewById(R.id.debug_send_button).performClick();
        Screens.idle();
        String frames = text(debug, R.id.frames_text_view);
        assertTrue(frames, frames.startsWith("TX: 02 05 01 02 00 09 "));
        assertTrue(frames, frames.contains("RX: 02 06 01 0F 00 09 4F 37 44 30"));

        // After switching to decimal input, "x9" cannot be read as a number, so the tool reports
        // the second value as not parsing.
        debug.findViewById(R.id.dec_radio_button).performClick();
        ((EditText) debug.findViewById(R.id.values_edit_text)).setText("0 x9");
        debug.findViewById(R.id.debug_send_button).performClick();
        Screens.idle();
        assertTrue(text(debug, R.id.frames_text_view).contains("Value 2 does not parse"));
    }
}
