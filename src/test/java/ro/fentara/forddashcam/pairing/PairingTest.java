/*
 * Drives adding a dashcam from the paired list through Robolectric and checks each way the flow
 * can end: confirmed and bonded, rejected, failed authentication, no dashcam found, and a dashcam
 * not in pairing mode. Each test calls start() first, then clicks buttons and lets time pass with
 * AndroidHost.run. It follows the next activity with AndroidHost.follow, then asserts on dialog
 * text, list rows and the DashcamBle's bonded and connected state.
 */
package ro.fentara.forddashcam.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.User;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.models.drivers.ble.ble_persistance.BlePersistence;
import ro.fentara.forddashcam.ui.activities.ble_pair_confirm.BlePairConfirmActivity;
import ro.fentara.forddashcam.ui.activities.ble_pair_info.BlePairInfoActivity;
import ro.fentara.forddashcam.ui.activities.ble_pair_wait.BlePairWaitActivity;
import ro.fentara.forddashcam.ui.activities.paired_dashcam.PairedDashCamActivity;
import standin.dashcam.Dashcam;
import standin.dashcam.DashcamBle;

/** Adding a dashcam from the paired list, as a new user does, and the ways it can end. */
@RunWith(RobolectricTestRunner.class)
// the blacklist's expiry reads the wall clock, which moves with the main looper's clock only in
// classes Robolectric instruments
@Config(instrumentedPackages = "ro.fentara.forddashcam.models.drivers.ble.profiler.ble_manager")
public class PairingTest {

    /**
     * The dashcam is reached at this address, and the success test expects it to be stored under
     * it.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private final Dashcam dashcam = new Dashcam("FORD-CAM-EE01", null);
    private DashcamBle ble;

    /**
     * Every test must call this first, because it also assigns ble, which stays null until then.
     */
    private PairedDashCamActivity start() {
        AndroidHost.boot();
        ble = new DashcamBle(dashcam, ADDRESS);
        return User.opensTheApp();
    }

    @Test
    public void aDashcamInPairingModeIsFoundLitConfirmedBondedAndListedConnected() {
        PairedDashCamActivity paired = start();
        ble.powerOn(true);
        User.addsADashcam(paired);
        // Gives the search 3 s to find the dashcam before the confirm screen is expected.
        AndroidHost.run(3000);

        BlePairConfirmActivity confirm = AndroidHost.follow(BlePairConfirmActivity.class);
        // Lets the LED command reach the dashcam before its colour is compared with the text
        // colour.
        AndroidHost.run(500);
        int shown = ((TextView) confirm.findViewById(R.id.tvPleaseConfirmMiddle)).getCurrentTextColor();
        assertEquals("2", dashcam.led.get("ledID"));
        // The text colour and the LED's PWM values are both joined as "r,g,b" strings, so a pure
        // red text would need pwmR, pwmG and pwmB to read "255", "0" and "0".
        assertEquals(Color.red(shown) + "," + Color.green(shown) + "," + Color.blue(shown),
                dashcam.led.get("pwmR") + "," + dashcam.led.get("pwmG") + "," + dashcam.led.get("pwmB"));

        confirm.findViewById(R.id.btnYes).performClick();
        AndroidHost.run(5000);
        assertTrue(ble.bonded());
        // Bonding finishes within the 5 s after Yes and is reported by a dialog, and accepting
        // that dialog returns to the list.
        assertEquals(confirm.getString(R.string.dashcam_paired), User.dialogMessage());
        User.answers(DialogInterface.BUTTON_POSITIVE);

        paired = AndroidHost.follow(PairedDashCamActivity.class);
        AndroidHost.run(1000);
        String[] row = User.row(paired, 0);
        assertEquals("FORD-CAM-EE01", row[0]);
        // The second cell of the row holds the status text, which must be the "ready" string once
        // connected.
        assertEquals(paired.getString(R.string.ready), row[1]);
        assertTrue(ble.connected());
        assertTrue(BlePersistence.getInstance().isIdentifierStored(ADDRESS));
    }

    @Test
    public void noBlacklistsTheDashcamSoSearchesIgnoreItFor30Seconds() {
        PairedDashCamActivity paired = start();
        ble.powerOn(true);
        User.addsADashcam(paired);
        AndroidHost.run(3000);
        BlePairConfirmActivity confirm = AndroidHost.follow(BlePairConfirmActivity.class);

        confirm.findViewById(R.id.btnNo).performClick();
        AndroidHost.run(2000);
        assertFalse(ble.connected());
        BlePairInfoActivity info = AndroidHost.follow(BlePairInfoActivity.class);
        info.findViewById(R.id.btnImReady).performClick();
        AndroidHost.follow(BlePairWaitActivity.class);
        // About 28 s after No (2 s plus 26 s), the still-advertising dashcam must not have opened
        // any screen.
        AndroidHost.run(26_000);
        assertNull(shadowOf(AndroidHost.app()).peekNextStartedActivity());
        assertFalse(ble.connected());

        // About 33 s after No, the block has lapsed and the same dashcam reaches the confirm
        // screen again, still unbonded.
        AndroidHost.run(5000);
        AndroidHost.follow(BlePairConfirmActivity.class);
        assertFalse(ble.bonded());
    }

    @Test
    public void aWrongAnswerToTheChallengeIsReportedAndTheWaitScreenBacksOut() {
        PairedDashCamActivity paired = start();
        // This is set before powering on, so the wrong answer is already in place when the dashcam
        // is first reached.
        ble.answerAuthWrongly(true);
        ble.powerOn(true);
        BlePairWaitActivity wait = User.addsADashcam(paired);
        AndroidHost.run(3000);

        // The failure shows as a dialog over the wait screen, and no confirm screen is started.
        assertEquals(wait.getString(R.string.error_while_pairing_fail_to_authenticate), User.dialogMessage());
        assertNull(shadowOf(AndroidHost.app()).peekNextStartedActivity());
        User.answers(DialogInterface.BUTTON_POSITIVE);
        assertTrue(wait.isDestroyed());
        // Waits a further 3 s to show that no connection is made after the wait screen closes.
        AndroidHost.run(3000);
        assertFalse(ble.connected());
    }

    @Test
    public void withNoDashcamAroundTheSearchTimesOutAndTheWaitScreenBacksOut() {
        PairedDashCamActivity paired = start();
        BlePairWaitActivity wait = User.addsADashcam(paired);
        // At 110 s the wait screen is still searching, so the timeout falls between 110 s and 121
        // s after adding.
        AndroidHost.run(110_000);
        assertFalse(wait.isFinishing());

        AndroidHost.run(11_000);
        assertTrue(wait.isDestroyed());
        // The timeout closes the wait screen without showing any dialog.
        assertNull(User.dialogMessage());
    }

    @Test
    public void anUnbondedDashcamNotInPairingModeIsIgnored() {
        PairedDashCamActivity paired = start();
        ble.powerOn(false);
        User.addsADashcam(paired);
        // For 10 s, a dashcam that is not in pairing mode neither starts a screen nor gets
        // connected.
        AndroidHost.run(10_000);
        assertNull(shadowOf(AndroidHost.app()).peekNextStartedActivity());
        assertFalse(ble.connected());
    }
}
