/*
 * Checks copying card files to the phone. The single-file test downloads from a file's screen,
 * compares the copy in the local Video folder byte for byte, and checks the repeat-download and
 * delete prompts. The batch test copies two of three rows and marks only those saved. The last
 * test leaves mid-download and expects no copy. Each test gives the phone 1L << 30 bytes free.
 */
package ro.fentara.forddashcam.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.User;
import ro.fentara.forddashcam.ui.activities.browse_card_activity.BrowseCardViewActivity;
import ro.fentara.forddashcam.ui.activities.download_activity.DownloadViewActivity;

/** Copying the card's files to the phone: one from its download screen, a batch from the list. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void theDownloadScreenDownloadsAndAsksBeforeDownloadingAgainOrDeleting() throws Exception {
        PairedDashcam paired = PairedDashcam.start();
        File video = paired.card.record("video");
        Screens.phoneHasFreeBytes(1L << 30);
        BrowseCardViewActivity browse = Screens.browsesTheCard(paired);
        ListView list = browse.findViewById(R.id.lvAllFiles);

        list.performItemClick(list.getChildAt(0), 0, 0);
        DownloadViewActivity download = AndroidHost.follow(DownloadViewActivity.class);
        download.findViewById(R.id.ibDownloadRequest).performClick();
        // Waits up to ten seconds of host time for any dialog message, which the next line expects
        // to be the downloaded one.
        AndroidHost.await("the download", () -> User.dialogMessage() != null, 10000);

        assertEquals(download.getString(R.string.file_downloaded), User.dialogMessage());
        User.answers(DialogInterface.BUTTON_POSITIVE);
        File copy = Screens.localCopy("Video", video);
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(View.VISIBLE, download.findViewById(R.id.buttonPlay).getVisibility());

        download.findViewById(R.id.ibDownloadRequest).performClick();
        assertEquals(download.getString(R.string.already_downloaded_downloadviewcontroller), User.dialogMessage());
        // The positive button dismisses the already-downloaded notice. On the delete question it
        // declines, so the card file still exists.
        User.answers(DialogInterface.BUTTON_POSITIVE);
        download.findViewById(R.id.ibDeleteRequest).performClick();
        assertEquals(download.getString(R.string.delete_the_file_downloadviewcontroller) + " " + Screens.name(video), User.dialogMessage());
        User.answers(DialogInterface.BUTTON_POSITIVE);
        AndroidHost.run(1000);
        assertTrue(video.exists());

        download.onBackPressed();
        AndroidHost.run(1000);
        assertTrue(download.isFinishing());
        // Back closes the screen, and the row it came from now shows the saved mark.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imageFileSaved).getVisibility());
    }

    @Test
    public void selectedFilesAreDownloadedOneAfterTheOtherAndMarkedSaved() throws Exception {
        PairedDashcam paired = PairedDashcam.start();
        File first = paired.card.record("video");
        File second = paired.card.record("video");
        File third = paired.card.record("video");
        Screens.phoneHasFreeBytes(1L << 30);
        BrowseCardViewActivity browse = Screens.browsesTheCard(paired);
        ListView list = browse.findViewById(R.id.lvAllFiles);

        browse.getIbBarSelectCheck().performClick();
        User.answers(DialogInterface.BUTTON_POSITIVE);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Rows 0 and 2 are selected, so the middle recording must end with no local copy and no
        // saved mark.
        list.performItemClick(list.getChildAt(2), 2, 2);
        browse.getIbBarDownloadFile().performClick();
        View progress = browse.findViewById(R.id.pbDownloading);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The progress bar is up as soon as the batch starts and gone once both copies are done.
        // No dialog is left after that.
        AndroidHost.await("both downloads", () -> progress.getVisibility() == View.GONE, 10000);

        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(Screens.localCopy("Video", first).toPath()));
        assertFalse(Screens.localCopy("Video", second).exists());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imageFileSaved).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.imageFileSaved).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.imageFileSaved).getVisibility());
        assertNull(User.dialogMessage());
    }

    @Test
    public void leavingDuringADownloadAsksThenStopsItWithoutACopy() {
        PairedDashcam paired = PairedDashcam.start();
        File video = paired.card.record("video");
        Screens.phoneHasFreeBytes(1L << 30);
        BrowseCardViewActivity browse = Screens.browsesTheCard(paired);
        ListView list = browse.findViewById(R.id.lvAllFiles);
        list.performItemClick(list.getChildAt(0), 0, 0);
        DownloadViewActivity download = AndroidHost.follow(DownloadViewActivity.class);
        // a Wi-Fi link's speed: the download takes 4 s
        paired.card.transferRate(256 * 1024);

        download.findViewById(R.id.ibDownloadRequest).performClick();
        AndroidHost.run(500);
        download.onBackPressed();
        assertEquals(download.getString(R.string.a_file_is_downloading_downloadviewcontroller), User.dialogMessage());
        // The positive button confirms leaving: the screen finishes and the transfer stops.
        User.answers(DialogInterface.BUTTON_POSITIVE);
        AndroidHost.run(500);
        assertTrue(download.isFinishing());
        // Waits until no local copy is found. After that, no dialog may be up and the row must
        // have no saved mark.
        AndroidHost.await("the download to stop", () -> !Screens.localCopy("Video", video).exists(), 5000);
        AndroidHost.run(500);

        assertNull(User.dialogMessage());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.imageFileSaved).getVisibility());
    }
}
