/*
 * Builds card entries from FTP listing entries and phone copies from real files, then checks what
 * each one derives from its name, size and folder. It also checks how a card entry finds its copy.
 * The copies known to the app are static state, so every test empties them first. The second test
 * fills them by loading the album from disk before it builds the card entries that should match.
 */
package ro.fentara.forddashcam.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamFile;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamMediaFile;

/** How the names of the card's files and of their copies on the phone are read. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    /**
     * The public DCIM folder that copies go into; each kind has its own subfolder below it.
     */
    private File album;

    @Before
    public void noCopiesYet() {
        album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Ford DashCam");
        // The known copies are static and outlive a test, so without this a copy found by one test
        // would make another test's card entry report itself saved.
        DashcamMediaFile.setDashcamFilesCache(new ArrayList<>());
    }

    /** An entry of the card's listing, recorded on 2 Jan 2024 at 15:30:45. */
    private static DashcamFile onCard(String folder, String name, long size) {
        FTPFile entry = new FTPFile();
        entry.setName(name);
        entry.setSize(size);
        // The calendar uses UTC and clear() zeroes the milliseconds and every unset field, so the
        // timestamp is exactly the one set and does not depend on the machine's zone or clock.
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.clear();
        time.set(2024, Calendar.JANUARY, 2, 15, 30, 45);
        entry.setTimestamp(time);
        // The folder goes into the remote directory, so the folder and the name's suffix are all
        // that sets an entry's kind.
        return new DashcamFile(entry, "/DCIM/100MEDIA/FORD/" + folder + "/", "FORD-CAM");
    }

    @Test
    public void aCardFilesNameGivesItsKindItsThumbnailAndWhereItsCopyGoes() {
        // The extra 5 bytes make the size 3145733, which must still show as "3 MB".
        DashcamFile video = onCard("VIDEO", "20240102153045_video.MP4", 3 * 1048576 + 5);

        assertEquals(DashcamFile.FILE_TYPE.VIDEO, video.getFileType());
        assertEquals("20240102153045_video", video.getFileName());
        assertEquals("/DCIM/100MEDIA/FORD/VIDEO/20240102153045_video.MP4", video.getFileURL());
        assertEquals("3 MB", video.getFileSize());
        // The date reads day/month/year and the hour stops at minutes, so the 45 seconds of the
        // timestamp are dropped.
        assertEquals("02/01/2024 15:30", video.getFileDate() + " " + video.getFileHour());
        // The copy keeps the card name and extension and adds an underscore plus the timestamp's
        // minute, hour, day, month and year, in the kind's album folder.
        assertEquals(new File(album, "Video/20240102153045_video_301502012024.MP4").getPath(), video.getFilePath());
        assertFalse(video.isSaved());

        // A .THM with the same base name as the video reports the same file name, which is how a
        // thumbnail pairs with its video.
        DashcamFile thumbnail = onCard("VIDEO", "20240102153045_video.THM", 9000);
        assertEquals(DashcamFile.FILE_TYPE.THUMBNAIL, thumbnail.getFileType());
        assertEquals(video.getFileName(), thumbnail.getFileName());
        // 9000 bytes is 8.79 KB, shown as "8 KB", so the fraction is cut rather than rounded.
        assertEquals("8 KB", thumbnail.getFileSize());

        assertEquals(DashcamFile.FILE_TYPE.EVT, onCard("EVENT", "20240102153045_event.MP4", 1).getFileType());
        assertEquals(DashcamFile.FILE_TYPE.CRASH, onCard("CRASH", "20240102153045_crash.MP4", 1).getFileType());
        // Park recordings are typed SHOCK and their copies go to "Parking", a folder name that
        // differs from the card folder's.
        DashcamFile park = onCard("PARK", "20240102153045_park.MP4", 1);
        assertEquals(DashcamFile.FILE_TYPE.SHOCK, park.getFileType());
        assertEquals(new File(album, "Parking").getPath(), new File(park.getFilePath()).getParent());
        DashcamFile snapshot = onCard("SNAPSHOT", "20240102153045_image.JPG", 1);
        assertEquals(DashcamFile.FILE_TYPE.IMAGE, snapshot.getFileType());
        assertEquals(new File(album, "Snapshots").getPath(), new File(snapshot.getFilePath()).getParent());
        // A name without a known suffix stays UNKNOWN even in the VIDEO folder, so the folder
        // alone does not make a video.
        assertEquals(DashcamFile.FILE_TYPE.UNKNOWN, onCard("VIDEO", "20240102153045_other.MP4", 1).getFileType());
    }

    @Test
    public void aCopyOnThePhoneIsTypedByItsNameAndBelongsToTheCardFileOfThatNameAndSize() throws Exception {
        // The name carries the copy suffix that the card name lacks, and the folder matches the
        // event kind.
        File copy = new File(album, "Events/20240102153045_event_301502012024.MP4");
        copy.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(copy, "rw")) {
            // setLength gives the file its 2 MB size without writing data; the size must equal the
            // card entry's for the two to match.
            file.setLength(2 * 1048576);
        }
        DashcamMediaFile scanned = new DashcamMediaFile(copy);
        assertEquals(DashcamFile.FILE_TYPE.EVT, scanned.getFileType());
        // The remote name is the copy's name with the suffix and extension removed, so it equals
        // the card entry's file name.
        assertEquals("20240102153045_event", scanned.getRemoteFileName());
        assertEquals("2 MB", scanned.getFriendlySize());
        assertTrue(scanned.isSaved());

        // Loads the copies in the album into the cache that setUp emptied, so the card entries
        // built after this call find the copy; the progress callback is ignored.
        DashcamMediaFile.initializeMediaFileManager(progress -> { });
        DashcamFile event = onCard("EVENT", "20240102153045_event.MP4", 2 * 1048576);
        assertTrue(event.isSaved());
        assertEquals(copy.getPath(), event.getMediaFile().getLocalFilePath());
        // the card file is linked to the copy the loading found, not to a new one
        assertSame(event.getMediaFile(), onCard("EVENT", "20240102153045_event.MP4", 2 * 1048576).getMediaFile());
        // A name one second later has no copy, so the match needs the exact name and not only the
        // kind and size.
        assertFalse(onCard("EVENT", "20240102153046_event.MP4", 2 * 1048576).isSaved());
    }
}
