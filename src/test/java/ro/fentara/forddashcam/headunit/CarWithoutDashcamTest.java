/*
 * Checks what the car screen shows while the dashcam cannot be reached. It first powers off the
 * dashcam's radio, then powers it back on, then overflows the queue of setting requests, and
 * finally turns off the phone's own Bluetooth. In both disconnected states the screen shows text
 * with the disconnected picture and no buttons. A voice command there only produces a spoken
 * notice, and a menu entry leaves the disconnected text in place.
 */
package ro.fentara.forddashcam.headunit;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ro.fentara.forddashcam.headunit.CarScreen.string;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;

/** The car screen tells the driver when it cannot reach the dashcam, and when it is busy. */
@RunWith(RobolectricTestRunner.class)
public class CarWithoutDashcamTest {

    @Test
    public void noDashcamOrBluetoothOffIsShownAndABusyQueueSaysBusy() {
        PairedDashcam paired = PairedDashcam.start();
        // The dashcam goes silent before the head unit connects, so the screen starts in the
        // disconnected state.
        paired.ble.powerOff();
        AndroidHost.run(3000);
        CarScreen car = CarScreen.connects("EN-US");
        assertEquals(string(R.string.bluetooth_disconnected), car.text());
        assertEquals("sdl_res_disc_V1.png", car.picture());
        assertEquals(emptyList(), car.buttons());
        // Drains the connection messages so the voice command's notice is the only news.
        car.news();
        car.says("record", 1000);
        assertEquals(singletonList(string(R.string.dashcam_is_disconnected_voice_commands_will_not_work)), car.news());
        car.opensMenu(string(R.string.continuous_recording_sdl));
        assertEquals(string(R.string.bluetooth_disconnected), car.text());

        paired.ble.powerOn(false);
        // Fifteen seconds give the app time to find the dashcam and connect again.
        AndroidHost.run(15_000);
        assertEquals(singletonList(string(R.string.dashcam_connected)), car.news());
        assertEquals(asList("Start", "Event", "Photo"), car.buttons());

        // one setting on screen, four waiting: a sixth request is turned away
        String parkMode = string(R.string.park_mode_sdldashcampref);
        // Six opens of the same entry: one choice set shows and four wait, so only the sixth is
        // refused, with a single busy message.
        for (int i = 0; i < 6; i++) {
            car.opensMenu(parkMode);
        }
        assertEquals(singletonList(string(R.string.dashcam_is_busy)), car.news());
        // Cancels the shown choice set and each waiting one until cancelChoiceSet reports nothing
        // left, so no request is pending when Bluetooth goes off.
        while (car.screen.cancelChoiceSet()) {
            AndroidHost.run(100);
        }

        // Turns off the phone's Bluetooth, unlike the dashcam radio above; the screen then asks
        // for it to be turned on.
        AndroidHost.bluetooth(false);
        AndroidHost.run(5000);
        assertEquals(string(R.string.turn_on_bluetooth_to_allow_app), car.text());
        assertEquals("sdl_res_disc_V1.png", car.picture());
        assertEquals(emptyList(), car.buttons());
        assertTrue(car.news().contains(string(R.string.turn_on_bluetooth_to_allow_app)));
    }
}
