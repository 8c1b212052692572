/*
 * Plays the dashcam's live view from the remote control and from the test player screen. Every
 * test starts from a paired dashcam. Live-view state is read from the dashcam, progress from the
 * loading text, and the native player's lifecycle from Android log lines that Robolectric's
 * ShadowLog captures and logged() matches exactly. ShadowLog is cleared before a stop, so the wait
 * for the release line can only match a line written after that click. Without a Wi-Fi link, play
 * opens the link screen first and live view starts only after the link succeeds.
 */
package ro.fentara.forddashcam.liveview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.User;
import ro.fentara.forddashcam.preferences.PrefsHelper;
import ro.fentara.forddashcam.ui.activities.remote_control_view.RemoteControlViewActivityFFmpeg;
import ro.fentara.forddashcam.ui.activities.test_rstp_player_activity.PlayerFFmpegRSTPActivity;
import ro.fentara.forddashcam.ui.activities.wifi_link_activity.WIFILinkActivity;
import standin.dashcam.DashcamCard;

/** The dashcam's live view played by the native player, from the remote control and the test screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    @Test
    public void liveViewOnPlaysTheDashcamsStreamAndOffStopsIt() {
        PairedDashcam paired = PairedDashcam.start();
        // Joins the dashcam's Wi-Fi as if through system settings, so play can start without the
        // link screen.
        paired.wifiJoinedInTheSystemSettings();
        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();
        ImageButton play = remote.findViewById(R.id.ibVideoPlay);
        TextView loading = remote.findViewById(R.id.tvLoadingProgress);

        play.performClick();
        // Runs the tasks due now without moving the clock, so the click's immediate effects can be
        // checked.
        AndroidHost.run(0);
        assertTrue(paired.dashcam.liveView);
        // The play button dims to 0.3 while live view is on and returns to full opacity once it is
        // off.
        assertEquals(0.3f, play.getAlpha(), 0);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("Loading networks... 0%", loading.getText().toString());
        AndroidHost.run(600);
        // After 600 ms of host time the loading text has moved from 0% to 6%.
        assertEquals("Loading networks... 6%", loading.getText().toString());
        // The loading text hides once the stream's first data arrives.
        AndroidHost.await("the stream's first data", () -> loading.getVisibility() == View.INVISIBLE, 10000);
        AndroidHost.await("the player started", () -> logged("Player", "onLoad()______false"), 5000);

        ShadowLog.clear();
        play.performClick();
        AndroidHost.run(0);
        assertEquals(1.0f, play.getAlpha(), 0);
        AndroidHost.await("the player stopped", () -> logged("Player", "onReleased()______false"), 5000);
    }

    @Test
    public void liveViewWithoutAWifiLinkAsksForTheLinkFirstAndPlaysAfterIt() {
        PairedDashcam paired = PairedDashcam.start();
        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();
        TextView loading = remote.findViewById(R.id.tvLoadingProgress);

        remote.findViewById(R.id.ibVideoPlay).performClick();
        // Without a Wi-Fi link, play starts the link screen for a result with request code 9
        // instead of live view.
        assertEquals(9, shadowOf(remote).getNextStartedActivityForResult().requestCode);
        WIFILinkActivity link = AndroidHost.follow(WIFILinkActivity.class);
        assertFalse(paired.dashcam.liveView);
        // The next Wi-Fi join is set to succeed before Continue is pressed.
        DashcamCard.wifiJoinSucceeds(true);
        link.findViewById(R.id.btnContinue).performClick();
        AndroidHost.run(3000);

        // Once joined, the link screen finishes and the remote control turns live view on itself.
        assertTrue(link.isFinishing());
        assertTrue(paired.dashcam.liveView);
        AndroidHost.await("the player started", () -> logged("Player", "onLoad()______false"), 10000);
        // Flushes due tasks so the loading text's hide is applied before the check.
        AndroidHost.run(0);
        assertEquals(View.INVISIBLE, loading.getVisibility());
    }

    @Test
    public void aPlayerErrorShowsItsCodeAndLeavesTheRemoteControl() {
        PairedDashcam paired = PairedDashcam.start();
        paired.wifiJoinedInTheSystemSettings();
        // the dashcam-address setting names a host where no dashcam answers
        PrefsHelper.getInstance().getmPrefs().edit().putString("pref_dashcam_host", "127.0.0.2").commit();
        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();

        remote.findViewById(R.id.ibVideoPlay).performClick();
        // The dialog starts with this prefix; the player's error code and its text follow it.
        String error = remote.getString(R.string.live_stream_error) + "Error Code: ";
        AndroidHost.await("the player's error", () -> User.dialogMessage() != null && User.dialogMessage().startsWith(error), 10000);
        assertEquals(error + "-111 Connection refused", User.dialogMessage());
        // Confirming the error dialog finishes the remote control.
        User.answers(DialogInterface.BUTTON_POSITIVE);

        assertTrue(remote.isFinishing());
    }

    @Test
    public void theTestPlayerScreenStartsPausesResumesAndStops() {
        PairedDashcam paired = PairedDashcam.start();
        paired.wifiJoinedInTheSystemSettings();
        paired.openRemoteControl();
        // NEW_TASK is needed to start an activity from the application context rather than from an
        // activity.
        AndroidHost.app().startActivity(new Intent(AndroidHost.app(), PlayerFFmpegRSTPActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        PlayerFFmpegRSTPActivity screen = AndroidHost.follow(PlayerFFmpegRSTPActivity.class);

        screen.findViewById(R.id.btn_start).performClick();
        AndroidHost.run(0);
        assertTrue(paired.dashcam.liveView);
        AndroidHost.await("the player started", () -> logged("Player", "onLoad()______false"), 10000);

        ShadowLog.clear();
        screen.findViewById(R.id.btn_pause).performClick();
        // Pause and resume log at once on the click, so these are checked without waiting; the
        // stop is awaited below.
        assertTrue(logged("PlayerFFmpegRSTPActivity", "onPause()___: Paused"));
        screen.findViewById(R.id.btn_resume).performClick();
        assertTrue(logged("PlayerFFmpegRSTPActivity", "onResume()___: Resumed"));
        screen.findViewById(R.id.btn_stop).performClick();
        AndroidHost.await("the player stopped", () -> logged("PlayerFFmpegRSTPActivity", "onReleased()______ released: false"), 5000);
    }

    /**
     * True if any log line under the tag equals the message exactly; a prefix or substring does
     * not count.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
