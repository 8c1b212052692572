/*
 * Covers a dashcam already on the paired list: restoring it after a restart, deleting it by long
 * press, Bluetooth off and on, and its signal strength. Each test starts with paired(), which
 * boots the host, powers on a dashcam radio at a fixed address and takes a user through pairing,
 * so ble is set only after paired() has run. Rows are read through User.row, where column 0 holds
 * the name, column 1 the status and column 2 the signal.
 */
package ro.fentara.forddashcam.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.User;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.models.drivers.ble.ble_persistance.BlePersistence;
import ro.fentara.forddashcam.ui.activities.paired_dashcam.PairedDashCamActivity;
import standin.dashcam.Dashcam;
import standin.dashcam.DashcamBle;

/** A paired dashcam on the paired list: after a new start, deleted, across Bluetooth off/on, its signal. */
@RunWith(RobolectricTestRunner.class)
public class PairedDashcamsTest {

    /**
     * The address the dashcam radio uses; after deletion the store is checked for it.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:02";

    private final Dashcam dashcam = new Dashcam("FORD-CAM-EE02", null);
    /**
     * Created in paired(), which every test calls first.
     */
    private DashcamBle ble;

    /** A new user pairs the dashcam and is back on the paired list, which shows it connected. */
    private PairedDashCamActivity paired() {
        AndroidHost.boot();
        ble = new DashcamBle(dashcam, ADDRESS);
        ble.powerOn(true);
        return User.pairs(User.opensTheApp());
    }

    @Test
    public void aNewStartRestoresAndReconnectsThePairedDashcamWithoutPairing() {
        paired();

        // Restarts the host and drops the link, so the reconnection below can only come from the
        // stored pairing.
        AndroidHost.restart();
        assertFalse(ble.connected());
        PairedDashCamActivity paired = User.opensTheApp();
        // Two seconds for the app to restore the dashcam and reconnect without any pairing steps.
        AndroidHost.run(2000);

        assertEquals("FORD-CAM-EE02", User.row(paired, 0)[0]);
        assertEquals(paired.getString(R.string.ready), User.row(paired, 0)[1]);
        assertTrue(ble.connected());
    }

    @Test
    public void deletingTheDashcamUnbondsItAndRemovesItFromTheListAndTheStore() {
        PairedDashCamActivity paired = paired();

        ListView list = paired.findViewById(R.id.lvPairedDashcams);
        View row = list.getChildAt(0);
        // Sends only a press-down at the row's centre and no release, so holding it past the
        // long-press timeout fires a long press.
        long now = SystemClock.uptimeMillis();
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two hundred milliseconds past the system long-press timeout, so the long press has
        // surely fired.
        AndroidHost.run(ViewConfiguration.getLongPressTimeout() + 200);
        // The dialog that the long press shows names the dashcam.
        assertEquals("FORD-CAM-EE02", User.dialogMessage());
        // The negative button is the one that deletes here, as the checks below show.
        User.answers(DialogInterface.BUTTON_NEGATIVE);
        AndroidHost.run(2000);

        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, paired.findViewById(R.id.tvNoDashcams).getVisibility());
        assertFalse(ble.bonded());
        assertFalse(ble.connected());
        // Deleting also removes the address from the persistent store, so a restart would not
        // restore it.
        assertFalse(BlePersistence.getInstance().isIdentifierStored(ADDRESS));
    }

    @Test
    public void bluetoothOffShowsTheOverlayAndTheDashcamReconnectsWhenItComesBack() {
        PairedDashCamActivity paired = paired();
        View overlay = paired.findViewById(R.id.constraintBluetoothOff);

        // With the phone's Bluetooth off, the overlay appears and the link drops within a second.
        AndroidHost.bluetooth(false);
        AndroidHost.run(1000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(ble.connected());

        AndroidHost.bluetooth(true);
        AndroidHost.run(3000);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(ble.connected());
        assertEquals(paired.getString(R.string.ready), User.row(paired, 0)[1]);
    }

    @Test
    public void theListFollowsTheSignalStrength() {
        PairedDashCamActivity paired = paired();
        // Column 2 shows the signal strength in dB, starting at -55.
        assertEquals("-55dB", User.row(paired, 0)[2]);

        // Two seconds are enough for the list to show the new reading.
        ble.rssi(-85);
        AndroidHost.run(2000);
        assertEquals("-85dB", User.row(paired, 0)[2]);
    }
}
