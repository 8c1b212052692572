/*
 * Checks that losing the dashcam while the remote control, settings or GPS test screen is open
 * shows that screen's disconnect message and that OK returns to the paired list. A single test
 * visits the three screens in turn, and dashcamGoesAway powers the dashcam back on between them,
 * so each later screen is opened on a new connection.
 */
package ro.fentara.forddashcam.control;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.User;
import ro.fentara.forddashcam.ui.activities.gps_test.GpsTestActivity;
import ro.fentara.forddashcam.ui.activities.paired_dashcam.PairedDashCamActivity;
import ro.fentara.forddashcam.ui.activities.remote_control_view.RemoteControlViewActivityFFmpeg;
import ro.fentara.forddashcam.ui.activities.settings_activity.SettingsActivity;

/** The dashcam goes away while one of its control screens is open. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {

    /**
     * Set at the start of the test and shared with the helpers.
     */
    private PairedDashcam paired;

    /**
     * The dashcam is switched off: the screen says so and OK leads back to the paired list; then
     * the dashcam comes back.
     */
    private void dashcamGoesAway(Activity screen, int message) {
        paired.ble.powerOff();
        AndroidHost.run(1000);
        assertEquals(screen.getString(message), User.dialogMessage());
        User.answers(DialogInterface.BUTTON_POSITIVE);
        // The paired list is replaced in paired, so that openRemoteControl taps a row of the list
        // now showing rather than the one from pairing.
        paired.list = AndroidHost.follow(PairedDashCamActivity.class);
        paired.ble.powerOn(false);
        // The 3000 ms wait gives the dashcam time to reconnect before the next screen is opened
        // from the list.
        AndroidHost.run(3000);
    }

    private RemoteControlViewActivityFFmpeg remoteControl() {
        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();
        User.answers(DialogInterface.BUTTON_POSITIVE);
        return remote;
    }

    @Test
    public void aDisconnectOnTheRemoteControlSettingsOrGpsTestLeadsBackToThePairedList() {
        paired = PairedDashcam.start();
        RemoteControlViewActivityFFmpeg remote = remoteControl();
        dashcamGoesAway(remote, R.string.dashcam_disconnected_remotecontrolviewcontroller_1);

        remoteControl().findViewById(R.id.ibSettings).performClick();
        SettingsActivity settings = AndroidHost.follow(SettingsActivity.class);
        AndroidHost.run(3000);
        dashcamGoesAway(settings, R.string.dashcam_disconnected_settingsviewcontroller_1);

        remote = remoteControl();
        // The GPS test screen is started by intent from the remote control, as GpsTestScreenTest
        // does.
        remote.startActivity(new Intent(remote, GpsTestActivity.class));
        GpsTestActivity gps = AndroidHost.follow(GpsTestActivity.class);
        AndroidHost.run(1000);
        // The GPS test screen shows the settings screen's disconnect message.
        dashcamGoesAway(gps, R.string.dashcam_disconnected_settingsviewcontroller_1);
    }
}
