/*
 * Walks the car menu in order. For six settings it opens the entry, picks one choice through picks
 * and checks the preference key that the dashcam stored. The seventh entry, formatting, is checked
 * on a card filled to capacity. The dashcam's prefs map is read only after picks has waited eight
 * seconds, so each assertion sees the written value. Formatting first shows a confirmation alert
 * and empties the card only after that alert's button is pressed.
 */
package ro.fentara.forddashcam.headunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ro.fentara.forddashcam.headunit.CarScreen.string;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;

/** The car menu's settings are picked on the car screen and written to the dashcam. */
@RunWith(RobolectricTestRunner.class)
public class CarMenuTest {

    @Test
    public void eachMenuEntryOpensItsChoicesAndAPickIsWrittenToTheDashcamAndFormatAsksFirst() {
        PairedDashcam paired = PairedDashcam.start();
        Map<String, String> prefs = paired.dashcam.prefs;
        CarScreen car = CarScreen.connects("EN-US");
        List<String> menu = new ArrayList<>();
        car.screen.getMenu().forEach(cell -> menu.add(cell.getTitle()));
        // Seven entries, six settings then format, which the fixed indexes below rely on.
        assertEquals(7, menu.size());

        picks(car, menu.get(0), R.string.continuous_recording_sdl, R.string.continuous_recording_enable_sdl);
        assertEquals("1", prefs.get("ambaPref.continousRecording"));
        picks(car, menu.get(1), R.string.sd_card_settings_sdldashcamview, R.string.stop_recording_sdldashcampref_1);
        assertEquals("0", prefs.get("ambaPref.recordInLoop"));
        picks(car, menu.get(2), R.string.video_record_time_sdldashcampref, R.string.record_time_3_minutes_1);
        assertEquals("180", prefs.get("ambaPref.videoRecDuration"));
        // This one choice writes two keys, the event duration and the video cache flag.
        picks(car, menu.get(3), R.string.event_record_time_sdldashcampref, R.string.one_minute_before_event_5_minutes_after_event);
        assertEquals("300", prefs.get("ambaPref.eventRecDuration"));
        assertEquals("1", prefs.get("ambaPref.videoCache"));
        picks(car, menu.get(4), R.string.crash_sensor_sdldashcampref, R.string.crash_sensor_disable_1);
        assertEquals("0", prefs.get("ambaPref.crashLevel"));
        picks(car, menu.get(5), R.string.park_mode_sdldashcampref, R.string.park_mode_enable_1);
        assertEquals("1", prefs.get("ambaPref.shockLevel"));

        while (!paired.card.full()) paired.card.record("video");
        // Setting the filled card again lets the dashcam report it as full, which the screen then
        // shows after three seconds.
        paired.dashcam.setCard(paired.card);
        AndroidHost.run(3000);
        assertEquals("the card, taken out and put back full", "sdl_res_cp_full_V1.png", car.picture());
        assertEquals(string(R.string.format_sd_card_sdldashcamview), menu.get(6));
        // Drains earlier messages so get(0) below is the format confirmation.
        car.news();
        car.opensMenu(menu.get(6));
        assertEquals(string(R.string.are_you_sure_you_want_to_format_the_sd_card), car.news().get(0));
        // Opening the entry formats nothing; the card stays full until the alert's button is
        // pressed.
        assertTrue(paired.card.full());
        car.headUnit.pressAlertSoftButton(string(R.string.format_sdldashcamview_1));
        AndroidHost.run(10_000);
        assertEquals(0, paired.card.fileCount());
        assertEquals(string(R.string.the_sd_card_has_been_successfully_formatted), car.news().get(0));
        // The card-valid picture returns only after a further ten seconds, once the success
        // message has been told.
        AndroidHost.run(10_000);
        assertEquals("the card valid again, once the news is told", "sdl_res_cp_V1.png", car.picture());
    }

    /** Opens the entry, which shows the choices under its title, and picks one. */
    private static void picks(CarScreen car, String entry, int title, int choice) {
        // The entry title must match the expected string, so a reordered menu fails here instead
        // of picking the wrong setting.
        assertEquals(string(title), entry);
        car.opensMenu(entry);
        // The choice set shown is titled with the entry's own title.
        assertEquals(entry, car.screen.getPresentedChoiceSet().getTitle());
        car.screen.pickChoice(string(choice));
        // Eight seconds for the pick to reach the dashcam before the caller reads prefs.
        AndroidHost.run(8000);
    }
}
