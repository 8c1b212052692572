/*
 * Drives the remote control screen for the paired dashcam and card that PairedDashcam.start sets
 * up. It checks what the screen reports on opening, how the record, event and snapshot buttons
 * change the dashcam and the card, and how a missing or full card is reported. Each test advances
 * the host clock with AndroidHost.run so the dashcam's replies are handled before the asserts read
 * the screen or the card.
 */
package ro.fentara.forddashcam.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.User;
import ro.fentara.forddashcam.ui.activities.firmware_upgarde_view.FirmwareUpgradeViewActivity;
import ro.fentara.forddashcam.ui.activities.remote_control_view.RemoteControlViewActivityFFmpeg;

/** The remote control of a paired dashcam: what it asks on opening, recording, and the card. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    /**
     * Reads the card-state label as plain text, so it can be compared with the whole expected
     * message, including any usage line.
     */
    private static String cardState(RemoteControlViewActivityFFmpeg remote) {
        return ((TextView) remote.findViewById(R.id.tvCardState)).getText().toString();
    }

    /** Recorded files on the card in one folder, thumbnails not counted. */
    private static int files(PairedDashcam paired, String folder) {
        // The folder must exist on the card, because listFiles returns null otherwise and reading
        // length would throw. The filter drops the .THM thumbnail beside each recording, so one
        // recording counts as 1.
        File[] files = paired.cardFolder(folder).listFiles((dir, name) -> !name.endsWith(".THM"));
        return files.length;
    }

    @Test
    public void openingAsksTheCardStateRecordInLoopAndFirmwareAndOffersTheNewerFirmware() {
        PairedDashcam paired = PairedDashcam.start();
        for (int i = 0; i < 60; i++) {
            paired.card.record("video");
        }
        // changed on the dashcam after the app read it at connection
        paired.dashcam.prefs.put("ambaPref.recordInLoop", "0");

        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();

        // with record-in-loop off, a card used 90 % or more on the app's scale (the first 10 % count
        // as empty) is shown full
        long total = paired.card.capacityBytes();
        // The expected value is recomputed from the card's sizes instead of being fixed: used
        // bytes times 100 over capacity, truncated to an int, then shifted and scaled on the next
        // line. For example, 60 raw gives (int)(1.1 * 50) = 55.
        int usage = (int) ((float) ((total - paired.card.freeBytes()) * 100.0) / total);
        usage = (int) (1.1 * (usage - 10));
        assertEquals(remote.getString(R.string.sd_card_full) + "\n" + remote.getString(R.string.usage) + " " + usage + "%",
                cardState(remote));
        // The firmware prompt must be up as soon as the screen opens. Its negative button leads on
        // to the firmware upgrade screen, which follow expects as the next activity.
        assertEquals(remote.getString(R.string.a_new_firmware_version_is_available_for_your_dashcam), User.dialogMessage());
        User.answers(DialogInterface.BUTTON_NEGATIVE);
        AndroidHost.follow(FirmwareUpgradeViewActivity.class);
    }

    @Test
    public void theFirmwarePromptComesOnlyFromTheOpenRemoteControl() {
        PairedDashcam paired = PairedDashcam.start();
        // the firmware answer comes only after the user has left the first remote control
        paired.dashcam.silent.add("K");
        // Back is pressed while the reply is withheld, and a second passes before it is released,
        // so the first screen is already closed by then.
        paired.openRemoteControl().onBackPressed();
        AndroidHost.run(1000);
        paired.dashcam.silent.remove("K");

        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();
        String prompt = remote.getString(R.string.a_new_firmware_version_is_available_for_your_dashcam);
        // The count covers every dialog shown in the test. Exactly one prompt means the closed
        // screen added none.
        assertEquals(1, Collections.frequency(Dialogs.shown(), prompt));
    }

    @Test
    public void restoredWithNoDashcamChosenTheRemoteControlCloses() {
        // Only the host is booted, with no pairing, so the activity starts without a chosen
        // dashcam.
        AndroidHost.boot();
        // the system brings the screen back in a new process, where no dashcam is chosen yet
        RemoteControlViewActivityFFmpeg remote = AndroidHost.launch(RemoteControlViewActivityFFmpeg.class);
        assertTrue(remote.isFinishing());
    }

    @Test
    public void recordingEventAndSnapshotFromTheRemoteControlAndTheScreenFollowsTheRecorder() {
        PairedDashcam paired = PairedDashcam.start();
        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();
        // Dismisses the firmware prompt, so the messages read later come from the recorder.
        User.answers(DialogInterface.BUTTON_POSITIVE);
        View recording = remote.findViewById(R.id.ivREC);
        View start = remote.findViewById(R.id.ibRecStart);

        // The same button starts recording and, at the next press, pauses it. Each press gets 500
        // ms so the dashcam's reply is handled.
        start.performClick();
        AndroidHost.run(500);
        assertTrue(paired.dashcam.recording);
        assertEquals(View.VISIBLE, recording.getVisibility());
        assertEquals(remote.getString(R.string.dashcam_recording), User.dialogMessage());
        AndroidHost.run(5000);

        start.performClick();
        AndroidHost.run(500);
        assertEquals(remote.getString(R.string.dashcam_pausing), User.dialogMessage());
        // The pause shows two messages: first pausing, then, two seconds later, paused, once the
        // dashcam has stopped and one VIDEO file is closed.
        AndroidHost.run(2000);
        assertFalse(paired.dashcam.recording);
        assertEquals(View.INVISIBLE, recording.getVisibility());
        assertEquals(remote.getString(R.string.dashcam_paused_remotecontrolviewcontroller), User.dialogMessage());
        assertEquals(1, files(paired, "VIDEO"));
        AndroidHost.run(5000);

        // An event is recorded while paused. The REC mark comes back and goes again once the event
        // file is saved.
        remote.findViewById(R.id.ibRecEvent).performClick();
        AndroidHost.run(500);
        assertEquals(remote.getString(R.string.recording_an_event_remotecontrolviewcontroller), User.dialogMessage());
        assertEquals(View.VISIBLE, recording.getVisibility());
        // the dashcam saves the event after the event duration (60 s) and the screen shows it paused
        AndroidHost.run(60000);
        assertEquals(1, files(paired, "EVENT"));
        assertEquals(View.INVISIBLE, recording.getVisibility());

        remote.findViewById(R.id.ibRecSnap).performClick();
        AndroidHost.run(1000);
        assertEquals(remote.getString(R.string.snapshot_complete), User.dialogMessage());
        assertEquals(1, files(paired, "SNAPSHOT"));
    }

    @Test
    public void aMissingCardAndAFullCardShowTheirMessages() {
        PairedDashcam paired = PairedDashcam.start();
        // The dashcam starts with no card. paired.card still holds the card, so it can be filled
        // and put back later.
        paired.dashcam.setCard(null);
        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();
        User.answers(DialogInterface.BUTTON_POSITIVE);
        assertEquals(remote.getString(R.string.sd_card_ejected), cardState(remote));

        // The dialog count before the click lets shownSince return only the dialogs that the click
        // caused, in order: the dashcam's failure first, then the app's reason.
        int shown = Dialogs.shown().size();
        remote.findViewById(R.id.ibRecStart).performClick();
        AndroidHost.run(500);
        assertEquals(Arrays.asList(remote.getString(R.string.dashcam_accessory_fails_card_not_inserted),
                remote.getString(R.string.cannot_start_video_recording_card_not_detected)), Dialogs.shownSince(shown));
        assertFalse(paired.dashcam.recording);

        while (!paired.card.full()) {
            paired.card.record("video");
        }
        paired.dashcam.setCard(paired.card);
        AndroidHost.run(500);
        // With the full card back, the label is the bare full-card message with no usage line.
        assertEquals(remote.getString(R.string.sd_card_full), cardState(remote));

        shown = Dialogs.shown().size();
        remote.findViewById(R.id.ibRecSnap).performClick();
        AndroidHost.run(1000);
        assertEquals(Arrays.asList(remote.getString(R.string.dashcam_accessory_fails_card_is_full),
                remote.getString(R.string.cannot_take_snapshot_card_is_full)), Dialogs.shownSince(shown));
        assertEquals(0, files(paired, "SNAPSHOT"));
    }
}
