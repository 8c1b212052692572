/*
 * Records a video, an event and a snapshot on the card, downloads them all, and opens browse local
 * from the remote control. It checks which copies each tab lists and the snapshot's thumbnail
 * size. The grid is checked to follow the same tab, and selecting rows and confirming the prompt
 * is checked to delete those copies from the phone.
 */
package ro.fentara.forddashcam.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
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
import ro.fentara.forddashcam.ui.activities.browse_local_view.BrowseLocalViewActivity;
import ro.fentara.forddashcam.ui.activities.remote_control_view.RemoteControlViewActivityFFmpeg;

/** The copies on the phone, as the remote control's browse local screen shows them. */
@RunWith(RobolectricTestRunner.class)
public class LocalCopiesTest {

    /**
     * The recorded card files; their names are what the rows show and how the copies are found in
     * the album.
     */
    private File video, event, snapshot;

    /** Downloads a video, an event and a snapshot, then opens browse local from the remote control. */
    private BrowseLocalViewActivity browsesLocalCopies() {
        PairedDashcam paired = PairedDashcam.start();
        video = paired.card.record("video");
        event = paired.card.record("event");
        snapshot = paired.card.record("image");
        RemoteControlViewActivityFFmpeg remote = paired.openRemoteControl();
        BrowseCardViewActivity browse = Screens.browsesTheCard(remote);
        Screens.downloadsEverything(browse);
        // Back to the remote control; the half second lets it resume before its browse local
        // button is pressed.
        browse.onBackPressed();
        AndroidHost.run(500);
        remote.findViewById(R.id.ibBrowseLocal).performClick();
        BrowseLocalViewActivity local = AndroidHost.follow(BrowseLocalViewActivity.class);
        AndroidHost.run(500);
        return local;
    }

    @Test
    public void eachTabListsItsCopiesInListAndGrid() {
        BrowseLocalViewActivity local = browsesLocalCopies();
        ListView list = local.findViewById(R.id.lvAllFiles);
        GridView grid = local.findViewById(R.id.gvAllFiles);
        // The screen opens on the tab of all kinds, so the three downloaded copies give three
        // rows.
        assertEquals(3, list.getChildCount());

        local.findViewById(R.id.llVideoLocal).performClick();
        AndroidHost.run(100);
        assertArrayEquals(new String[]{Screens.name(video)}, Screens.shown(list, R.id.labelFileName));
        local.findViewById(R.id.llEventLocal).performClick();
        AndroidHost.run(100);
        assertArrayEquals(new String[]{Screens.name(event)}, Screens.shown(list, R.id.labelFileName));
        local.findViewById(R.id.llCrashLocal).performClick();
        AndroidHost.run(100);
        // No crash was recorded, so the tab has no rows and shows the no-records label instead.
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, local.findViewById(R.id.tvNoRecords).getVisibility());
        local.findViewById(R.id.llSnapshotLocal).performClick();
        AndroidHost.run(100);
        assertArrayEquals(new String[]{Screens.name(snapshot)}, Screens.shown(list, R.id.labelFileName));
        // The snapshot's row shows a thumbnail decoded at 640 by 360.
        assertEquals("640x360", Screens.picture(list.getChildAt(0), R.id.imageThumbnail));

        // This button switches between list and grid; the grid keeps the snapshot tab that was
        // selected, so it shows one cell.
        local.getIbBarBatch_Normal_Mode().performClick();
        AndroidHost.run(100);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(1, grid.getChildCount());
        assertEquals("640x360", Screens.picture(grid.getChildAt(0), R.id.imageThumbnail));
        local.findViewById(R.id.llVideoLocal).performClick();
        AndroidHost.run(100);
        // The grid follows a tab change too: the video tab also has one copy.
        assertEquals(1, grid.getChildCount());
    }

    @Test
    public void selectedCopiesAreDeletedFromThePhone() {
        BrowseLocalViewActivity local = browsesLocalCopies();
        ListView list = local.findViewById(R.id.lvAllFiles);
        // localCopy gives a file named "none" unless exactly one copy matches, so these are looked
        // up while the copies are still there.
        File videoCopy = Screens.localCopy("Video", video);
        File snapshotCopy = Screens.localCopy("Snapshots", snapshot);

        local.getIbBarSelectCheck().performClick();
        // OK answers the dialog that entering select mode opens.
        User.answers(DialogInterface.BUTTON_POSITIVE);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // In the list of all kinds, rows 0 and 2 are the video and the snapshot, which the checks
        // below expect deleted.
        list.performItemClick(list.getChildAt(2), 2, 2);
        local.getIbBarDeleteFile().performClick();
        assertEquals(local.getString(R.string.delete_the_selected_files), User.dialogMessage());
        // The prompt's negative button is the one that deletes, as the checks below show.
        User.answers(DialogInterface.BUTTON_NEGATIVE);
        AndroidHost.run(500);

        assertFalse(videoCopy.exists());
        assertFalse(snapshotCopy.exists());
        assertTrue(Screens.localCopy("Events", event).exists());
        // The list is rebuilt without the deleted rows, leaving the event.
        assertArrayEquals(new String[]{Screens.name(event)}, Screens.shown(list, R.id.labelFileName));
    }
}
