/*
 * Drives the settings screen, reached through the remote control, against the dashcam's prefs map,
 * which the tests preset and then read back. One test checks that each switch and option row shows
 * the dashcam's value and writes changes back into that map. The other checks formatting and the
 * about and firmware rows. openSettings is the route both tests take, and it waits three seconds
 * for the values to load.
 */
package ro.fentara.forddashcam.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import androidx.appcompat.app.AlertDialog;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.User;
import ro.fentara.forddashcam.ui.activities.about.AboutActivity;
import ro.fentara.forddashcam.ui.activities.firmware_upgarde_view.FirmwareUpgradeViewActivity;
import ro.fentara.forddashcam.ui.activities.remote_control_view.RemoteControlViewActivityFFmpeg;
import ro.fentara.forddashcam.ui.activities.settings_activity.SettingsActivity;

/** The dashcam's settings screen, opened from the remote control. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * SWITCHES and SWITCH_KEYS are parallel arrays: entry i of each is the same setting, whose
     * pref key is "ambaPref." plus the key. A new switch must go into both arrays at the same
     * index.
     */
    private static final int[] SWITCHES = {R.id.sStampGPSInfo, R.id.sStampTimeInfo, R.id.sStampSpeedInfo,
            R.id.sParkShock, R.id.sCrashSensor, R.id.sContinuousRecording};
    private static final String[] SWITCH_KEYS = {"blendGPS", "blendTimestamp", "blendSpeed", "shockLevel",
            "crashLevel", "continousRecording"};

    private static SettingsActivity openSettings(PairedDashcam paired) {
        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();
        // Dismisses the firmware prompt that the remote control shows on opening.
        User.answers(DialogInterface.BUTTON_POSITIVE);
        remote.findViewById(R.id.ibSettings).performClick();
        SettingsActivity settings = AndroidHost.follow(SettingsActivity.class);
        AndroidHost.run(3000);
        return settings;
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowTheDashcamsValuesAndEachSwitchAndOptionSetsIt() {
        PairedDashcam paired = PairedDashcam.start();
        Map<String, String> prefs = paired.dashcam.prefs;
        // Key-value pairs that the loop reads two at a time. blendTimestamp is left out, so its
        // switch keeps the dashcam's starting value.
        String[] values = {"blendGPS", "0", "blendSpeed", "0", "shockLevel", "1", "crashLevel", "0",
                "continousRecording", "1", "recordInLoop", "0", "eventRecDuration", "300", "videoCache", "0",
                "videoRecDuration", "180", "imageSensorFormat", "1", "wifi.CH", "11"};
        for (int i = 0; i < values.length; i += 2) {
            prefs.put("ambaPref." + values[i], values[i + 1]);
        }
        paired.dashcam.ambaApp = "DCAMBA 2.0.5 (205)";
        paired.dashcam.lpApp = "DCLP 1.0.9 (109)";

        SettingsActivity settings = openSettings(paired);

        // Expected values from the prefs above: blendGPS 0 is off, blendTimestamp is unset but on,
        // blendSpeed 0 is off, shockLevel 1 is on, crashLevel 0 is off and continousRecording 1 is
        // on.
        boolean[] checked = {false, true, false, true, false, true};
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals(SWITCH_KEYS[i], checked[i], ((Switch) settings.findViewById(SWITCHES[i])).isChecked());
        }
        assertEquals(settings.getString(R.string.stop_recording_settingsviewcontroller), text(settings, R.id.tvSdCardSettingsType));
        assertEquals(settings.getString(R.string.five_m_after_event), text(settings, R.id.tvEventRecordTimeType));
        assertEquals(settings.getString(R.string.three_minutes_settingsviewcontroller), text(settings, R.id.tvVideoRecordingTimeType));
        assertEquals(settings.getString(R.string.no_hdr_60fps), text(settings, R.id.tvVideoConfigType));
        assertEquals(settings.getString(R.string.channel_11_2_4g), text(settings, R.id.tvWifiChannelType));
        // The label drops the space before each build number: "DCAMBA 2.0.5 (205)" is shown as
        // "DCAMBA 2.0.5(205)".
        assertEquals(settings.getString(R.string.current_firmware_information) + "DCAMBA 2.0.5(205) / DCLP 1.0.9(109)",
                text(settings, R.id.tvFirmwareUpdateType));

        // an option picked and then cancelled is not kept
        settings.findViewById(R.id.rlSdCardSettings).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        User.answers(DialogInterface.BUTTON_POSITIVE);

        // Each click flips one switch and, after 300 ms, writes the opposite value: a checked
        // switch sends "0" and an unchecked one sends "1". So blendTimestamp ends at "0" and
        // blendGPS at "1".
        for (int i = 0; i < SWITCHES.length; i++) {
            settings.findViewById(SWITCHES[i]).performClick();
            AndroidHost.run(300);
            assertEquals(SWITCH_KEYS[i], checked[i] ? "0" : "1", prefs.get("ambaPref." + SWITCH_KEYS[i]));
            assertEquals(SWITCH_KEYS[i], !checked[i], ((Switch) settings.findViewById(SWITCHES[i])).isChecked());
        }
        assertEquals(settings.getString(R.string.stop_recording_settingsviewcontroller), text(settings, R.id.tvSdCardSettingsType));

        // Each choice is a list position in that row's dialog. Position 1 on the card row sets
        // recordInLoop to 1. Position 2 on event time sets eventRecDuration to 180 and videoCache
        // to 1. Position 3 gives a video duration of 600. Position 2 gives sensor format 2.
        // Position 14 picks Wi-Fi channel 36.
        settings.findViewById(R.id.rlSdCardSettings).performClick();
        Dialogs.choose(1);
        settings.findViewById(R.id.rlEventRecordTime).performClick();
        Dialogs.choose(2);
        settings.findViewById(R.id.rlVideoRecordingTime).performClick();
        Dialogs.choose(3);
        settings.findViewById(R.id.rlVideoConfig).performClick();
        Dialogs.choose(2);
        settings.findViewById(R.id.rlWifiChannel).performClick();
        Dialogs.choose(14);

        assertEquals("1", prefs.get("ambaPref.recordInLoop"));
        assertEquals("180", prefs.get("ambaPref.eventRecDuration"));
        assertEquals("1", prefs.get("ambaPref.videoCache"));
        assertEquals("600", prefs.get("ambaPref.videoRecDuration"));
        assertEquals("2", prefs.get("ambaPref.imageSensorFormat"));
        assertEquals("36", prefs.get("ambaPref.wifi.CH"));
        assertEquals(settings.getString(R.string.overwrite_oldest_files_when_card_is_full_1), text(settings, R.id.tvSdCardSettingsType));
        assertEquals(settings.getString(R.string.one_m_before_3m_after_event), text(settings, R.id.tvEventRecordTimeType));
        assertEquals(settings.getString(R.string.ten_minutes_settingsviewcontroller), text(settings, R.id.tvVideoRecordingTimeType));
        assertEquals(settings.getString(R.string.hdr_30fps), text(settings, R.id.tvVideoConfigType));
        assertEquals(settings.getString(R.string.channel_36_5g), text(settings, R.id.tvWifiChannelType));
        assertTrue(Dialogs.shown().contains(settings.getString(R.string.wifi_channel_changed)));
    }

    @Test
    public void formatAsksFormatsAndReportsAndTheAboutAndFirmwareRowsOpenTheirScreens() {
        PairedDashcam paired = PairedDashcam.start();
        // One video and one image give the format something to remove.
        paired.card.record("video");
        paired.card.record("image");
        SettingsActivity settings = openSettings(paired);

        settings.findViewById(R.id.rlFormatSdCard).performClick();
        assertTrue(Dialogs.texts().contains(settings.getString(R.string.format_sd_card_settingsviewcontroller_1)));
        // The negative button confirms the format: a second later the card holds no files and the
        // formatted message is up.
        User.answers(DialogInterface.BUTTON_NEGATIVE);
        AndroidHost.run(1000);
        assertEquals(0, paired.card.fileCount());
        assertEquals(settings.getString(R.string.sd_card_formatted_settingsviewcontroller), User.dialogMessage());

        settings.findViewById(R.id.rlAbout).performClick();
        // The about screen is left with back and given three seconds before the firmware row is
        // tried.
        AndroidHost.follow(AboutActivity.class).onBackPressed();
        AndroidHost.run(3000);
        settings.findViewById(R.id.rlFirmwareUpdate).performClick();
        AndroidHost.follow(FirmwareUpgradeViewActivity.class);
    }
}
