/*
 * Shows dashcam preference menus through one shared SDLChoiceOption and writes the driver's pick
 * back to the dashcam. Each show method fills the choice set with cells that mark the current
 * setting, stores the caller's completion, sets the options TAG to the menu title and shows it.
 * When a pick arrives, choice dispatches on that TAG to a private handler, which updates the
 * device preference string and sends the matching SET command, then fires the completion. A
 * non-null callback means a menu is still waiting for an answer. linkWithDashcam must run before
 * any show method or preloadChoices, since they all dereference device.
 */
package ro.fentara.forddashcam.sdl_velrario;

import com.velrario.managers.SdlManager;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.language.Language;
import ro.fentara.forddashcam.utils.conversion.DataConversion;

/**
 * Acts as the delegate of its own SDLChoiceOption, so every selection or failure from any of the
 * six menus returns through choice or choiceDidFail.
 */
public class SDLDashcamPref implements SDLChoiceOptionDelegate {
    private static final String TAG = "SDLDashcamPref";
    private DashcamDevice device;
    /**
     * Completion for the menu now on screen. It is non-null only between a show call that received
     * a non-null completion and the matching choice or choiceDidFail. A show call made with a null
     * completion leaves this null, so it does not block later menus.
     */
    private SDLCompletation callback;
    /**
     * One choice set is reused for every menu. Each show method resets it before adding cells, so
     * only one menu's cells exist at a time.
     */
    private SDLChoiceOption options;
    /**
     * Set to true in the constructor and again when preloading finishes, so prefReady already
     * returns true before preloadChoices has run.
     */
    private boolean preloadComplete;

    public SDLDashcamPref(SdlManager sdlManager) {
        options = new SDLChoiceOption(sdlManager,this);
        preloadComplete = true;
    }

    // Choice option delegate
    @Override
    public void choice(SDLChoiceOption sdlChoiceOption, int i) {
        Logs.d(TAG, "Choice selected "+sdlChoiceOption.TAG+" -- "+i);
        // The menu is identified by comparing TAG with the same localized title the show method
        // assigned. A match depends on localizedString returning identical text at show time and
        // at selection time. At most one branch matches, because each menu's TAG is a different
        // string resource.
        if (sdlChoiceOption.TAG.equals(localizedString(R.string.continuous_recording_sdl))) handleContinuousRecordingMonitorOptions(i);
        if (sdlChoiceOption.TAG.equals(localizedString(R.string.crash_sensor_sdldashcampref))) handleCrashMonitorOptions(i);
        if (sdlChoiceOption.TAG.equals(localizedString(R.string.park_mode_sdldashcampref))) handleParkingMonitorOptions(i);
        if (sdlChoiceOption.TAG.equals(localizedString(R.string.video_record_time_sdldashcampref))) handleVideoRecordTime(i);
        if (sdlChoiceOption.TAG.equals(localizedString(R.string.event_record_time_sdldashcampref))) handleEventRecordTime(i);
        if (sdlChoiceOption.TAG.equals(localizedString(R.string.sd_card_settings_sdldashcamview))) handleRecordInLoopOptions(i);

        // The field is cleared before the completion is invoked. This lets the completion open
        // another menu right away without being turned back by the busy check at the top of each
        // show method.
        SDLCompletation tmp = callback;
        callback = null;
        if (tmp != null) tmp.onComplete(true);
    }

    @Override
    public void choiceDidFail(String s) {
        // On failure no preference is changed. The pending completion is detached in the same way
        // and told false.
        SDLCompletation tmp = callback;
        callback = null;
        if (tmp != null) tmp.onComplete(false);
    }

    /**
     * Stores the dashcam and asks it for its firmware info. The firmware checks in
     * showContinuousRecordingMonitor and preloadChoices read getCurrentFirmware and treat a null
     * result as unsupported.
     */
    public void linkWithDashcam(DashcamDevice device) {
        this.device = device;
        this.device.getRcDFU().send_GET_FirmwareInfo();
    }

    public void showContinuousRecordingMonitor(SDLCompletation cmp) {
        // Busy guard. While another menu is pending, the new request is answered true at once and
        // nothing is shown. The earlier completion stays in place.
        if (callback != null) {
            if (cmp != null) cmp.onComplete(true);
            return;
        }
        callback = cmp;
        options.reset();

        // The menu is offered only when the firmware is known and its string form has no "5"
        // character. For example, "1.2.3" passes, while "1.5.0" or a null firmware goes to the
        // else branch.
        if (device.getRcDFU().getCurrentFirmware()!=null&&!device.getRcDFU().getCurrentFirmware().toString().contains("5")){

            // Cell order fixes the indices handled in handleContinuousRecordingMonitorOptions: 0
            // is disable and 1 is enable. Disable is marked when the stored value parses to 0, and
            // enable for any other number.
            options.addCell(localizedString(R.string.continuous_recording_disable_sdl), DataConversion.parseIntegerIos(device.getRcPref().continuousRecording) == 0);
            options.addCell(localizedString(R.string.continuous_recording_enable_sdl), DataConversion.parseIntegerIos(device.getRcPref().continuousRecording) != 0);
            // TAG has to be the same string that choice compares against, or the selection is
            // never routed to a handler.
            options.TAG = localizedString(R.string.continuous_recording_sdl);
            options.show(localizedString(R.string.continuous_recording_sdl));

        } else {
            // Firmware is unsupported, so the completion stored a moment ago is dropped and the
            // caller is told false without a menu appearing.
            callback = null;
            if (cmp != null) cmp.onComplete(false);
        }
        
    }

    public void showCrashMonitor(SDLCompletation cmp) {
        if (callback != null) {
            if (cmp != null) cmp.onComplete(true);
            return;
        }
        callback = cmp;
        options.reset();
        // A crashLevel of "0" marks disable. Any other parsed number, for example "3", marks
        // enable, although the handler only ever writes "0" or "1".
        options.addCell(localizedString(R.string.crash_sensor_disable_1), DataConversion.parseIntegerIos(device.getRcPref().crashLevel) == 0);
        options.addCell(localizedString(R.string.crash_sensor_enable_1), DataConversion.parseIntegerIos(device.getRcPref().crashLevel) != 0);
        options.TAG = localizedString(R.string.crash_sensor_sdldashcampref);
        options.show(localizedString(R.string.crash_sensor_sdldashcampref));
    }

    public void showParkingMonitor(SDLCompletation cmp) {
        if (callback != null) {
            if (cmp != null) cmp.onComplete(true);
            return;
        }
        callback = cmp;
        options.reset();
        // Same two-cell pattern, driven by shockLevel. Index 0 writes "0" and index 1 writes "1"
        // in handleParkingMonitorOptions.
        options.addCell(localizedString(R.string.park_mode_disable_1), DataConversion.parseIntegerIos(device.getRcPref().shockLevel) == 0);
        options.addCell(localizedString(R.string.park_mode_enable_1), DataConversion.parseIntegerIos(device.getRcPref().shockLevel) != 0);
        options.TAG = localizedString(R.string.park_mode_sdldashcampref);
        options.show(localizedString(R.string.park_mode_sdldashcampref));
    }

    public void showRecordInLoop(SDLCompletation cmp) {
        if (callback != null) {
            if (cmp != null) cmp.onComplete(true);
            return;
        }
        callback = cmp;
        options.reset();
        // Index 0 is stop recording when the card is full (recordInLoop "0"). Index 1 is overwrite
        // the oldest files (any non-zero value).
        options.addCell(localizedString(R.string.stop_recording_sdldashcampref_1),DataConversion.parseIntegerIos(device.getRcPref().recordInLoop) == 0);
        options.addCell(localizedString(R.string.overwrite_oldest_files_when_card_is_full_1),DataConversion.parseIntegerIos(device.getRcPref().recordInLoop) != 0);
        options.TAG = localizedString(R.string.sd_card_settings_sdldashcamview);
        options.show(localizedString(R.string.sd_card_settings_sdldashcamview));
    }

    public void showVideoRecordTime(SDLCompletation cmp) {
        if (callback != null) {
            if (cmp != null) cmp.onComplete(true);
            return;
        }
        callback = cmp;
        options.reset();
        // The stored duration selects which of the four labels is marked. The case values 60, 180,
        // 300 and 600 match the labels 1, 3, 5 and 10 minutes and the strings written by
        // handleVideoRecordTime at indices 0 to 3. Any other value, such as "120", falls to
        // default and shows all four unmarked.
        switch (DataConversion.parseIntegerIos(device.getRcPref().videoRecDuration)) {
            case 60:
                options.addCell(localizedString(R.string.record_time_1_minute_1), true);
                options.addCell(localizedString(R.string.record_time_3_minutes_1), false);
                options.addCell(localizedString(R.string.record_time_5_minutes_1), false);
                options.addCell(localizedString(R.string.record_time_10_minutes_1), false);
                break;
            case 180:
                options.addCell(localizedString(R.string.record_time_1_minute_1), false);
                options.addCell(localizedString(R.string.record_time_3_minutes_1), true);
                options.addCell(localizedString(R.string.record_time_5_minutes_1), false);
                options.addCell(localizedString(R.string.record_time_10_minutes_1), false);
                break;
            case 300:
                options.addCell(localizedString(R.string.record_time_1_minute_1), false);
                options.addCell(localizedString(R.string.record_time_3_minutes_1), false);
                options.addCell(localizedString(R.string.record_time_5_minutes_1), true);
                options.addCell(localizedString(R.string.record_time_10_minutes_1), false);
                break;
            case 600:
                options.addCell(localizedString(R.string.record_time_1_minute_1), false);
                options.addCell(localizedString(R.string.record_time_3_minutes_1), false);
                options.addCell(localizedString(R.string.record_time_5_minutes_1), false);
                options.addCell(localizedString(R.string.record_time_10_minutes_1), true);
                break;
            default:
                options.addCell(localizedString(R.string.record_time_1_minute_1), false);
                options.addCell(localizedString(R.string.record_time_3_minutes_1), false);
                options.addCell(localizedString(R.string.record_time_5_minutes_1), false);
                options.addCell(localizedString(R.string.record_time_10_minutes_1), false);
                break;
        }
        options.TAG = localizedString(R.string.video_record_time_sdldashcampref);
        options.show(localizedString(R.string.video_record_time_sdldashcampref));
    }

    public void showEventRecordTime(SDLCompletation cmp) {
        if (callback != null) {
            if (cmp != null) cmp.onComplete(true);
            return;
        }
        callback = cmp;
        options.reset();
        // These eight labels make up the menu in a fixed order that handleEventRecordTime relies
        // on. Even indices are the before-and-after variants (videoCache on), and odd indices are
        // the after-only variants (videoCache off), paired by duration.
        String onePre_oneAfter = localizedString(R.string.one_minute_before_event_1_minute_after_event);
        String oneAfter = localizedString(R.string.one_minute_after_event);
        String threePre_threeAfter = localizedString(R.string.one_minute_before_event_3_minutes_after_event);
        String threeAfter = localizedString(R.string.three_minutes_after_event);
        String fivePre_fiveAfter = localizedString(R.string.one_minute_before_event_5_minutes_after_event);
        String fiveAfter = localizedString(R.string.five_minutes_after_event);
        String tenPre_tenAfter = localizedString(R.string.one_minute_before_event_10_minutes_after_event);
        String tenAfter = localizedString(R.string.ten_minutes_after_event);
        // The duration picks the pair and the videoCache flag picks the member within it. For
        // example, eventRecDuration "180" with videoCache true marks index 2, and with videoCache
        // false marks index 3. The flag is parsed with the conversions DataConversion class, not
        // the imported one.
        if (DataConversion.parseIntegerIos(device.getRcPref().eventRecDuration)==60) {
            if (ro.fentara.forddashcam.conversions.DataConversion.parseBooleanIos(device.getRcPref().videoCache)) {
                options.addCell(onePre_oneAfter, true);
                options.addCell(oneAfter, false);
                options.addCell(threePre_threeAfter, false);
                options.addCell(threeAfter, false);
                options.addCell(fivePre_fiveAfter, false);
                options.addCell(fiveAfter, false);
                options.addCell(tenPre_tenAfter, false);
                options.addCell(tenAfter, false);
            } else {
                options.addCell(onePre_oneAfter, false);
                options.addCell(oneAfter, true);
                options.addCell(threePre_threeAfter, false);
                options.addCell(threeAfter, false);
                options.addCell(fivePre_fiveAfter, false);
                options.addCell(fiveAfter, false);
                options.addCell(tenPre_tenAfter, false);
                options.addCell(tenAfter, false);
            }
        } else if (DataConversion.parseIntegerIos(device.getRcPref().eventRecDuration)==180) {
            if (ro.fentara.forddashcam.conversions.DataConversion.parseBooleanIos(device.getRcPref().videoCache)) {
                options.addCell(onePre_oneAfter, false);
                options.addCell(oneAfter, false);
                options.addCell(threePre_threeAfter, true);
                options.addCell(threeAfter, false);
                options.addCell(fivePre_fiveAfter, false);
                options.addCell(fiveAfter, false);
                options.addCell(tenPre_tenAfter, false);
                options.addCell(tenAfter, false);
            } else {
                options.addCell(onePre_oneAfter, false);
                options.addCell(oneAfter, false);
                options.addCell(threePre_threeAfter, false);
                options.addCell(threeAfter, true);
                options.addCell(fivePre_fiveAfter, false);
                options.addCell(fiveAfter, false);
                options.addCell(tenPre_tenAfter, false);
                options.addCell(tenAfter, false);
            }
        } else if (DataConversion.parseIntegerIos(device.getRcPref().eventRecDuration)==300) {
            if (ro.fentara.forddashcam.conversions.DataConversion.parseBooleanIos(device.getRcPref().videoCache)) {
                options.addCell(onePre_oneAfter, false);
                options.addCell(oneAfter, false);
                options.addCell(threePre_threeAfter, false);
                options.addCell(threeAfter, false);
                options.addCell(fivePre_fiveAfter, true);
                options.addCell(fiveAfter, false);
                options.addCell(tenPre_tenAfter, false);
                options.addCell(tenAfter, false);
            } else {
                options.addCell(onePre_oneAfter, false);
                options.addCell(oneAfter, false);
                options.addCell(threePre_threeAfter, false);
                options.addCell(threeAfter, false);
                options.addCell(fivePre_fiveAfter, false);
                options.addCell(fiveAfter, true);
                options.addCell(tenPre_tenAfter, false);
                options.addCell(tenAfter, false);
            }
        } else if (DataConversion.parseIntegerIos(device.getRcPref().eventRecDuration)==600) {
            if (ro.fentara.forddashcam.conversions.DataConversion.parseBooleanIos(device.getRcPref().videoCache)) {
                options.addCell(onePre_oneAfter, false);
                options.addCell(oneAfter, false);
                options.addCell(threePre_threeAfter, false);
                options.addCell(threeAfter, false);
                options.addCell(fivePre_fiveAfter, false);
                options.addCell(fiveAfter, false);
                options.addCell(tenPre_tenAfter, true);
                options.addCell(tenAfter, false);
            } else {
                options.addCell(onePre_oneAfter, false);
                options.addCell(oneAfter, false);
                options.addCell(threePre_threeAfter, false);
                options.addCell(threeAfter, false);
                options.addCell(fivePre_fiveAfter, false);
                options.addCell(fiveAfter, false);
                options.addCell(tenPre_tenAfter, false);
                options.addCell(tenAfter, true);
            }
        } else {
            // Any duration outside 60, 180, 300 and 600 shows all eight cells with none marked.
            options.addCell(onePre_oneAfter, false);
            options.addCell(oneAfter, false);
            options.addCell(threePre_threeAfter, false);
            options.addCell(threeAfter, false);
            options.addCell(fivePre_fiveAfter, false);
            options.addCell(fiveAfter, false);
            options.addCell(tenPre_tenAfter, false);
            options.addCell(tenAfter, false);
        }
        // The menu title doubles as the TAG that routes the selection to handleEventRecordTime.
        options.TAG = localizedString(R.string.event_record_time_sdldashcampref);
        options.show(localizedString(R.string.event_record_time_sdldashcampref));
    }

    public boolean prefReady() {
        // Reports the preload flag. Because the constructor already sets it true, this value does
        // not show whether preloadChoices ever finished.
        return preloadComplete;
    }

    /**
     * Adds every label the show methods can produce, once marked and once unmarked, so the whole
     * set can be preloaded in one batch. It resets and refills the same options object the show
     * methods use.
     */
    public void preloadChoices() {
        Logs.d("Preload Choices");
        options.reset();

        // This uses the same firmware condition as showContinuousRecordingMonitor, so
        // continuous-recording cells are preloaded only when that menu can actually be shown.
        if (device.getRcDFU().getCurrentFirmware()!=null&&!device.getRcDFU().getCurrentFirmware().toString().contains("5")) {
            options.addCell(localizedString(R.string.continuous_recording_disable_sdl), true);
            options.addCell(localizedString(R.string.continuous_recording_enable_sdl), true);
            options.addCell(localizedString(R.string.continuous_recording_enable_sdl), false);
            options.addCell(localizedString(R.string.continuous_recording_disable_sdl), false);
        }

        // Crash sensor labels in both marked states. From here on the remaining menus are added
        // without any firmware condition.
        options.addCell(localizedString(R.string.crash_sensor_disable_1), true);
        options.addCell(localizedString(R.string.crash_sensor_enable_1), true);
        options.addCell(localizedString(R.string.crash_sensor_enable_1), false);
        options.addCell(localizedString(R.string.crash_sensor_disable_1), false);
        options.addCell(localizedString(R.string.park_mode_disable_1), true);
        options.addCell(localizedString(R.string.park_mode_enable_1), true);
        options.addCell(localizedString(R.string.park_mode_disable_1), false);
        options.addCell(localizedString(R.string.park_mode_enable_1), false);
        options.addCell(localizedString(R.string.stop_recording_sdldashcampref_1), true);
        options.addCell(localizedString(R.string.overwrite_oldest_files_when_card_is_full_1), true);
        options.addCell(localizedString(R.string.stop_recording_sdldashcampref_1), false);
        options.addCell(localizedString(R.string.overwrite_oldest_files_when_card_is_full_1), false);
        // The four video duration labels are added marked and then unmarked. That covers the one
        // marked cell and the three unmarked ones in every branch of showVideoRecordTime.
        options.addCell(localizedString(R.string.record_time_1_minute_1), true);
        options.addCell(localizedString(R.string.record_time_3_minutes_1), true);
        options.addCell(localizedString(R.string.record_time_5_minutes_1), true);
        options.addCell(localizedString(R.string.record_time_10_minutes_1), true);
        options.addCell(localizedString(R.string.record_time_1_minute_1), false);
        options.addCell(localizedString(R.string.record_time_3_minutes_1), false);
        options.addCell(localizedString(R.string.record_time_5_minutes_1), false);
        options.addCell(localizedString(R.string.record_time_10_minutes_1), false);
        String onePre_oneAfter = localizedString(R.string.one_minute_before_event_1_minute_after_event);
        String oneAfter = localizedString(R.string.one_minute_after_event);
        String threePre_threeAfter = localizedString(R.string.one_minute_before_event_3_minutes_after_event);
        String threeAfter = localizedString(R.string.three_minutes_after_event);
        String fivePre_fiveAfter = localizedString(R.string.one_minute_before_event_5_minutes_after_event);
        String fiveAfter = localizedString(R.string.five_minutes_after_event);
        String tenPre_tenAfter = localizedString(R.string.one_minute_before_event_10_minutes_after_event);
        String tenAfter = localizedString(R.string.ten_minutes_after_event);

        // Event-duration labels, all marked. Together with the unmarked block below, these cover
        // any combination showEventRecordTime can build.
        options.addCell(onePre_oneAfter, true);
        options.addCell(oneAfter, true);
        options.addCell(threePre_threeAfter, true);
        options.addCell(threeAfter, true);
        options.addCell(fivePre_fiveAfter, true);
        options.addCell(fiveAfter, true);
        options.addCell(tenPre_tenAfter, true);
        options.addCell(tenAfter, true);

        options.addCell(onePre_oneAfter, false);
        options.addCell(oneAfter, false);
        options.addCell(threePre_threeAfter, false);
        options.addCell(threeAfter, false);
        options.addCell(fivePre_fiveAfter, false);
        options.addCell(fiveAfter, false);
        options.addCell(tenPre_tenAfter, false);
        options.addCell(tenAfter, false);

        // The boolean passed to the completion is ignored, so preloadComplete becomes true even
        // when preloading reports failure.
        options.preload(new SDLCompletation() {
            @Override
            public void onComplete(boolean b) {
                preloadComplete = true;
                Logs.d(TAG, "Preload complete");
            }
        });
    }

    // PRIVATE API

    private String localizedString(int resourceId) {
        // All titles and labels come from the Language singleton. The same resource id therefore
        // yields the same text only as long as that singleton returns it unchanged.
        return Language.getInstance().sdlStringForKey(resourceId);
    }

    /**
     * Index 0 writes "0" and index 1 writes "1", each followed by the SET command. Any other index
     * changes nothing and sends nothing.
     */
    private void handleContinuousRecordingMonitorOptions(int index) {
        switch (index) {
            case 0:
                device.getRcPref().continuousRecording = "0";
                device.getRcPref().send_SET_ContinuousRecording();
                break;
            case 1:
                device.getRcPref().continuousRecording = "1";
                device.getRcPref().send_SET_ContinuousRecording();
                break;
        }
    }

    /**
     * The field is assigned before send_SET_CrashLevel is called. Indices other than 0 or 1 are
     * ignored.
     */
    private void handleCrashMonitorOptions(int index) {
        switch (index) {
            case 0:
                device.getRcPref().crashLevel = "0";
                device.getRcPref().send_SET_CrashLevel();
                break;
            case 1:
                device.getRcPref().crashLevel = "1";
                device.getRcPref().send_SET_CrashLevel();
                break;
        }
    }

    /**
     * Index 0 disables overwriting and index 1 enables it, matching the cell order in
     * showRecordInLoop.
     */
    private void handleRecordInLoopOptions(int index) {
        switch (index) {
            case 0:
                device.getRcPref().recordInLoop = "0";
                device.getRcPref().send_SET_RecordInLoop();
                break;
            case 1:
                device.getRcPref().recordInLoop = "1";
                device.getRcPref().send_SET_RecordInLoop();
                break;
        }
    }

    /**
     * Writes shockLevel as "0" or "1" and sends it. Out-of-range indices leave the device
     * untouched.
     */
    private void handleParkingMonitorOptions(int index) {
        switch (index) {
            case 0:
                device.getRcPref().shockLevel = "0";
                device.getRcPref().send_SET_ShockLevel();
                break;
            case 1:
                device.getRcPref().shockLevel = "1";
                device.getRcPref().send_SET_ShockLevel();
                break;
        }
    }

    /**
     * Maps the menu index to seconds: 0 to "60", 1 to "180", 2 to "300", 3 to "600". These are the
     * values that showVideoRecordTime's switch recognises when marking the current cell.
     */
    private void handleVideoRecordTime(int index) {
        switch (index) {
            case 0:
                device.getRcPref().videoRecDuration = "60";
                device.getRcPref().send_SET_VideoRecDuration();
                break;
            case 1:
                device.getRcPref().videoRecDuration = "180";
                device.getRcPref().send_SET_VideoRecDuration();
                break;
            case 2:
                device.getRcPref().videoRecDuration = "300";
                device.getRcPref().send_SET_VideoRecDuration();
                break;
            case 3:
                device.getRcPref().videoRecDuration = "600";
                device.getRcPref().send_SET_VideoRecDuration();
                break;
        }
    }

    /**
     * Every case sets both the duration and the cache flag, then sends the cache command before
     * the duration command. For example, index 5 stores eventRecDuration "300" and videoCache "0".
     * Indices outside 0 to 7 send nothing.
     */
    private void handleEventRecordTime(int index) {
        switch (index) {
            case 0:
                device.getRcPref().eventRecDuration = "60";
                device.getRcPref().videoCache = "1";
                device.getRcPref().send_SET_VideoCache();
                device.getRcPref().send_SET_EventRecDuration();
                break;
            case 1:
                device.getRcPref().eventRecDuration = "60";
                device.getRcPref().videoCache = "0";
                device.getRcPref().send_SET_VideoCache();
                device.getRcPref().send_SET_EventRecDuration();
                break;
            case 2:
                device.getRcPref().eventRecDuration = "180";
                device.getRcPref().videoCache = "1";
                device.getRcPref().send_SET_VideoCache();
                device.getRcPref().send_SET_EventRecDuration();
                break;
            case 3:
                device.getRcPref().eventRecDuration = "180";
                device.getRcPref().videoCache = "0";
                device.getRcPref().send_SET_VideoCache();
                device.getRcPref().send_SET_EventRecDuration();
                break;
            case 4:
                device.getRcPref().eventRecDuration = "300";
                device.getRcPref().videoCache = "1";
                device.getRcPref().send_SET_VideoCache();
                device.getRcPref().send_SET_EventRecDuration();
                break;
            case 5:
                device.getRcPref().eventRecDuration = "300";
                device.getRcPref().videoCache = "0";
                device.getRcPref().send_SET_VideoCache();
                device.getRcPref().send_SET_EventRecDuration();
                break;
            case 6:
                device.getRcPref().eventRecDuration = "600";
                device.getRcPref().videoCache = "1";
                device.getRcPref().send_SET_VideoCache();
                device.getRcPref().send_SET_EventRecDuration();
                break;
            case 7:
                device.getRcPref().eventRecDuration = "600";
                device.getRcPref().videoCache = "0";
                device.getRcPref().send_SET_VideoCache();
                device.getRcPref().send_SET_EventRecDuration();
                break;
        }
    }
}
