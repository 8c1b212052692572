/*
 * Maps each message, button label and duration text shown on the SDL screens to an int id, one
 * public static field per text, read directly by name with no instance or method. The fields are
 * not final, so they are not compile-time constants: a switch case label cannot use them, and an
 * assignment anywhere changes the value every later read sees. Values rise strictly in the same
 * order as the names sort, so no two fields share an id.
 */
package ro.fentara.forddashcam.sdl_velrario;

/**
 * String resource ids used by the SDL screens.
 */
public class SDLEnum
{
    public static int a_new_firmware_version_is_available_for_your_dashcam = 2131820547;
    public static int all_the_files_from_card_will_be_lost = 2131820583;
    public static int are_you_sure_you_want_to_format_the_sd_card = 2131820595;
    public static int bluetooth_disconnected = 2131820605;
    public static int button_ok = 2131820611;
    /**
     * The _1 and _2 fields are separate ids one apart, 2131820622 and 2131820623, so the suffix
     * picks a different entry even though the names read alike; other numbered pairs such as
     * dashcam_paused_sdldashcamview_1 and _2 work the same way.
     */
    public static int cancel_sdldashcamview_1 = 2131820622;
    public static int cancel_sdldashcamview_2 = 2131820623;
    public static int card_error = 2131820643;
    public static int card_error_card_is_full = 2131820644;
    public static int card_is_ok = 2131820645;
    public static int card_warning_card_is_almost_full = 2131820646;
    /**
     * Continuous recording keeps separate ids for the enable and disable verbs (2131820706,
     * 2131820704) and for the enabled and disabled states (2131820707, 2131820705), so an action
     * label and a result message come from different fields.
     */
    public static int continuous_recording_disable_sdl = 2131820704;
    public static int continuous_recording_disabled_sdl = 2131820705;
    public static int continuous_recording_enable_sdl = 2131820706;
    public static int continuous_recording_enabled_sdl = 2131820707;
    public static int continuous_recording_sdl = 2131820708;
    public static int continuous_recording_sdl_2 = 2131820709;
    public static int crash_mode = 2131820715;
    public static int crash_sensor_disable_1 = 2131820717;
    public static int crash_sensor_disabled = 2131820719;
    public static int crash_sensor_enable_1 = 2131820720;
    public static int crash_sensor_enabled_new_configuration = 2131820722;
    public static int crash_sensor_sdldashcamcontroller_2 = 2131820724;
    public static int crash_sensor_sdldashcampref = 2131820725;
    /**
     * Each dashcam_cannot_* action has three fields that differ only by cause, card full, card not
     * detected and try again, on consecutive ids, e.g. 2131820741 to 2131820743 for starting a
     * recording and 2131820744 to 2131820746 for a snapshot.
     */
    public static int dashcam_accessory_cannot_stop_recording_sdldashcamview = 2131820731;
    public static int dashcam_app_lost_connection_with_accessory = 2131820735;
    public static int dashcam_cannot_format_the_sd_card_card_not_detected = 2131820736;
    public static int dashcam_cannot_record_events_card_is_full = 2131820737;
    public static int dashcam_cannot_record_events_card_not_detected = 2131820738;
    public static int dashcam_cannot_record_events_please_try_again = 2131820739;
    public static int dashcam_cannot_start_recording_card_is_full = 2131820741;
    public static int dashcam_cannot_start_recording_card_not_detected = 2131820742;
    public static int dashcam_cannot_start_recording_please_try_again = 2131820743;
    public static int dashcam_cannot_take_snapshot_card_is_full = 2131820744;
    public static int dashcam_cannot_take_snapshot_card_not_detected = 2131820745;
    public static int dashcam_cannot_take_snapshot_please_try_again = 2131820746;
    public static int dashcam_connected = 2131820748;
    public static int dashcam_is_busy = 2131820759;
    public static int dashcam_is_busy_please_try_again_later = 2131820760;
    public static int dashcam_is_busy_try_again_later_1 = 2131820762;
    public static int dashcam_is_disconnected_voice_commands_will_not_work = 2131820764;
    public static int dashcam_is_not_connected_to_mobile_device_1 = 2131820765;
    public static int dashcam_is_not_connected_to_mobile_device_2 = 2131820766;
    public static int dashcam_is_recording = 2131820768;
    public static int dashcam_paused_sdldashcamview_1 = 2131820773;
    public static int dashcam_paused_sdldashcamview_2 = 2131820774;
    public static int dashcam_recording = 2131820776;
    public static int dashcam_settings_are_accessible_when_dashcam_is_connected = 2131820778;
    /**
     * Duration names are not grouped by value: eleven_minutes is 2131821083 while two_minutes is
     * 2131824064, so the numeric order of these ids says nothing about the length they name.
     */
    public static int eleven_minutes = 2131821083;
    public static int event_record_time_sdldashcamcontroller = 2131821103;
    public static int event_record_time_sdldashcampref = 2131821104;
    public static int event_recording_duration_is_now = 2131821106;
    public static int event_recording_time_sdldashcamview = 2131821108;
    public static int event_sdldashcamcontroller = 2131821109;
    public static int event_sdldashcamview = 2131821110;
    /**
     * One failure id exists per configurable setting, ids 2131821119 to 2131821124 in the order
     * continuous recording, crash sensor, event record time, park mode, SD card setting, video
     * record time.
     */
    public static int fail_to_configure_continuous_recording_setting = 2131821119;
    public static int fail_to_configure_crash_sensor = 2131821120;
    public static int fail_to_configure_event_record_time_2 = 2131821121;
    public static int fail_to_configure_park_mode = 2131821122;
    public static int fail_to_configure_sd_card_setting = 2131821123;
    public static int fail_to_configure_video_record_time_1 = 2131821124;
    public static int fail_to_format_the_sd_card = 2131821143;
    public static int firmware_update_needed_for_this_function = 2131821156;
    public static int five_minutes_after_event = 2131821162;
    public static int five_minutes_sdldashcamcontroller = 2131821163;
    public static int format_sd_card_sdldashcamcontroller = 2131821169;
    public static int format_sd_card_sdldashcamview = 2131821170;
    public static int format_sdldashcamview_1 = 2131821174;
    public static int format_sdldashcamview_2 = 2131821175;
    public static int four_minutes = 2131821176;
    public static int incident_sdldashcamcontroller = 2131821197;
    public static int incident_sdldashcamview = 2131821198;
    public static int make_shure_that_ignition_stay_on = 2131823822;
    public static int not_supported_yet = 2131823879;
    public static int occurrence_sdldashcamcontroller = 2131823889;
    public static int occurrence_sdldashcamview = 2131823890;
    /**
     * Event-window labels exist in a short form (this field) and a long form; the long
     * one_minute_before_event_* ids run 2131823899 to 2131823902 for 10, 1, 3 and 5 minutes after,
     * because "10" sorts before "1_".
     */
    public static int one_m_before_10m_after_event = 2131823894;
    public static int one_minute_after_event = 2131823898;
    public static int one_minute_before_event_10_minutes_after_event = 2131823899;
    public static int one_minute_before_event_1_minute_after_event = 2131823900;
    public static int one_minute_before_event_3_minutes_after_event = 2131823901;
    public static int one_minute_before_event_5_minutes_after_event = 2131823902;
    public static int one_minute_sdldashcamcontroller = 2131823903;
    public static int open_dashcam_application_and_pair_with_a_dashcam_recorder = 2131823907;
    /**
     * Two distinct ids carry near-identical names, 2131823909 and 2131823911;
     * stop_recording_when_the_card_is_full further down is the other SD-card choice.
     */
    public static int overwrite_oldest_files_when_card_is_full_1 = 2131823909;
    public static int overwrite_oldest_files_when_the_card_is_full = 2131823911;
    public static int park_mode_disable_1 = 2131823916;
    public static int park_mode_disabled = 2131823918;
    public static int park_mode_enable_1 = 2131823919;
    public static int park_mode_enabled_2 = 2131823922;
    /**
     * Park mode has one label id for each of the _sdldashcamcontroller, _sdldashcampref and
     * _sdldashcamview suffixes, 2131823923 to 2131823925; sd_card_settings repeats the pattern at
     * 2131824001 to 2131824003.
     */
    public static int park_mode_sdldashcamcontroller = 2131823923;
    public static int park_mode_sdldashcampref = 2131823924;
    public static int park_mode_sdldashcamview = 2131823925;
    public static int pause_sdldashcamcontroller = 2131823934;
    public static int pause_sdldashcamview = 2131823935;
    public static int photo_sdldashcamcontroller = 2131823940;
    public static int photo_sdldashcamview = 2131823941;
    public static int picture_sdldashcamcontroller = 2131823942;
    public static int picture_sdldashcamview = 2131823943;
    public static int please_open_the_app_and_update_the_firmware = 2131823948;
    public static int please_wait_until_pairing_process_is_finished = 2131823962;
    /**
     * Controller and view ids for the same word sit one apart with the controller form first, e.g.
     * 2131823970 and 2131823971 here, 2131824030 and 2131824031 for start.
     */
    public static int record_sdldashcamcontroller = 2131823970;
    public static int record_sdldashcamview = 2131823971;
    /**
     * The record_time_* ids skip values (1 minute 2131823973, 3 minutes 2131823975, 5 minutes
     * 2131823977), so one cannot be derived from another by adding one.
     */
    public static int record_time_10_minutes_1 = 2131823972;
    public static int record_time_1_minute_1 = 2131823973;
    public static int record_time_3_minutes_1 = 2131823975;
    public static int record_time_5_minutes_1 = 2131823977;
    public static int recording_an_event_sdldashcamview = 2131823981;
    public static int sd_card_settings_sdldashcamcontroller = 2131824001;
    public static int sd_card_settings_sdldashcampref = 2131824002;
    public static int sd_card_settings_sdldashcamview = 2131824003;
    public static int seconds = 2131824010;
    public static int six_minutes = 2131824018;
    public static int snapshot_sdldashcamcontroller = 2131824025;
    public static int snapshot_sdldashcamview = 2131824026;
    public static int start_sdldashcamcontroller = 2131824030;
    public static int start_sdldashcamview = 2131824031;
    public static int stop_recording_sdldashcampref_1 = 2131824033;
    public static int stop_recording_when_the_card_is_full = 2131824037;
    public static int stop_sdldashcamcontroller = 2131824038;
    public static int stop_sdldashcamview = 2131824039;
    public static int take_a_snapshot = 2131824045;
    public static int ten_m_after_event = 2131824046;
    public static int ten_minutes_after_event = 2131824047;
    public static int ten_minutes_settingsviewcontroller = 2131824048;
    public static int the_sd_card_has_been_successfully_formatted = 2131824051;
    public static int this_future_is_not_available_in_the_current_firmware = 2131824053;
    public static int three_minutes_after_event = 2131824055;
    public static int three_minutes_sdldashcamcontroller = 2131824056;
    public static int turn_on_bluetooth_to_allow_app = 2131824063;
    public static int two_minutes = 2131824064;
    public static int update = 2131824068;
    public static int video_record_time_sdldashcamcontroller = 2131824080;
    public static int video_record_time_sdldashcampref = 2131824081;
    public static int video_recording_duration_is_now = 2131824082;
    public static int video_recording_time_sdldashcamview = 2131824086;
    public static int video_sdldashcamcontroller = 2131824087;
    public static int video_sdldashcamview = 2131824088;
    public static int welcome_to_dashcam_sdldashcamcontroller = 2131824092;
    public static int welcome_to_dashcam_sdldashcamview = 2131824093;
}
