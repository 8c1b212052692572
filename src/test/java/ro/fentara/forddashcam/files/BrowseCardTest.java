/*
 * Checks the browse screen for a card holding one recording of each kind. The full list shows all
 * five, and each tab shows only its own file with a 160x90 thumbnail. The mode button swaps the
 * list for a grid with the same contents per tab, and the card label's usage text is fixed for ten
 * recordings.
 */
package ro.fentara.forddashcam.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.ui.activities.browse_card_activity.BrowseCardViewActivity;

/** The card's files as the browse screen shows them, per tab, in list and grid. */
@RunWith(RobolectricTestRunner.class)
public class BrowseCardTest {

    @Test
    public void eachTabListsItsFilesWithTheirThumbnailsInListAndGrid() {
        PairedDashcam paired = PairedDashcam.start();
        File video = paired.card.record("video");
        File event = paired.card.record("event");
        File crash = paired.card.record("crash");
        File park = paired.card.record("park");
        File snapshot = paired.card.record("image");

        BrowseCardViewActivity browse = Screens.browsesTheCard(paired);
        ListView list = browse.findViewById(R.id.lvAllFiles);
        GridView grid = browse.findViewById(R.id.gvAllFiles);
        // Before any tab is clicked, the list holds every file.
        assertEquals(5, list.getAdapter().getCount());

        int[] tabs = {R.id.llVideoSD, R.id.llEventSD, R.id.llCrashSD, R.id.llParkingSD, R.id.llSnapshotSD};
        File[] files = {video, event, crash, park, snapshot};
        for (int i = 0; i < tabs.length; i++) {
            browse.findViewById(tabs[i]).performClick();
            AndroidHost.run(100);
            // tabs and files are parallel arrays, so tab i must show exactly files[i]. The 100 ms
            // let the list refill after each click.
            assertArrayEquals(new String[]{Screens.name(files[i])}, Screens.shown(list, R.id.labelFileName));
            assertEquals("160x90", Screens.picture(list.getChildAt(0), R.id.imageThumbnail));
        }

        // After this click the grid is visible and the list is invisible, not gone.
        browse.getIbBarBatch_Normal_Mode().performClick();
        AndroidHost.run(100);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());
        for (int i = 0; i < tabs.length; i++) {
            browse.findViewById(tabs[i]).performClick();
            AndroidHost.run(100);
            assertEquals(1, grid.getChildCount());
            assertEquals("160x90", Screens.picture(grid.getChildAt(0), R.id.imageThumbnail));
        }
    }

    @Test
    public void theLabelShowsTheCardsUsageAndCapacity() {
        PairedDashcam paired = PairedDashcam.start();
        for (int i = 0; i < 10; i++) {
            paired.card.record("video");
        }

        BrowseCardViewActivity browse = Screens.browsesTheCard(paired);

        // The whole label is compared, so these rounded figures fix the format as well as the
        // usage reached after ten videos.
        assertEquals("Usage: 5% [ 0.01 GB of 0.06 GB ] Free space: 0.05 GB",
                ((TextView) browse.findViewById(R.id.labelCardState)).getText().toString());
    }
}
