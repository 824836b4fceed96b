/*
 * Drives ScanActivity with inverters advertised through the Bluetooth adapter that Phone.setUp
 * returns. Tests read the device list row by row through Views.texts, which joins a row's texts
 * with a newline after each: name, address, alias line and last-connected time. Screens.connect
 * links to an inverter and typePassword answers the password prompt, after which either the
 * monitor opens or a snackbar reports failure. Other tests check the alias dialog, the filter
 * setting, the guide dialog, a missing service and a return from the background with the link
 * down.
 */
package com.hz.iriszhao.nxtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.InverterStandIn;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final InverterStandIn inverter = new InverterStandIn("M6: O76A1234567890", "24:84:09:80:16:01", -55, "O76A1234567890");
    private final Screens screens = new Screens();

    private static ListView list(Activity scan) {
        // The scan screen's device list, found by the platform's list id.
        return scan.findViewById(android.R.id.list);
    }

    private static String row(Activity scan, int position) {
        // One row's texts joined together, each followed by a newline.
        return Views.texts(list(scan).getChildAt(position));
    }

    @Test
    public void launcherShowsTheScanScreen() {
        // No devices are set up, so the list stays empty.
        Phone.setUp();
        Activity scan = screens.launch();
        assertTrue(scan instanceof ScanActivity);
        assertFalse(((TextView) scan.findViewById(R.id.time_text_view)).getText().toString().isEmpty());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.search_button).getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.setting_button).getVisibility());
        assertEquals(0, list(scan).getCount());
    }

    @Test
    public void listsTheAdvertisedInverterWithItsDetails() {
        BluetoothAdapter adapter = Phone.setUp(inverter);
        Activity scan = screens.launch();
        // The guide dialog opens on first launch.
        assertTrue(ShadowDialog.getLatestDialog() instanceof GuideDialog);
        inverter.advertise(adapter);
        Screens.idle();
        // The lines are the name, the address, an empty alias, and never for the last connection.
        assertEquals("M6: O76A1234567890\n24:84:09:80:16:01\n\nnever\n", row(scan, 0));
        View item = list(scan).getChildAt(0);
        // At the -55 signal this inverter has, the row shows signal4.
        assertEquals(R.drawable.signal4, shadowOf(item.findViewById(R.id.signal_view).getBackground()).getCreatedFromResId());
        assertNotNull(((BitmapDrawable) ((ImageView) item.findViewById(R.id.circle_image_view)).getDrawable()).getBitmap());

        // Search clears the list, and the next advertisement fills it again with one row.
        scan.findViewById(R.id.search_button).performClick();
        Screens.idle();
        assertEquals(0, list(scan).getCount());
        inverter.advertise(adapter);
        Screens.idle();
        assertEquals(1, list(scan).getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongClickGivesTheInverterAnAlias() {
        BluetoothAdapter adapter = Phone.setUp(inverter);
        Activity scan = screens.launch();
        // Closes the guide with its positive button before the long click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        inverter.advertise(adapter);
        Screens.idle();
        View item = list(scan).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        // The press lands at the centre of row 0, in the list's coordinates.
        list(scan).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, item.getWidth() / 2f, item.getHeight() / 2f, 0));
        // Steps the clock, for at most 5000 ms, until the Alias dialog appears while the finger is
        // still down, which makes the touch a long click.
        Screens.stepUntil(() -> "Alias".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 5000);
        list(scan).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, item.getWidth() / 2f, item.getHeight() / 2f, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(dialog).getView()).setText("solar roof");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The alias line now reads Marked as solar roof.
        assertEquals("M6: O76A1234567890\n24:84:09:80:16:01\nMarked as solar roof\nnever\n", row(scan, 0));
        Bitmap avatar = ((BitmapDrawable) ((ImageView) list(scan).getChildAt(0).findViewById(R.id.circle_image_view)).getDrawable()).getBitmap();
        // The avatar must equal the number bitmap drawn for the letter S at size 100 with
        // textColor and white.
        assertTrue(avatar.sameAs(BitmapUtils.getNumberBitmap(100, "S", scan.getResources().getColor(R.color.textColor), scan.getResources().getColor(R.color.white))));

        scan.findViewById(R.id.search_button).performClick();
        inverter.advertise(adapter);
        Screens.idle();
        // A new search keeps the alias, so the alias outlives the list.
        assertEquals("M6: O76A1234567890\n24:84:09:80:16:01\nMarked as solar roof\nnever\n", row(scan, 0));
    }

    @Test
    public void theFilterSettingHidesOtherDevicesAndTheGuideShowsOnce() {
        // A second device whose name fails the filter.
        InverterStandIn phone = new InverterStandIn("Pixel", "11:22:33:44:55:66", -70, "");
        BluetoothAdapter adapter = Phone.setUp(inverter, phone);
        Activity scan = screens.launch();
        // Forgets the guide dialog, so the later assertNull sees only dialogs shown after this
        // point.
        ShadowDialog.reset();
        phone.advertise(adapter);
        inverter.advertise(adapter);
        Screens.idle();
        // With the filter on, only the inverter is listed.
        assertEquals(1, list(scan).getCount());

        scan.findViewById(R.id.setting_button).performClick();
        Activity settings = screens.follow();
        assertTrue(settings instanceof SettingsActivity);
        ((SwitchCompat) settings.findViewById(R.id.filter_switch)).setChecked(false);
        scan = screens.back();
        phone.advertise(adapter);
        inverter.advertise(adapter);
        Screens.idle();
        // With the filter switched off in settings, both devices are listed on return.
        assertEquals(2, list(scan).getCount());
        // No guide dialog is shown again after returning to the scan screen.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theRightPasswordOpensTheMonitorAndTheLinkClosesOnReturn() {
        BluetoothAdapter adapter = Phone.setUp(inverter);
        Activity scan = screens.launch();
        Screens.connect(inverter, adapter, scan);
        // the serial number came in two notifications; the password is its characters len-10..len-7
        assertEquals("O76A1234567890", ((ScanActivity) scan).serialNumber);
        assertEquals(BluetoothProfile.STATE_CONNECTED, BLEService.getConnectionState());
        Screens.typePassword("1234");
        Activity monitor = screens.follow();
        assertTrue(monitor instanceof MonitorActivity);
        assertEquals("M6: O76A1234567890", ((MonitorActivity) monitor).getSupportActionBar().getTitle());

        scan = screens.back();
        // Going back to the scan screen drops the link.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, BLEService.getConnectionState());
        Screens.idleFor(20 * 1000);
        scan.findViewById(R.id.search_button).performClick();
        inverter.advertise(adapter);
        Screens.idle();
        // After 20 s of idling and a fresh advertisement, the last line ends in 0s ago rather than
        // never.
        assertTrue(row(scan, 0), row(scan, 0).endsWith("0s ago\n"));
    }

    @Test
    public void aWrongPasswordOpensNothing() {
        BluetoothAdapter adapter = Phone.setUp(inverter);
        Activity scan = screens.launch();
        Screens.connect(inverter, adapter, scan);
        // a code that is not this inverter's, though it was once let in for every inverter
        Screens.typePassword("6532");
        // A wrong code brings a snackbar and starts no activity.
        assertEquals("verification failed", Views.snackbar(scan));
        assertNull(shadowOf(scan.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anInverterWithoutTheCommServiceGivesNoService() {
        // Set before Phone.setUp, so the inverter is built without the communication service.
        inverter.withCommService = false;
        BluetoothAdapter adapter = Phone.setUp(inverter);
        Screens.connect(inverter, adapter, screens.launch());
        // Connecting then brings an alert titled NO SERVICE.
        assertEquals("NO SERVICE", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void returningFromTheBackgroundWithTheLinkDownShowsTheBreak() {
        Phone.setUp();
        Activity scan = screens.launch();
        // Reports the UI as hidden, as happens when the app goes to the background.
        scan.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        scan = screens.start(new android.content.Intent(scan, SettingsActivity.class));
        // Starting settings afterwards with no link shows the Connection break snackbar.
        assertEquals("Connection break", Views.snackbar(scan));
    }
}
