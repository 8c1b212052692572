/*
 * Repeats the button scenario by voice. Each phrase goes through CarScreen.says, and the dashcam
 * and soft buttons are checked afterwards. Several phrases lead to the same action: here "video"
 * starts recording, "incident" saves an event clip, "picture" takes a snapshot and "stop" pauses
 * recording.
 */
package ro.fentara.forddashcam.headunit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;

/** Voice commands on the head unit do what the buttons do. */
@RunWith(RobolectricTestRunner.class)
// the snapshot's thumbnail is drawn into the car's artwork with real bitmaps
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarVoiceCommandsTest {

    @Test
    public void spokenCommandsRecordAndSnapLikeTheButtons() {
        PairedDashcam paired = PairedDashcam.start();
        CarScreen car = CarScreen.connects("EN-US");
        // The exact phrases and their order as the head unit holds them; says() fails with this
        // list if a phrase is not accepted.
        assertEquals(asList("Video", "Event", "Incident", "Snapshot", "Stop", "Pause", "Record", "Start", "Occurrence",
                "Photo", "Picture"), car.voiceCommands());

        car.says("video", 3000);
        assertTrue(paired.dashcam.recording);
        assertEquals(asList("Pause", "Event", "Photo"), car.buttons());

        // Sixty-one seconds covers the event time, so the clip is in the EVENT folder before the
        // count.
        car.says("incident", 61_000);
        assertEquals(1, paired.cardFolder("EVENT").list((dir, name) -> name.endsWith(".MP4")).length);

        car.says("picture", 1000);
        assertEquals(1, paired.cardFolder("SNAPSHOT").list((dir, name) -> name.endsWith(".JPG")).length);
        AndroidHost.await("the snapshot's thumbnail", () -> "screennail".equals(car.picture()), 10000);
        // Lets the thumbnail give way to the status picture before the next command.
        AndroidHost.run(12000);

        car.says("stop", 12000);
        assertFalse(paired.dashcam.recording);
        assertEquals(asList("Start", "Event", "Photo"), car.buttons());
    }
}
