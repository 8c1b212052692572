/*
 * Drives the firmware upgrade screen against a paired dashcam whose versions are older than the
 * app's firmware. One test runs both stages from the update prompt, through the Wi-Fi link screen
 * and the dashcam's restart. Others cover the up-to-date case from settings, a failing stage and
 * its retry, and a disconnect while no upgrade runs. The last covers a dashcam whose low-power
 * side reports "Error". runUntil moves the app's clock on step by step while the dashcam and the
 * app's FTP thread work, because the stages take simulated time.
 */
package ro.fentara.forddashcam.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.User;
import ro.fentara.forddashcam.ui.activities.firmware_upgarde_view.FirmwareUpgradeViewActivity;
import ro.fentara.forddashcam.ui.activities.paired_dashcam.PairedDashCamActivity;
import ro.fentara.forddashcam.ui.activities.remote_control_view.RemoteControlViewActivityFFmpeg;
import ro.fentara.forddashcam.ui.activities.settings_activity.SettingsActivity;
import ro.fentara.forddashcam.ui.activities.wifi_link_activity.WIFILinkActivity;
import standin.dashcam.DashcamCard;

/**
 * The firmware upgrade screen with a paired dashcam stand-in that is older than the firmware the
 * app carries (DCAMBA 2.1.0 (210), DCLP 1.1.0 (110)).
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

    private PairedDashcam paired;
    private FirmwareUpgradeViewActivity screen;

    @Test
    public void fromTheUpdatePromptBothStagesRunAndTheScreenStaysThroughTheDashcamsRestart() {
        paired = PairedDashcam.start();
        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();
        // Opening the remote control shows the update prompt; its negative button opens the
        // upgrade screen, as the next line follows it.
        assertEquals(remote.getString(R.string.a_new_firmware_version_is_available_for_your_dashcam), User.dialogMessage());
        User.answers(DialogInterface.BUTTON_NEGATIVE);
        screen = AndroidHost.follow(FirmwareUpgradeViewActivity.class);
        // The phone has no Wi-Fi link, so the upgrade screen opens the link screen over itself.
        WIFILinkActivity link = AndroidHost.follow(WIFILinkActivity.class);
        DashcamCard.wifiJoinSucceeds(true);
        link.findViewById(R.id.btnContinue).performClick();
        AndroidHost.run(3000);

        assertTrue(link.isFinishing());
        // After the link screen finishes, nothing else is started: control returns to the upgrade
        // screen below it.
        assertNull(shadowOf(AndroidHost.app()).getNextStartedActivity());
        assertEquals(screen.getString(R.string.new_firmware_available), text(R.id.tvBigNotes));
        // The screen writes the versions without the space before the parenthesis that the dashcam
        // reports, as in "DCAMBA 2.1.0 (210)".
        assertEquals(screen.getString(R.string.upgrade_information) + "DCAMBA 2.1.0(210) / DCLP 1.1.0(110)", text(R.id.tvSmallNotes));

        screen.findViewById(R.id.bFirmwareUpdate).performClick();
        runUntil("the low-power firmware", () -> paired.dashcam.lpApp.equals("DCLP 1.1.0 (110)"), 20000);
        // The low-power stage runs first: when it is done, the main firmware still has its old
        // version.
        assertEquals("DCAMBA 2.0.0 (200)", paired.dashcam.ambaApp);
        assertTrue(((CircularProgressBar) screen.findViewById(R.id.circularProgressBar)).getProgress() > 0);
        runUntil("the dashcam's restart", () -> !paired.ble.connected(), 20000);
        AndroidHost.run(1000);
        // The restart drops the Bluetooth link, yet the screen stays and no disconnect dialog
        // appears, unlike a disconnect when no upgrade runs.
        assertFalse(screen.isFinishing());
        assertNull(User.dialogMessage());
        // The main stage and the reconnection may take up to 40 s of app time.
        runUntil("the end of the upgrade", () -> screen.getString(R.string.done).equals(text(R.id.bFirmwareUpdate)), 40000);

        assertTrue(paired.ble.connected());
        assertEquals("DCAMBA 2.1.0 (210)", paired.dashcam.ambaApp);
        assertEquals(screen.getString(R.string.firmware_upgrade_complete_firmwareupgradeviewcontroller_message), text(R.id.tvBigNotes));
        assertEquals("100%", text(R.id.tvProgressUpdate));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void fromSettingsADashcamWithThePackagedFirmwareIsUpToDate() {
        paired = PairedDashcam.start();
        paired.dashcam.ambaApp = "DCAMBA 2.1.0 (210)";
        paired.dashcam.lpApp = "DCLP 1.1.0 (110)";
        // The phone is already on the dashcam's Wi-Fi, so the link screen is not shown.
        paired.wifiJoinedInTheSystemSettings();
        paired.openRemoteControl().findViewById(R.id.ibSettings).performClick();
        AndroidHost.follow(SettingsActivity.class).findViewById(R.id.rlFirmwareUpdate).performClick();
        screen = AndroidHost.follow(FirmwareUpgradeViewActivity.class);
        AndroidHost.run(2500);

        assertEquals(screen.getString(R.string.your_firmware_is_up_to_date), text(R.id.tvBigNotes));
        assertEquals(screen.getString(R.string.no_update_required), text(R.id.tvSmallNotes));
        assertEquals(screen.getString(R.string.done), text(R.id.bFirmwareUpdate));
        screen.findViewById(R.id.bFirmwareUpdate).performClick();
        // When no update is needed, the button shows Done and closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailingStageShowsTheFailureAndOffersRetry() {
        offersTheUpgrade();
        // Makes the dashcam answer the "K" command with this error, which the screen shows as
        // "Dashcam not responding".
        paired.dashcam.failNext.put("K", "error.rc_dfu.image");
        screen.findViewById(R.id.bFirmwareUpdate).performClick();
        runUntil("the failure", () -> screen.getString(R.string.retry).equals(text(R.id.bFirmwareUpdate)), 20000);

        assertEquals(screen.getString(R.string.firmware_upgrade_error), text(R.id.tvBigNotes));
        assertEquals("Dashcam not responding", text(R.id.tvSmallNotes));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bFirmwareUpdate).getVisibility());
        assertEquals("DCLP 1.0.0 (100)", paired.dashcam.lpApp);
        // After the failure, the low-power version is unchanged and the main image is not left on
        // the card.
        assertFalse(new File(paired.card.root(), "OTA/amba.bin").exists());

        screen.findViewById(R.id.bFirmwareUpdate).performClick();
        AndroidHost.run(2500);
        // Retry brings the screen back to offering the update.
        assertEquals(screen.getString(R.string.new_firmware_available), text(R.id.tvBigNotes));
    }

    @Test
    public void aDisconnectOutsideTheUpgradeReturnsToThePairedList() {
        offersTheUpgrade();
        // Powering off ends the Bluetooth link while no upgrade runs.
        paired.ble.powerOff();
        AndroidHost.run(1000);

        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.dashcam_disconnected_remotecontrolviewcontroller_1), User.dialogMessage());
        User.answers(DialogInterface.BUTTON_POSITIVE);
        // OK on the dialog returns to the same paired list that was open before.
        assertSame(paired.list, AndroidHost.follow(PairedDashCamActivity.class));
    }

    @Test
    public void aDashcamWhoseLowPowerSideReportsErrorGetsOnlyTheMainStage() {
        paired = PairedDashcam.start();
        paired.dashcam.lpApp = "Error";
        // Both low-power fields read "Error", so that stage is skipped and only the main firmware
        // is upgraded.
        paired.dashcam.lpBoot = "Error";
        offersTheUpgrade(paired);
        screen.findViewById(R.id.bFirmwareUpdate).performClick();
        runUntil("the end of the upgrade", () -> screen.getString(R.string.done).equals(text(R.id.bFirmwareUpdate)), 40000);

        assertEquals(screen.getString(R.string.firmware_upgrade_complete_firmwareupgradeviewcontroller_message), text(R.id.tvBigNotes));
        assertEquals("DCAMBA 2.1.0 (210)", paired.dashcam.ambaApp);
        assertEquals("Error", paired.dashcam.lpApp);
        // The low-power image is never uploaded to the card.
        assertFalse(new File(paired.card.root(), "OTA/lp.bin").exists());
    }

    /** The paired dashcam, the phone on its Wi-Fi: the screen, opened from the update prompt, offers Begin. */
    private void offersTheUpgrade() {
        offersTheUpgrade(PairedDashcam.start());
    }

    private void offersTheUpgrade(PairedDashcam dashcam) {
        paired = dashcam;
        // The phone is already on the dashcam's Wi-Fi, so the screen needs no link screen.
        paired.wifiJoinedInTheSystemSettings();
        paired.openRemoteControl();
        // Declines nothing: the prompt's negative button opens the upgrade screen.
        User.answers(DialogInterface.BUTTON_NEGATIVE);
        screen = AndroidHost.follow(FirmwareUpgradeViewActivity.class);
        // The screen needs a while to read the dashcam's versions before it shows Begin.
        AndroidHost.run(2500);
        assertEquals(screen.getString(R.string.begin), text(R.id.bFirmwareUpdate));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Runs the app's clock on, 100 ms at a time, while the dashcam stand-in and the app's own
     * threads (the FTP uploads) work, until the condition holds; fails after maxMillis of it.
     */
    private static void runUntil(String what, BooleanSupplier condition, long maxMillis) {
        // millis counts app time, not real time. With maxMillis 20000, the condition is checked at
        // 0, 100 and so on up to 20000, giving 201 steps, and the loop fails at 20100.
        for (long millis = 0; !condition.getAsBoolean(); millis += 100) {
            if (millis > maxMillis) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The 5 ms real pause lets the app's FTP thread and the dashcam progress, because
                // moving the app's clock does not run them.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
            AndroidHost.run(100);
        }
    }
}
