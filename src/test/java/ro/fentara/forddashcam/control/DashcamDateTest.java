/*
 * Checks the clock the app pushes to the dashcam: each connection sets it to the phone's time, a
 * set followed by a get carries every field through, and an error reply leaves the dashcam's date
 * unchanged and posts a failure event.
 */
package ro.fentara.forddashcam.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.EventType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamRCDate;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.DashCamBleService;

/** The dashcam's clock, set from the phone. */
@RunWith(RobolectricTestRunner.class)
public class DashcamDateTest {

    /**
     * Every event type is kept in order; only the last one is read, after the failing set.
     */
    private final List<EventType> events = new ArrayList<>();

    @Subscribe
    public void on(Event event) {
        events.add(event.eventType);
    }

    /**
     * A pushed date counts as the phone's time when it lies within 60000 ms of the host clock.
     */
    private static boolean nearNow(Date date) {
        return Math.abs(date.getTime() - System.currentTimeMillis()) < 60000;
    }

    @Test
    public void thePhonesDateAndTimeArePushedAfterEachConnection() {
        PairedDashcam paired = PairedDashcam.start();
        assertTrue(nearNow(paired.dashcam.dateSet));

        // Clearing the recorded date means the second check passes only if the reconnect pushed a
        // new date.
        paired.dashcam.dateSet = null;
        paired.ble.powerOff();
        AndroidHost.run(1000);
        paired.ble.powerOn(false);
        AndroidHost.run(4000);
        assertTrue(nearNow(paired.dashcam.dateSet));
    }

    @Test
    public void theDatePacketsCarryEachFieldAndAnErrorReplyFailsTheSet() {
        PairedDashcam paired = PairedDashcam.start();
        DashcamRCDate rcDate = ((DashCamBleService.DashCamBinder) AndroidHost.service.get().onBind(null))
                .getPairedDevices().get(0).getDashcam().getRcDate();
        EventBus.getDefault().register(this);
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds, so the sent date compares equal to the one the dashcam
        // records, and each field gets its own value.
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, 9, 7, 5, 4);
        Date date = calendar.getTime();

        rcDate.send_SetDate(date);
        AndroidHost.run(100);
        assertEquals(date, paired.dashcam.dateSet);

        rcDate.send_GetDate();
        AndroidHost.run(100);
        // The read-back is compared in whole seconds, by dividing both epoch millis by 1000.
        assertEquals(date.getTime() / 1000, rcDate.getDate().getTime() / 1000);

        // With an error armed, the set with the current time must leave dateSet at the earlier
        // date and end with DATE_SET_FAILS.
        paired.dashcam.failNext.put("T", "error.rc_rtc.set");
        rcDate.send_SetDate(new Date());
        AndroidHost.run(100);
        assertEquals(date, paired.dashcam.dateSet);
        assertEquals(eEVENTS_APP.DASHCAM_EVT_DATE_SET_FAILS, events.get(events.size() - 1));
    }
}
