/*
 * Checks the request queues of the dashcam's controllers against a dashcam that can be told, by a
 * letter key, to stay silent or to fail its next reply. Tests drive controllers either directly
 * through the service binder or through the screens, advance host time with AndroidHost.run, then
 * read the dashcam's prefs, recording flag, card and the dialogs shown. Pref-set outcomes are
 * gathered from the EventBus by the on method once a test registers the instance.
 */
package ro.fentara.forddashcam.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.EventType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.User;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamRCPref;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;
import ro.fentara.forddashcam.ui.activities.remote_control_view.RemoteControlViewActivityFFmpeg;
import ro.fentara.forddashcam.ui.activities.settings_activity.SettingsActivity;

/** How the dashcam's controllers queue their requests, time out and take error replies. */
@RunWith(RobolectricTestRunner.class)
public class ControllerRulesTest {

    /**
     * Only pref-set outcomes are kept, in arrival order, so a test can compare the exact sequence
     * of failures and completions.
     */
    private final List<EventType> prefResults = new ArrayList<>();

    @Subscribe
    public void on(Event event) {
        if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE || event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS) {
            prefResults.add(event.eventType);
        }
    }

    /**
     * Opens the remote control and dismisses the dialog it shows on opening with its positive
     * button.
     */
    private static RemoteControlViewActivityFFmpeg remoteControl(PairedDashcam paired) {
        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();
        User.answers(DialogInterface.BUTTON_POSITIVE);
        return remote;
    }

    @Test
    public void preferenceRequestsGoOneAtATimeAndTheNextLeavesOnTimeoutOrOnAnErrorReply() {
        PairedDashcam paired = PairedDashcam.start();
        // The device is the first paired one on the service binder, so requests reach the
        // controllers without any screen in between.
        DashcamDevice device = ((DashCamBleService.DashCamBinder) AndroidHost.service.get().onBind(null))
                .getPairedDevices().get(0).getDashcam();
        DashcamRCPref pref = device.getRcPref();
        Map<String, String> prefs = paired.dashcam.prefs;
        // Registering only after start keeps any pref results from pairing out of the list.
        EventBus.getDefault().register(this);

        // With "P" silenced the GPS blend SET gets no answer and the speed blend SET waits behind
        // it, while the recording start goes out on its own queue, so at 1900 ms recording is on
        // and blendSpeed is still "1".
        paired.dashcam.silent.add("P");
        pref.doGPSBlend = "0";
        pref.send_SET_DoGPSBlend();
        pref.doSpeedBlend = "0";
        pref.send_SET_DoSpeedBlend();
        device.getRcRec().send_DoStartRecording();
        AndroidHost.run(1900);
        // the recorder has its own queue; the second SET waits for the unanswered first one
        assertTrue(paired.dashcam.recording);
        assertEquals("1", prefs.get("ambaPref.blendSpeed"));
        // Unsilencing and running 200 ms more puts the first SET's timeout between 1900 and 2100
        // ms: it fails, leaving blendGPS at "1", and the queued speed SET then goes out and
        // completes with "0".
        paired.dashcam.silent.clear();
        AndroidHost.run(200);
        assertEquals("1", prefs.get("ambaPref.blendGPS"));
        assertEquals("0", prefs.get("ambaPref.blendSpeed"));
        assertEquals(Arrays.asList(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS, eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE), prefResults);

        prefResults.clear();
        // An error reply fails the timestamp SET at once and the queued GPS SET follows and
        // completes, all within 100 ms rather than after a timeout.
        paired.dashcam.failNext.put("P", "error.rc_pref.set");
        pref.doTimestampBlend = "0";
        pref.send_SET_DoTimestampBled();
        pref.doGPSBlend = "0";
        pref.send_SET_DoGPSBlend();
        AndroidHost.run(100);
        assertEquals("1", prefs.get("ambaPref.blendTimestamp"));
        assertEquals("0", prefs.get("ambaPref.blendGPS"));
        assertEquals(Arrays.asList(eEVENTS_APP.DASHCAM_EVT_PREF_SET_FAILS, eEVENTS_APP.DASHCAM_EVT_PREF_SET_COMPLETE), prefResults);
    }

    @Test
    public void recorderRequestsWaitTenSecondsAndAnUnansweredSnapshotAsksToTryAgain() {
        PairedDashcam paired = PairedDashcam.start();
        RemoteControlViewActivityFFmpeg remote = remoteControl(paired);
        paired.dashcam.silent.add("R");
        // Counted after the opening dialog was answered, so only dialogs from the snapshot attempt
        // change it.
        int shown = Dialogs.shown().size();

        // the recorder is enabled first; the snapshot goes out when the enable has timed out
        remote.findViewById(R.id.ibRecSnap).performClick();
        // No new dialog at 19900 ms and the try-again message by 20100 ms, which fits two
        // ten-second waits: one for the enable and one for the snapshot.
        AndroidHost.run(19900);
        assertEquals(shown, Dialogs.shown().size());
        AndroidHost.run(200);
        assertEquals(remote.getString(R.string.cannot_take_snapshot_please_try_again), User.dialogMessage());
    }

    @Test
    public void anErrorReplyToTheCardFormatIsReported() {
        PairedDashcam paired = PairedDashcam.start();
        // One file on the card shows whether a format took place: after the error reply the count
        // must still be 1.
        paired.card.record("video");
        remoteControl(paired).findViewById(R.id.ibSettings).performClick();
        SettingsActivity settings = AndroidHost.follow(SettingsActivity.class);
        AndroidHost.run(3000);

        // The error is armed before the tap, and the negative button confirms the format prompt,
        // so the format request goes out and gets the error reply.
        paired.dashcam.failNext.put("D", "error.rc_dcf.format");
        settings.findViewById(R.id.rlFormatSdCard).performClick();
        User.answers(DialogInterface.BUTTON_NEGATIVE);
        AndroidHost.run(500);
        assertEquals(settings.getString(R.string.fail_to_format_sd_card_settingsviewcontroller), User.dialogMessage());
        assertEquals(1, paired.card.fileCount());
    }
}
