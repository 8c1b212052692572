package ro.fentara.forddashcam.files;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.PairedDashcam;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.User;
import ro.fentara.forddashcam.ui.activities.browse_card_activity.BrowseCardViewActivity;
import ro.fentara.forddashcam.ui.activities.remote_control_view.RemoteControlViewActivityFFmpeg;
import ro.fentara.forddashcam.ui.activities.wifi_link_activity.WIFILinkActivity;
import standin.dashcam.DashcamCard;

/** What the user does and sees on the file screens. */
final class Screens {

    private Screens() {
    }

    /**
     * From the paired list: the remote control, browse card, the Wi-Fi link screen's Continue (the
     * phone joins the dashcam's access point), then the card's files as the browse screen lists
     * them once their thumbnails are in.
     */
    static BrowseCardViewActivity browsesTheCard(PairedDashcam paired) {
        return browsesTheCard(paired.openRemoteControl());
    }

    static BrowseCardViewActivity browsesTheCard(RemoteControlViewActivityFFmpeg remote) {
        DashcamCard.wifiJoinSucceeds(true);
        remote.findViewById(R.id.ibBrowseCard).performClick();
        WIFILinkActivity link = AndroidHost.follow(WIFILinkActivity.class);
        link.findViewById(R.id.btnContinue).performClick();
        AndroidHost.run(3000);
        BrowseCardViewActivity browse = AndroidHost.follow(BrowseCardViewActivity.class);
        awaitNoDialog("the card's files and thumbnails");
        return browse;
    }

    /**
     * Select, select all (each answered with OK), then download: every file on the card is copied
     * to the phone.
     */
    static void downloadsEverything(BrowseCardViewActivity browse) {
        phoneHasFreeBytes(1L << 30);
        browse.getIbBarSelectCheck().performClick();
        User.answers(DialogInterface.BUTTON_POSITIVE);
        browse.getIbBarSelectCheck().performClick();
        User.answers(DialogInterface.BUTTON_POSITIVE);
        browse.getIbBarDownloadFile().performClick();
        View progress = browse.findViewById(R.id.pbDownloading);
        AndroidHost.await("the downloads", () -> progress.getVisibility() == View.GONE, 10000);
    }

    /** Waits, in real time for the app's FTP thread, until the screen's wait message is gone. */
    static void awaitNoDialog(String what) {
        AndroidHost.await(what, () -> User.dialogMessage() == null, 10000);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The texts of one view of each row shown, top first. */
    static String[] shown(AbsListView list, int id) {
        String[] texts = new String[list.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = text(list.getChildAt(i), id);
        }
        return texts;
    }

    /** Width x height of the picture the image view with that id shows, "none" without one. */
    static String picture(View row, int id) {
        Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return "none";
        }
        return ((BitmapDrawable) drawable).getBitmap().getWidth() + "x" + ((BitmapDrawable) drawable).getBitmap().getHeight();
    }

    /** The phone's own storage (where Android reports the free space of the app's data). */
    static void phoneHasFreeBytes(long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks * 2, blocks, blocks);
    }

    /** Where the app keeps its copy of a card file: the album folder of its kind, in DCIM. */
    static File localCopy(String folder, File onCard) {
        File[] found = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Ford DashCam/" + folder).listFiles((dir, n) -> n.startsWith(name(onCard) + "_"));
        return found == null || found.length != 1 ? new File("none") : found[0];
    }

    /** The file's name as the app lists it: its name on the card without the extension. */
    static String name(File file) {
        return file.getName().substring(0, file.getName().indexOf('.'));
    }
}
