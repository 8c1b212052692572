package ro.fentara.forddashcam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ro.fentara.forddashcam.ui.activities.paired_dashcam.PairedDashCamActivity;
import ro.fentara.forddashcam.ui.activities.splash.SplashActivity;

/**
 * The app's start on Robolectric: launches SplashActivity as the launcher would, runs the app to
 * the paired dashcams screen and writes a picture of each screen to target/screens/.
 * Run with: mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        AndroidHost.boot();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AndroidHost.run(500);
        screen(splash, "1-splash");
        AndroidHost.run(3000);
        PairedDashCamActivity paired = AndroidHost.follow(PairedDashCamActivity.class);
        AndroidHost.run(1000);
        screen(paired, "2-paired-dashcams");
    }

    static void screen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File(dir, name + ".png").getAbsolutePath());
    }
}
