package com.hz.iriszhao.nxtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.zip.CRC32;

import standin.InverterStandIn;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * JUnit builds a new instance for each test method, so the flags one test sets never reach
     * another.
     */
    private final InverterStandIn inverter = new InverterStandIn("M5: O7Q1122334455", "24:84:09:80:16:04", -60, "O7Q1122334455");
    private final Screens screens = new Screens();

    private Activity openUpgrade() {
        // Phone.setUp hooks this inverter into the Bluetooth adapter before the monitor's upgrade
        // item is opened.
        Activity upgrade = screens.openFromMonitor(inverter, Phone.setUp(inverter), R.id.upgrade_item);
        Screens.idleFor(600);
        return upgrade;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pickBundledFile(Activity upgrade) {
        upgrade.findViewById(R.id.pick_text_view).performClick();
        ListView files = shadowOf(upgrade.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_view);
        // The bundled file must be the first item, and clicking item 0 must copy its name into the
        // pick text view.
        assertEquals("flashup_old.bin", files.getAdapter().getItem(0));
        files.performItemClick(null, 0, 0);
        assertEquals("flashup_old.bin", text(upgrade, R.id.pick_text_view));
    }

    private static void upgradeUntilDone(Activity upgrade) {
        // This same button also resumes a paused transfer, which is how the first test finishes
        // its run.
        upgrade.findViewById(R.id.upgrade_button).performClick();
        Screens.idleUntil(() -> text(upgrade, R.id.progress_text_view).matches("OK|FAILED"), 240_000);
    }

    @Test
    public void theBundledFirmwareIsSentBlockByBlockToOk() throws Exception {
        inverter.binExists = true;
        Activity upgrade = openUpgrade();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("1.3.12_2.0.5_3.1.0", text(upgrade, R.id.version_text_view));
        assertEquals("Exist already.", text(upgrade, R.id.bin_text_view));
        pickBundledFile(upgrade);

        Button button = upgrade.findViewById(R.id.upgrade_button);
        button.performClick();
        // Waits for block 100 so that the next click pauses a transfer already under way.
        Screens.stepUntil(() -> text(upgrade, R.id.progress_text_view).startsWith("100/"), 60_000);
        button.performClick();
        assertEquals("Resume", button.getText().toString());
        Screens.idleFor(1000);
        String paused = text(upgrade, R.id.progress_text_view);
        Screens.idleFor(1000);
        assertEquals(paused, text(upgrade, R.id.progress_text_view));
        // Two equal readings a second apart show the transfer stood still, and either 100/2048 or
        // 101/2048 passes.
        assertTrue(paused, paused.matches("10[01]/2048"));

        upgradeUntilDone(upgrade);
        assertEquals("OK", text(upgrade, R.id.progress_text_view));
        assertEquals(100, ((ProgressBar) upgrade.findViewById(R.id.progress_bar)).getProgress());
        CRC32 crc = new CRC32();
        try (InputStream in = upgrade.getAssets().open("flashup_old.bin")) {
            crc.update(in.readAllBytes());
        }
        assertEquals(Long.toHexString(crc.getValue()), inverter.firmwareCrc32());
    }

    @Test
    public void aCorruptedBlockEndsInFailed() {
        // Block 1500 is stored with its first byte flipped, so the checksum the app sends can't
        // match and the run must end in FAILED.
        inverter.corruptBlock = 1500;
        Activity upgrade = openUpgrade();
        assertEquals("Not exist.", text(upgrade, R.id.bin_text_view));
        pickBundledFile(upgrade);
        upgrade.findViewById(R.id.upgrade_button).performClick();
        Screens.stepUntil(() -> text(upgrade, R.id.progress_text_view).startsWith("10/"), 60_000);
        // an acknowledgement that names the checksum frame's number is no block to go on from
        inverter.send(InverterStandIn.withCrc16(new byte[]{0x01, 0x42, 0x03, (byte) 0xEE, 0x08, 0x00}));
        Screens.idleUntil(() -> text(upgrade, R.id.progress_text_view).matches("OK|FAILED"), 240_000);
        assertEquals("FAILED", text(upgrade, R.id.progress_text_view));
    }

    @Test
    public void aRefusedRequestIsAskedAgainBeforeAnyBlockIsSent() {
        Activity upgrade = openUpgrade();
        pickBundledFile(upgrade);
        // the stand-in takes no block before it has accepted a request
        inverter.refuseUpdateRequest = true;
        // Only the first update request is refused, and the flag then clears itself, so reaching
        // OK shows the app asked again.
        upgrade.findViewById(R.id.upgrade_button).performClick();
        Screens.idleUntil(() -> text(upgrade, R.id.progress_text_view).matches("OK|FAILED"), 60_000);
        assertEquals("OK", text(upgrade, R.id.progress_text_view));
    }
}
