/*
 * Asserts nothing; the test fails only if a step throws, for example when inverter.rssi is not a
 * number and Integer.parseInt rejects it.
 */
package com.hz.iriszhao.nxtool;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.InverterStandIn;
import standin.Phone;

/**
 * The start: runs the app's launcher screen under Robolectric with one inverter stand-in
 * advertising (-Dinverter.name, .mac, .rssi, .sn), prints what the screen lists and writes a
 * picture of it to target/screens/scan.png. Run: mvn -q test -Dtest=StartApp -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Each constructor argument falls back to its default when the system property is unset.
        // Only the RSSI is parsed, so it must be an integer string such as "-65".
        InverterStandIn inverter = new InverterStandIn(System.getProperty("inverter.name", "M6: O76A1234567890"),
                System.getProperty("inverter.mac", "24:84:09:80:16:01"),
                Integer.parseInt(System.getProperty("inverter.rssi", "-65")),
                System.getProperty("inverter.sn", "O76A1234567890"));
        BluetoothAdapter adapter = Phone.setUp(inverter);
        Screens screens = new Screens();
        Activity scan = screens.launch();
        // Advertising happens after launch so the scan screen already exists. The idle then runs
        // what the advertisement posted before the list is read.
        inverter.advertise(adapter);
        Screens.idle();
        // getCount counts the adapter's items, while the loop walks only the child views the list
        // has laid out, so the printed count and rows can differ.
        ListView list = scan.findViewById(android.R.id.list);
        System.out.println("Scan screen, " + list.getCount() + " device(s):");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.device_name_text_view);
            TextView mac = list.getChildAt(i).findViewById(R.id.mac_text_view);
            TextView last = list.getChildAt(i).findViewById(R.id.last_connect_text_view);
            System.out.println("  " + name.getText() + "  " + mac.getText() + "  last connect: " + last.getText());
        }
        // The PNG is drawn from the decor view at whatever size it has under the w400dp-h720dp
        // qualifiers with native graphics.
        System.out.println("Screenshot: " + Screens.screenshot(scan, "scan").getAbsolutePath());
    }
}
