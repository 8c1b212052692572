/*
 * Drives the app through the car screen's soft buttons and checks both sides after each press: the
 * paired dashcam's recording flag and card folders, and the picture, button names and messages the
 * head unit receives. Every step presses a button through CarScreen, advances the host clock with
 * AndroidHost.run, then compares. The news() calls must stay in order, because each one returns
 * only the speech and alerts sent since the previous call.
 */
package ro.fentara.forddashcam.headunit;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ro.fentara.forddashcam.headunit.CarScreen.string;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;

/** The car screen shows the dashcam's state and its buttons drive the dashcam. */
@RunWith(RobolectricTestRunner.class)
// the snapshot's thumbnail is drawn into the car's artwork with real bitmaps
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarButtonsTest {

    @Test
    public void theButtonsRecordAndSnapAndTheScreenAndSpeechFollowTheDashcam() {
        PairedDashcam paired = PairedDashcam.start();
        CarScreen car = CarScreen.connects("EN-US");
        assertEquals("connected, paused, card valid", "sdl_res_cp_V1.png", car.picture());
        assertEquals(asList("Start", "Event", "Photo"), car.buttons());
        // Drains the messages sent while connecting, so the next news() check sees only what Start
        // caused.
        car.news();

        // The press is followed by three seconds of host time, which the recording flag and the
        // new picture need.
        car.presses("Start", 3000);
        assertTrue(paired.dashcam.recording);
        assertEquals("sdl_res_cr_V1.png", car.picture());
        assertEquals(asList("Pause", "Event", "Photo"), car.buttons());
        assertEquals(singletonList(string(R.string.dashcam_recording)), car.news());

        car.presses("Event", 3000);
        assertEquals(singletonList(string(R.string.recording_an_event_sdldashcamview)), car.news());
        // Advances the clock one minute so the event clip is finished and written into the EVENT
        // folder.
        AndroidHost.run(60_000);
        assertEquals("the event clip, after the event time", 1, paired.cardFolder("EVENT").list((dir, name) -> name.endsWith(".MP4")).length);

        car.presses("Photo", 1000);
        assertEquals(1, paired.cardFolder("SNAPSHOT").list((dir, name) -> name.endsWith(".JPG")).length);
        // The snapshot's thumbnail takes the place of the status picture for a while, so this
        // waits up to ten seconds for it.
        AndroidHost.await("the snapshot's thumbnail on the car screen", () -> "screennail".equals(car.picture()), 10000);
        assertTrue(car.news().contains(string(R.string.take_a_snapshot)));
        // Twelve more seconds let the thumbnail give way to the status picture again.
        AndroidHost.run(12000);
        assertEquals("the status picture again after a while", "sdl_res_cr_V1.png", car.picture());

        car.presses("Pause", 12000);
        assertFalse(paired.dashcam.recording);
        assertEquals("sdl_res_cp_V1.png", car.picture());
        assertEquals(asList("Start", "Event", "Photo"), car.buttons());
        assertTrue(car.news().contains(string(R.string.dashcam_paused_sdldashcamview_1)));

        // With no card set, the screen should switch to the card-error picture and announce it
        // after three seconds.
        paired.dashcam.setCard(null);
        AndroidHost.run(3000);
        assertEquals("sdl_res_cp_err_V1.png", car.picture());
        assertEquals(singletonList(string(R.string.card_error)), car.news());
    }
}
