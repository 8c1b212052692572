/*
 * Checks the rules the browse screen applies to a batch: select-all takes only the tab shown,
 * files already on the phone are refused, and a download needs free space of twice the batch size.
 * browses fills the paired, browse and list fields with a fresh pairing and the given recordings.
 * selects and the tests read those fields, so browses must run first.
 */
package ro.fentara.forddashcam.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.User;
import ro.fentara.forddashcam.ui.activities.browse_card_activity.BrowseCardViewActivity;
import ro.fentara.forddashcam.ui.activities.download_activity.DownloadViewActivity;

/** Which files a batch takes, and the phone's free space it needs. */
@RunWith(RobolectricTestRunner.class)
public class BatchRulesTest {

    private PairedDashcam paired;
    private BrowseCardViewActivity browse;
    private ListView list;

    private void browses(String... kinds) {
        paired = PairedDashcam.start();
        for (String kind : kinds) {
            paired.card.record(kind);
        }
        browse = Screens.browsesTheCard(paired);
        list = browse.findViewById(R.id.lvAllFiles);
    }

    /**
     * Enters select mode, dismisses its dialog, then clicks each row, passing the row index as
     * both position and id.
     */
    private void selects(int... rows) {
        browse.getIbBarSelectCheck().performClick();
        User.answers(DialogInterface.BUTTON_POSITIVE);
        for (int row : rows) {
            list.performItemClick(list.getChildAt(row), row, row);
        }
    }

    @Test
    public void selectAllTakesTheFilesOfTheTabShown() {
        browses("video", "event", "video");
        File[] videos = paired.cardFolder("VIDEO").listFiles((dir, name) -> name.endsWith(".MP4"));
        File event = paired.cardFolder("EVENT").listFiles((dir, name) -> name.endsWith(".MP4"))[0];

        browse.findViewById(R.id.llVideoSD).performClick();
        // The first click enters select mode. The second, once that dialog is dismissed, turns on
        // select all.
        browse.getIbBarSelectCheck().performClick();
        User.answers(DialogInterface.BUTTON_POSITIVE);
        browse.getIbBarSelectCheck().performClick();
        assertEquals(browse.getString(R.string.select_all_enabled), User.dialogMessage());
        User.answers(DialogInterface.BUTTON_POSITIVE);
        browse.getIbBarDeleteFile().performClick();
        // The negative button confirms the delete, as the missing videos show. The event survives
        // because only the video tab was selected.
        User.answers(DialogInterface.BUTTON_NEGATIVE);
        Screens.awaitNoDialog("the deletes");

        assertFalse(videos[0].exists());
        assertFalse(videos[1].exists());
        assertTrue(event.exists());
    }

    @Test
    public void filesAlreadyOnThePhoneAreNotDownloadedAgain() {
        // A first download from the file's own screen puts a copy on the phone. Back then returns
        // to the list before the batch try.
        browses("video");
        Screens.phoneHasFreeBytes(1L << 30);
        list.performItemClick(list.getChildAt(0), 0, 0);
        DownloadViewActivity download = AndroidHost.follow(DownloadViewActivity.class);
        download.findViewById(R.id.ibDownloadRequest).performClick();
        AndroidHost.await("the download", () -> User.dialogMessage() != null, 10000);
        User.answers(DialogInterface.BUTTON_POSITIVE);
        download.onBackPressed();
        AndroidHost.run(500);

        selects(0);
        browse.getIbBarDownloadFile().performClick();

        assertEquals(browse.getString(R.string.selected_files_have_already_been_saved), User.dialogMessage());
    }

    @Test
    public void aBatchNeedsTwiceItsSizeFreeOnThePhone() {
        browses("video", "video");
        selects(0, 1);

        // Two recordings of 1,048,576 bytes each make a 2 MiB batch, so twice that is 4,194,304
        // bytes. One 4096-byte block less must fail, and the exact amount must pass at 434.
        Screens.phoneHasFreeBytes(2 * 2 * 1048576 - 4096);
        browse.getIbBarDownloadFile().performClick();
        assertEquals(browse.getString(R.string.fail_to_download_dashcam_file) + browse.getString(R.string.phone_memory_is_full),
                User.dialogMessage());
        User.answers(DialogInterface.BUTTON_POSITIVE);
        AndroidHost.run(1000);
        // After the failure, no row is marked saved.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.imageFileSaved).getVisibility());

        Screens.phoneHasFreeBytes(2 * 2 * 1048576);
        browse.getIbBarDownloadFile().performClick();
        // Waiting on the second row and then checking the first shows that both were copied.
        AndroidHost.await("the downloads", () -> list.getChildAt(1).findViewById(R.id.imageFileSaved).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imageFileSaved).getVisibility());
    }
}
