/*
 * Opens browse card from the remote control while the phone has no Wi-Fi link, which first brings
 * up the Wi-Fi link screen. The tests cover Continue with a join that succeeds and one that is
 * refused, Cancel, and an access point that fails to start. The join result is set before Continue
 * is pressed, and each test then checks the result, the screen's text or the screen that opens
 * next.
 */
package ro.fentara.forddashcam.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.ui.activities.browse_card_activity.BrowseCardViewActivity;
import ro.fentara.forddashcam.ui.activities.remote_control_view.RemoteControlViewActivityFFmpeg;
import ro.fentara.forddashcam.ui.activities.wifi_link_activity.WIFILinkActivity;
import standin.dashcam.DashcamCard;

/** Browsing the card without a Wi-Fi link goes through the Wi-Fi link screen first. */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {

    /**
     * The paired dashcam, kept so the tests can read whether its access point was turned on and
     * make its commands fail.
     */
    private PairedDashcam paired;

    private WIFILinkActivity linkScreen() {
        paired = PairedDashcam.start();
        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();
        remote.findViewById(R.id.ibBrowseCard).performClick();
        WIFILinkActivity link = AndroidHost.follow(WIFILinkActivity.class);
        // Lets the link screen settle before the test sets up the join and presses a button.
        AndroidHost.run(500);
        return link;
    }

    @Test
    public void continueJoinsTheDashcamsAccessPointAndOpensTheCard() {
        WIFILinkActivity link = linkScreen();
        // The join result is set before Continue, because pressing Continue starts the join.
        DashcamCard.wifiJoinSucceeds(true);

        link.findViewById(R.id.btnContinue).performClick();
        // Allows 3 s for the access point, the join and the next screen to open.
        AndroidHost.run(3000);

        assertTrue(paired.dashcam.wifiOn);
        // The link screen ends with OK, and browse card then opens and loads the card's files.
        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
        assertTrue(link.isFinishing());
        BrowseCardViewActivity browse = AndroidHost.follow(BrowseCardViewActivity.class);
        Screens.awaitNoDialog("the card's files");
        assertFalse(browse.isFinishing());
    }

    @Test
    public void cancelGoesBackWithoutALink() {
        WIFILinkActivity link = linkScreen();

        link.findViewById(R.id.btnCancel).performClick();
        AndroidHost.run(1000);

        assertTrue(link.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(link).getResultCode());
        // Cancel neither turns on the access point nor opens another screen.
        assertFalse(paired.dashcam.wifiOn);
        assertNull(shadowOf(AndroidHost.app()).getNextStartedActivity());
    }

    @Test
    public void aRefusedJoinAsksToJoinByHandWithTheDashcamsNetworkName() {
        WIFILinkActivity link = linkScreen();
        DashcamCard.wifiJoinSucceeds(false);

        link.findViewById(R.id.btnContinue).performClick();
        AndroidHost.run(3000);

        // The message puts the dashcam's network name, in quotes, between the two strings and
        // tells that the password goes to the clipboard.
        assertEquals(link.getString(R.string.connect_to_wifi) + " \"FORD-CAM-EE01\""
                + link.getString(R.string.the_password_will_be_copied_to_clipbord),
                ((TextView) link.findViewById(R.id.tvMessage)).getText().toString());
        Button button = link.findViewById(R.id.btnContinue);
        assertEquals(link.getString(R.string.continue_wifilink), button.getText().toString());
        // The screen stays open so the user can join by hand and then press Continue.
        assertFalse(link.isFinishing());
    }

    @Test
    public void anAccessPointThatDoesNotStartOffersToTryAgain() {
        WIFILinkActivity link = linkScreen();
        DashcamCard.wifiJoinSucceeds(true);
        // Makes the dashcam answer the "W" command with this error, so the access point does not
        // start.
        paired.dashcam.failNext.put("W", "error.rc_wifi.restart");

        link.findViewById(R.id.btnContinue).performClick();
        AndroidHost.run(3000);

        Button button = link.findViewById(R.id.btnContinue);
        assertEquals(link.getString(R.string.try_again), button.getText().toString());
        // The screen stays, with its button offering to try again.
        assertFalse(link.isFinishing());
    }
}
