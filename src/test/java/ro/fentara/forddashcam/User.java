package ro.fentara.forddashcam;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.ui.activities.ble_pair_confirm.BlePairConfirmActivity;
import ro.fentara.forddashcam.ui.activities.ble_pair_info.BlePairInfoActivity;
import ro.fentara.forddashcam.ui.activities.ble_pair_wait.BlePairWaitActivity;
import ro.fentara.forddashcam.ui.activities.paired_dashcam.PairedDashCamActivity;
import ro.fentara.forddashcam.ui.activities.splash.SplashActivity;

/** What the user does on the phone, through the app's screens. */
public final class User {

    private User() {
    }

    /** Opens the app from the launcher; it shows the paired dashcams. */
    public static PairedDashCamActivity opensTheApp() {
        AndroidHost.launch(SplashActivity.class);
        AndroidHost.run(3500);
        return AndroidHost.follow(PairedDashCamActivity.class);
    }

    /** Taps add, then "I'm ready" on the pairing info: the wait screen searches. */
    public static BlePairWaitActivity addsADashcam(PairedDashCamActivity paired) {
        paired.getIbBarAddNewDevice().performClick();
        BlePairInfoActivity info = AndroidHost.follow(BlePairInfoActivity.class);
        info.findViewById(R.id.btnImReady).performClick();
        return AndroidHost.follow(BlePairWaitActivity.class);
    }

    /** Adds the dashcam (which is on, in pairing mode) and confirms it: back on the paired list. */
    public static PairedDashCamActivity pairs(PairedDashCamActivity paired) {
        addsADashcam(paired);
        AndroidHost.run(3000);
        BlePairConfirmActivity confirm = AndroidHost.follow(BlePairConfirmActivity.class);
        AndroidHost.run(500);
        confirm.findViewById(R.id.btnYes).performClick();
        AndroidHost.run(5000);
        assertEquals(confirm.getString(R.string.dashcam_paired), dialogMessage());
        answers(DialogInterface.BUTTON_POSITIVE);
        PairedDashCamActivity list = AndroidHost.follow(PairedDashCamActivity.class);
        AndroidHost.run(1000);
        return list;
    }

    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void answers(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AndroidHost.run(0);
    }

    /** The texts a row of the paired list shows: name, state, signal. */
    public static String[] row(PairedDashCamActivity paired, int position) {
        ListView list = paired.findViewById(R.id.lvPairedDashcams);
        android.view.View row = list.getChildAt(position);
        return new String[]{text(row, R.id.tvDashCamName), text(row, R.id.tvDashCamState), text(row, R.id.tvItemRssi)};
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
