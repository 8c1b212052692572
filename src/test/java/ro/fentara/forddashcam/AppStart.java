/*
 * Drives one full pass through the app's first screens. AndroidHost.boot resets the process state
 * first. AndroidHost.run then advances the main looper so timers and Bluetooth work can progress,
 * and AndroidHost.follow takes over each activity the app starts. screen() renders each resumed
 * activity into a PNG, and GraphicsMode NATIVE makes those drawings real pixels. Order and timing
 * matter: follow() takes only the next started activity and fails unless it is the expected class,
 * so each run() must last long enough for the app to start it.
 */
package ro.fentara.forddashcam;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ro.fentara.forddashcam.ui.activities.ble_pair_confirm.BlePairConfirmActivity;
import ro.fentara.forddashcam.ui.activities.ble_pair_info.BlePairInfoActivity;
import ro.fentara.forddashcam.ui.activities.ble_pair_wait.BlePairWaitActivity;
import ro.fentara.forddashcam.ui.activities.paired_dashcam.PairedDashCamActivity;
import ro.fentara.forddashcam.ui.activities.splash.SplashActivity;
import standin.dashcam.Dashcam;
import standin.dashcam.DashcamBle;

/**
 * The app's start on Robolectric: launches SplashActivity as the launcher would, runs the app to
 * the paired dashcams screen, adds the dashcam stand-in (on, in pairing mode) through the pairing
 * screens and writes a picture of each screen to target/screens/.
 * Run with: mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        AndroidHost.boot();
        // one dashcam stand-in, switched on in pairing mode
        new DashcamBle(new Dashcam("FORD-CAM-EE01", null), "AA:BB:CC:DD:EE:01").powerOn(true);
        // launch puts the splash in AndroidHost's back stack, so the follow calls below pause and
        // stop it as the app moves on.
        SplashActivity splash = AndroidHost.launch(SplashActivity.class);
        AndroidHost.run(500);
        screen(splash, "1-splash");
        // Together with the 500 ms before, 3.5 s of looper time pass; follow() below fails if the
        // splash has not started PairedDashCamActivity by then.
        AndroidHost.run(3000);
        PairedDashCamActivity paired = AndroidHost.follow(PairedDashCamActivity.class);
        AndroidHost.run(1000);
        screen(paired, "2-paired-dashcams");

        // the user adds the dashcam
        paired.getIbBarAddNewDevice().performClick();
        BlePairInfoActivity info = AndroidHost.follow(BlePairInfoActivity.class);
        AndroidHost.run(500);
        screen(info, "3-pair-info");
        info.findViewById(R.id.btnImReady).performClick();
        BlePairWaitActivity wait = AndroidHost.follow(BlePairWaitActivity.class);
        screen(wait, "4-pair-wait");
        // Three seconds of looper time let the wait screen move on; follow() expects the confirm
        // screen next.
        AndroidHost.run(3000);
        BlePairConfirmActivity confirm = AndroidHost.follow(BlePairConfirmActivity.class);
        AndroidHost.run(500);
        screen(confirm, "5-pair-confirm");
        confirm.findViewById(R.id.btnYes).performClick();
        // After the confirm tap, five seconds pass before the latest dialog is cast to
        // AlertDialog, so the last dialog shown by then must be one, and its positive button is
        // pressed.
        AndroidHost.run(5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.run(0);
        // With CLEAR_TOP and SINGLE_TOP on the intent, follow brings back the paired screen
        // already in the stack instead of building a new one.
        paired = AndroidHost.follow(PairedDashCamActivity.class);
        AndroidHost.run(1000);
        screen(paired, "6-paired-dashcam-connected");
    }

    /**
     * Draws the decor view into an ARGB_8888 bitmap of its laid-out size; a view with zero width
     * or height makes createBitmap throw.
     */
    static void screen(Activity activity, String name) throws IOException {
        System.out.println("showing: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result is ignored: mkdirs also returns false when the folder already exists, and a
        // folder that could not be made surfaces as a FileNotFoundException from the stream.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File(dir, name + ".png").getAbsolutePath());
    }
}
