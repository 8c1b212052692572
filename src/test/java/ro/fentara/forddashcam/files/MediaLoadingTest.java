/*
 * Downloads a video and a snapshot, then pads the thumbnail cache past its limit and restarts the
 * app from the splash screen. The splash is expected to load the two copies, moving its bar once
 * for each, and to cut the cache down to 1280 files. Then the card, browsed again, must mark both
 * files as saved.
 */
package ro.fentara.forddashcam.files;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.ui.activities.paired_dashcam.PairedDashCamActivity;
import ro.fentara.forddashcam.ui.activities.splash.SplashActivity;

/** The splash of the next start loads the copies on the phone and trims the thumbnail cache. */
@RunWith(RobolectricTestRunner.class)
public class MediaLoadingTest {

    @Test
    public void theNextStartLoadsTheCopiesAndKeepsAtMost1280CachedThumbnails() throws IOException {
        PairedDashcam paired = PairedDashcam.start();
        paired.card.record("video");
        paired.card.record("image");
        Screens.downloadsEverything(Screens.browsesTheCard(paired));
        File thumbnails = new File(AndroidHost.app().getCacheDir(), "thumbnails");
        // Starts from what the downloads already cached and adds files until there are 1285, five
        // over the limit.
        for (int i = thumbnails.list().length; i < 1285; i++) {
            new File(thumbnails, "thumbnail" + i).createNewFile();
        }

        // A restart drops the app's in-memory state, so the copies can only be known again by
        // loading them from disk.
        AndroidHost.restart();
        SplashActivity splash = AndroidHost.launch(SplashActivity.class);

        // the bar moves on for each copy loaded: 0 for the first, 50 for the second of two
        assertEquals(50, ((ProgressBar) splash.findViewById(R.id.pbSplash)).getProgress());
        // Five of the 1285 cached files are removed.
        assertEquals(1280, thumbnails.list().length);
        // The splash stays for a while before it opens the paired list.
        AndroidHost.run(3500);
        paired.list = AndroidHost.follow(PairedDashCamActivity.class);
        AndroidHost.run(2000);
        ListView list = Screens.browsesTheCard(paired).findViewById(R.id.lvAllFiles);
        // Each row's saved mark shows that the card file was matched to a copy loaded by the
        // splash.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imageFileSaved).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imageFileSaved).getVisibility());
    }
}
