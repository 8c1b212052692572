/*
 * Serves an empty temporary folder over FTP on localhost for each test and points the app's shared
 * FTP client at it. Each test then checks that a failing operation gives its handler exactly one
 * ERROR result carrying the server's reply. Progress callbacks are filtered out, so only end
 * results are counted.
 */
package ro.fentara.forddashcam.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.models.ftpclient.FTP_INFO;
import ro.fentara.forddashcam.models.ftpclient.FtpClient;
import ro.fentara.forddashcam.models.ftpclient.Ftp_Handler;
import standin.dashcam.DashcamCard;

/** How the FTP client ends an operation that does not succeed. */
@RunWith(RobolectricTestRunner.class)
public class FtpClientTest {

    /**
     * The local FTP server; a fresh one serves a new temporary folder in each test.
     */
    private DashcamCard card;
    private FtpClient client;
    /**
     * A temporary file that exists before the download, so the last check shows that the failed
     * download removes it.
     */
    private File local;

    /** The results one operation's handler got, in order: "COMPLETE", "ERROR <text>". */
    private static final class Results implements Ftp_Handler {
        final List<String> got = new ArrayList<>();

        @Override
        public void onResult(FTP_INFO info, Object data) {
            // Progress may arrive any number of times, so it is dropped and the list holds only
            // end results.
            if (info != FTP_INFO.FTP_PROGRESS) {
                got.add(info == FTP_INFO.FTP_COMPLETE ? "COMPLETE" : "ERROR " + data);
            }
        }

        Results awaited() {
            // Polls in real time for up to 10 s, because the client reports from its own thread.
            // The size is read right after the first result, so only a second result already
            // delivered by then would fail the count.
            AndroidHost.await("the FTP result", () -> !got.isEmpty(), 10000);
            return this;
        }
    }

    @Before
    public void cardServed() throws Exception {
        card = new DashcamCard(Files.createTempDirectory("card").toFile());
        card.startFtp();
        // The client is shared, so every setting is written again here; the wrong password of one
        // test would otherwise leak into the next.
        client = FtpClient.getIntstance();
        client.setHost("127.0.0.1");
        client.setPortNumber(card.ftpPort());
        client.setUserName("root");
        client.setUserPassword("admin");
        local = File.createTempFile("copy", ".MP4");
    }

    @After
    public void cardStopped() {
        // Stops the server so its port and thread do not carry over into later tests.
        card.stopFtp();
    }

    @Test
    public void aRefusedLoginEndsInAnErrorWithTheServersReply() {
        client.setUserPassword("wrong");

        Results listing = new Results();
        client.listResources("/DCIM/100MEDIA/FORD/VIDEO/", listing);

        assertEquals(1, listing.awaited().got.size());
        // 530 is FTP's reply for a login that was not accepted; the assertion message shows the
        // whole result if it differs.
        assertTrue(listing.got.get(0), listing.got.get(0).startsWith("ERROR 530"));
    }

    @Test
    public void aMissingFileEndsInAnErrorAndLeavesNoLocalFile() {
        Results download = new Results();
        // The served folder is empty, so the remote path does not exist and the server answers
        // 550.
        client.getFile(local.getPath(), "/DCIM/100MEDIA/FORD/VIDEO/20240102153045_video.MP4", download);

        assertEquals(1, download.awaited().got.size());
        assertTrue(download.got.get(0), download.got.get(0).startsWith("ERROR 550"));
        assertFalse(local.exists());
    }
}
