/*
 * Opens the GPS test screen on a paired dashcam, feeds the dashcam satellites, position, speed and
 * course, and checks what the screen's lists and labels show. It also checks the cold start round
 * trip with its success, timeout and error-reply outcomes, and that streaming stops when the
 * screen is left.
 */
package ro.fentara.forddashcam.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.User;
import ro.fentara.forddashcam.ui.activities.gps_test.GpsTestActivity;
import ro.fentara.forddashcam.ui.activities.remote_control_view.RemoteControlViewActivityFFmpeg;
import ro.fentara.forddashcam.ui.adapters.GPSItem;

/** The GPS test screen (its settings row is hidden, so it is started directly). */
@RunWith(RobolectricTestRunner.class)
public class GpsTestScreenTest {

    private PairedDashcam paired;

    /**
     * Keeps the pairing in the field so tests can reach the dashcam; the remote control's opening
     * dialog is answered before the GPS screen is started.
     */
    private GpsTestActivity openGpsTest() {
        paired = PairedDashcam.start();
        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();
        User.answers(DialogInterface.BUTTON_POSITIVE);
        remote.startActivity(new Intent(remote, GpsTestActivity.class));
        return AndroidHost.follow(GpsTestActivity.class);
    }

    private static String text(GpsTestActivity gps, int id) {
        return ((TextView) gps.findViewById(id)).getText().toString();
    }

    /**
     * Rows are read from the adapter's items, not from child views, each as title and detail
     * joined by a space.
     */
    private static String[] rows(GpsTestActivity gps, int id) {
        ListView list = gps.findViewById(id);
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            GPSItem item = (GPSItem) list.getAdapter().getItem(i);
            rows[i] = item.title + " " + item.detail;
        }
        return rows;
    }

    @Test
    public void streamsSatellitesSnrSpeedAndPositionAndColdStartRestartsTheFix() {
        GpsTestActivity gps = openGpsTest();
        // The rows come out sorted by each entry's last value, highest first (44, 30, 20, 10), and
        // the first value is shown as the PRN.
        paired.dashcam.gpsSatellites.clear();
        paired.dashcam.gpsSatellites.addAll(Arrays.asList(new int[]{7, 60, 40, 20}, new int[]{9, 30, 100, 44},
                new int[]{12, 45, 200, 30}, new int[]{23, 10, 300, 10}));
        paired.dashcam.glonassSatellites.clear();
        paired.dashcam.glonassSatellites.add(new int[]{70, 50, 90, 35});
        paired.dashcam.latitude = 44.5;
        paired.dashcam.longitude = 26.25;
        paired.dashcam.speedKnots = 12.5;
        paired.dashcam.course = 90;
        AndroidHost.run(2500);

        assertTrue(paired.dashcam.gpsStreaming);
        assertEquals(Arrays.asList("PRN 09 44", "PRN 12 30", "PRN 07 20", "PRN 23 10"),
                Arrays.asList(rows(gps, R.id.tableViewGPS)));
        assertEquals(Arrays.asList("PRN 70 35"), Arrays.asList(rows(gps, R.id.tableViewGLONAS)));
        // SNR 26 equals the mean of the four GPS last values, (20 + 44 + 30 + 10) / 4 = 104 / 4.
        assertTrue(text(gps, R.id.labelSNR).startsWith("SNR = 26"));
        assertEquals("12.5", text(gps, R.id.labelSpeed));
        // Latitude 44.5 is shown as degrees and minutes: 44 degrees and 0.5 × 60 = 30.0000
        // minutes, so "4430.0000 N"; longitude 26.25 gives 026 degrees and 15 minutes, with a
        // padded degree field.
        assertEquals("4430.0000 N", text(gps, R.id.labelLatitude));
        assertTrue(text(gps, R.id.labelLongitude).matches("02615\\.0\\d{3} E"));

        gps.findViewById(R.id.buttonColdStart).performClick();
        AndroidHost.run(2000);
        assertEquals("Cold start messages sent", User.dialogMessage());
        // After a cold start the list is empty and the latitude reads "---" until the fix returns.
        assertEquals(0, rows(gps, R.id.tableViewGPS).length);
        assertEquals("---", text(gps, R.id.labelLatitude));
        // the receiver finds the satellites again about 30 s after a cold start
        AndroidHost.run(30000);
        assertEquals(4, rows(gps, R.id.tableViewGPS).length);
        assertEquals("4430.0000 N", text(gps, R.id.labelLatitude));

        // Leaving the screen must stop the stream on the dashcam.
        gps.onBackPressed();
        AndroidHost.run(500);
        assertFalse(paired.dashcam.gpsStreaming);
    }

    @Test
    public void aColdStartWithoutAnswerOrWithAnErrorReplyFails() {
        GpsTestActivity gps = openGpsTest();
        AndroidHost.run(1000);

        // Silenced, the cold start has no dialog at 1900 ms and the failure message by 2100 ms;
        // with an error reply armed instead, it fails within 100 ms.
        paired.dashcam.silent.add("G");
        gps.findViewById(R.id.buttonColdStart).performClick();
        AndroidHost.run(1900);
        assertNull(User.dialogMessage());
        AndroidHost.run(200);
        assertEquals("Cold start messages fails", User.dialogMessage());
        User.answers(DialogInterface.BUTTON_POSITIVE);

        paired.dashcam.silent.clear();
        paired.dashcam.failNext.put("G", "error.rc_gps.cmd");
        gps.findViewById(R.id.buttonColdStart).performClick();
        AndroidHost.run(100);
        assertEquals("Cold start messages fails", User.dialogMessage());
    }
}
