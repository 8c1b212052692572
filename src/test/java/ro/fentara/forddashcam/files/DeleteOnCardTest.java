/*
 * Checks that deleting removes a recording and its thumbnail from the card and its row from the
 * browse list. This is tested first from a file's own download screen, then for two rows selected
 * in the list. thumbnail gives the .THM path that is checked beside each deleted recording.
 */
package ro.fentara.forddashcam.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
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

/** Deleting files on the card, with their thumbnails: one from its screen, a batch from the list. */
@RunWith(RobolectricTestRunner.class)
public class DeleteOnCardTest {

    private static File thumbnail(File file) {
        // The thumbnail is in the same folder as the recording, named by Screens.name of it plus
        // .THM.
        return new File(file.getParentFile(), Screens.name(file) + ".THM");
    }

    @Test
    public void aFileDeletedFromItsScreenLeavesTheCardAndTheList() {
        PairedDashcam paired = PairedDashcam.start();
        File deleted = paired.card.record("video");
        File kept = paired.card.record("video");
        BrowseCardViewActivity browse = Screens.browsesTheCard(paired);
        ListView list = browse.findViewById(R.id.lvAllFiles);

        list.performItemClick(list.getChildAt(0), 0, 0);
        DownloadViewActivity download = AndroidHost.follow(DownloadViewActivity.class);
        download.findViewById(R.id.ibDeleteRequest).performClick();
        // The negative button confirms the delete. The download screen then finishes, and one more
        // second lets the list drop the row.
        User.answers(DialogInterface.BUTTON_NEGATIVE);
        AndroidHost.await("the delete", download::isFinishing, 10000);
        AndroidHost.run(1000);

        assertFalse(deleted.exists());
        assertFalse(thumbnail(deleted).exists());
        assertTrue(kept.exists());
        assertArrayEquals(new String[]{Screens.name(kept)}, Screens.shown(list, R.id.labelFileName));
    }

    @Test
    public void selectedFilesAreDeletedFromTheCardAndTheList() {
        PairedDashcam paired = PairedDashcam.start();
        File first = paired.card.record("video");
        File kept = paired.card.record("event");
        File last = paired.card.record("image");
        BrowseCardViewActivity browse = Screens.browsesTheCard(paired);
        ListView list = browse.findViewById(R.id.lvAllFiles);

        browse.getIbBarSelectCheck().performClick();
        User.answers(DialogInterface.BUTTON_POSITIVE);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Rows 0 and 2 are the video and the image, in recording order, so the event in the middle
        // is the only file kept.
        list.performItemClick(list.getChildAt(2), 2, 2);
        browse.getIbBarDeleteFile().performClick();
        assertEquals(browse.getString(R.string.delete_the_selected_files), User.dialogMessage());
        User.answers(DialogInterface.BUTTON_NEGATIVE);
        // Waits for the delete's dialogs to close before checking the card and the list.
        Screens.awaitNoDialog("the deletes");

        assertFalse(first.exists());
        assertFalse(thumbnail(first).exists());
        assertFalse(last.exists());
        assertFalse(thumbnail(last).exists());
        assertTrue(kept.exists());
        assertArrayEquals(new String[]{Screens.name(kept)}, Screens.shown(list, R.id.labelFileName));
    }
}
