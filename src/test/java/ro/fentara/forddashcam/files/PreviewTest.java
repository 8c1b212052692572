/*
 * Records one file of a kind, opens its download screen from browse card and presses Play. Once
 * the next screen has been started, the file is checked as a video or as an image in the preview
 * screen. The video test drives play and pause, the 15 s jumps and the seek bar through the
 * shadowed player.
 */
package ro.fentara.forddashcam.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.ui.activities.browse_card_activity.BrowseCardViewActivity;
import ro.fentara.forddashcam.ui.activities.download_activity.DownloadViewActivity;
import ro.fentara.forddashcam.ui.activities.preview_activity.PreviewActivity;

/** Play on a file's download screen fetches it and opens it in the preview screen. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * The recorded card file, used to find where its copy was saved.
     */
    private File recorded;

    /** Play on the download screen of the card's one file of this kind: fetched, then previewed. */
    private PreviewActivity plays(String kind) {
        PairedDashcam paired = PairedDashcam.start();
        recorded = paired.card.record(kind);
        // 1 GiB of free space, so the download is not refused for lack of room.
        Screens.phoneHasFreeBytes(1L << 30);
        BrowseCardViewActivity browse = Screens.browsesTheCard(paired);
        ListView list = browse.findViewById(R.id.lvAllFiles);
        // The card holds only this file, so row 0 is the file of the requested kind.
        list.performItemClick(list.getChildAt(0), 0, 0);
        DownloadViewActivity download = AndroidHost.follow(DownloadViewActivity.class);
        download.findViewById(R.id.buttonPlay).performClick();
        // Waits in real time, up to 10 s, until the download ends and the preview screen has been
        // started.
        AndroidHost.await("the download", () -> shadowOf(AndroidHost.app()).peekNextStartedActivity() != null, 10000);
        return AndroidHost.follow(PreviewActivity.class);
    }

    private static String text(PreviewActivity preview, int id) {
        return ((TextView) preview.findViewById(id)).getText().toString();
    }

    @Test
    public void aVideoPlaysPausesJumps15SecondsAndFollowsTheSeekBar() {
        PreviewActivity preview = plays("video");
        VideoView video = preview.findViewById(R.id.vvPreviewVideo);
        ShadowVideoView player = shadowOf(video);
        // the clip's length, as the player reads it from the file
        player.setDuration(60000);
        // Lets the screen read the new duration and update its labels.
        AndroidHost.run(100);

        assertEquals(Screens.localCopy("Video", recorded).getPath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // 60000 ms shows as minutes and seconds: "01:00".
        assertEquals("01:00", text(preview, R.id.tvTotalTime));

        // The same button toggles, so the first press pauses the started video and the second
        // starts it again.
        preview.findViewById(R.id.ibPreviewPlay).performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        preview.findViewById(R.id.ibPreviewPlay).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        preview.findViewById(R.id.ibPreviewForward).performClick();
        preview.findViewById(R.id.ibPreviewForward).performClick();
        AndroidHost.run(100);
        // Two jumps of 15000 ms from 0 give 30000, shown as "00:30".
        assertEquals(30000, video.getCurrentPosition());
        assertEquals("00:30", text(preview, R.id.tvActualTime));
        preview.findViewById(R.id.ibPreviewBackward).performClick();
        // One jump back from 30000 gives 15000.
        assertEquals(15000, video.getCurrentPosition());

        SeekBar bar = preview.findViewById(R.id.sbVideoBar);
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // A touch down and up at three quarters of the bar's width sets the bar's progress.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * 3 / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, y, 0));
        assertEquals(bar.getProgress(), video.getCurrentPosition());
        // The video follows the bar to the same value, and that value lies past the 30 s reached
        // earlier.
        assertTrue(video.getCurrentPosition() > 30000);
    }

    @Test
    public void aSnapshotShowsAsAnImage() {
        PreviewActivity preview = plays("image");
        AndroidHost.run(100);

        assertEquals(View.VISIBLE, preview.findViewById(R.id.ivImagePreview).getVisibility());
        // A snapshot uses the image view, and the video view stays hidden.
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.vvPreviewVideo).getVisibility());
        assertEquals("640x360", Screens.picture(preview.getWindow().getDecorView(), R.id.ivImagePreview));
    }
}
