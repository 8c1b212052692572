// Stand-in for the dashcam (a device; not rebuilt: a plain stand-in that lets the app's code run):
// its SD card as files in a folder, served over FTP on 127.0.0.1 by Apache FtpServer, its Wi-Fi
// access point as the answer to the app's network request on Robolectric's connectivity shadows,
// and its live stream's port on 127.0.0.1.
package standin.dashcam;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ro.fentara.forddashcam.models.ftpclient.FtpClient;
import ro.fentara.forddashcam.preferences.PrefsHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The card: a folder with the dashcam's tree (/DCIM/100MEDIA/FORD/{VIDEO,EVENT,CRASH,PARK,SNAPSHOT}/
 * and /OTA/), served by FTP to user root / admin. A recording is a placeholder file named
 * yyyyMMddHHmmss_KIND.MP4 (snapshots .JPG, a real JPEG) with a JPEG thumbnail of the same base name
 * and the extension .THM beside it; the file's time is the one in its name. The card holds
 * CAPACITY_BYTES; its used space is the size of all its files, uploads to /OTA/ included.
 */
public class DashcamCard {

    private static final String MEDIA_DIR = "DCIM/100MEDIA/FORD";
    private static final String[] FOLDERS = {"VIDEO", "EVENT", "CRASH", "PARK", "SNAPSHOT"};
    private static final String OTA_DIR = "OTA";

    /**
     * A small card, so that recording can fill it: full after 63 videos with their thumbnails.
     */
    private static final long CAPACITY_BYTES = 64L * 1024 * 1024;
    private static final int VIDEO_BYTES = 1024 * 1024;

    /** The live stream's port: the app's stream address, rtsp://<host>/live, names none. */
    private static final int STREAM_PORT = 554;
    /** A player joins the stream at its next key frame; the encoder makes one a second. */
    private static final long KEY_FRAME_MILLIS = 1000;
    /** The stream's server, one for the machine as its port is; null while live view is off. */
    private static ServerSocket streamServer;

    private static boolean joinAnswer;
    /**
     * The application of the test that set joinAnswer: a later test starts with no answer.
     */
    private static Application joinAnswerApp;

    private final File root;
    private FtpServer ftpServer;
    private UserManager userManager;
    private BaseUser user;
    private int ftpPort;
    private long lastStamp;

    public DashcamCard(File root) {
        this.root = root;
        makeFolders();
    }

    public File root() {
        return root;
    }

    /**
     * Adds a recorded file (and its .THM thumbnail) under /DCIM/100MEDIA/FORD/<FOLDER>/ with a
     * name yyyyMMddHHmmss_kind; kind: "video","event","crash","park","image".
     */
    public File record(String kind) {
        String folder;
        switch (kind) {
            case "video":
                folder = "VIDEO";
                break;
            case "event":
                folder = "EVENT";
                break;
            case "crash":
                folder = "CRASH";
                break;
            case "park":
                folder = "PARK";
                break;
            case "image":
                folder = "SNAPSHOT";
                break;
            default:
                throw new IllegalArgumentException("no such recording: " + kind);
        }
        // Names carry the time to the second: a second recording within the same second is
        // dated one second later.
        long stamp = Math.max(System.currentTimeMillis() / 1000 * 1000, lastStamp + 1000);
        lastStamp = stamp;
        String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(stamp)) + "_" + kind;
        File dir = new File(root, MEDIA_DIR + "/" + folder);
        File file;
        if (kind.equals("image")) {
            file = new File(dir, name + ".JPG");
            writeJpeg(file, 640, 360);
            // the snapshot's screennail, which the phone fetches as /tmps
            writeJpeg(new File(root, "tmps"), 160, 90);
        } else {
            file = new File(dir, name + ".MP4");
            writePlaceholder(file, name);
        }
        File thumbnail = new File(dir, name + ".THM");
        writeJpeg(thumbnail, 160, 90);
        file.setLastModified(stamp);
        thumbnail.setLastModified(stamp);
        return file;
    }

    /**
     * Empties the card; the dashcam's folders are made anew, as the dashcam does after a format.
     */
    public void format() {
        delete(root);
        makeFolders();
    }

    public long capacityBytes() {
        return CAPACITY_BYTES;
    }

    public long freeBytes() {
        return Math.max(0, CAPACITY_BYTES - usedBytes(root));
    }

    /**
     * Recorded files on the card, thumbnails not counted.
     */
    public int fileCount() {
        int count = 0;
        for (String folder : FOLDERS) {
            File[] files = new File(root, MEDIA_DIR + "/" + folder).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.getName().endsWith(".THM")) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Full when one more video recording does not fit.
     */
    public boolean full() {
        return freeBytes() < VIDEO_BYTES;
    }

    /**
     * Apache FtpServer on 127.0.0.1 at a free port, user root / admin with the card as its home.
     */
    public void startFtp() {
        try {
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory listenerFactory = new ListenerFactory();
            listenerFactory.setServerAddress("127.0.0.1");
            listenerFactory.setPort(0);
            serverFactory.addListener("default", listenerFactory.createListener());

            PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
            userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
            userManager = userManagerFactory.createUserManager();
            user = new BaseUser();
            user.setName("root");
            user.setPassword("admin");
            user.setHomeDirectory(root.getAbsolutePath());
            user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
            userManager.save(user);
            serverFactory.setUserManager(userManager);

            ftpServer = serverFactory.createServer();
            ftpServer.start();
            Listener listener = serverFactory.getListener("default");
            ftpPort = listener.getPort();
        } catch (FtpException e) {
            throw new IllegalStateException("FTP server does not start", e);
        }
    }

    /**
     * Limits the card's FTP transfers to this many bytes per second each way, as the dashcam's
     * Wi-Fi does (0: no limit, as at the start); sessions opened from now on keep to it.
     */
    public void transferRate(int bytesPerSecond) {
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission(),
                new TransferRatePermission(bytesPerSecond, bytesPerSecond)));
        try {
            userManager.save(user);
        } catch (FtpException e) {
            throw new IllegalStateException("FTP user not saved", e);
        }
    }

    public int ftpPort() {
        return ftpPort;
    }

    public void stopFtp() {
        ftpServer.stop();
    }

    /**
     * Points the app's dashcam address setting at this machine (127.0.0.1 and ftpPort()), and the
     * app's FTP client too, which takes the address when a dashcam device is made.
     */
    public void pointAppHere() {
        PrefsHelper.getInstance().getmPrefs().edit()
                .putString("pref_dashcam_host", "127.0.0.1")
                .putInt("pref_dashcam_ftp_port", ftpPort)
                .commit();
        FtpClient.getIntstance().setHost("127.0.0.1");
        FtpClient.getIntstance().setPortNumber(ftpPort);
    }

    /**
     * Serves the live stream on 127.0.0.1 (the address pointAppHere gives the app) while the
     * dashcam's live view is on: a player that connects gets the stream's first data at the next
     * key frame, on the main looper's clock, and the connection is closed. No video is sent.
     */
    public static synchronized void stream(boolean on) {
        if (!on) {
            if (streamServer != null) {
                try {
                    streamServer.close();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                streamServer = null;
            }
            return;
        }
        if (streamServer != null) {
            return;
        }
        try {
            streamServer = new ServerSocket(STREAM_PORT, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("the stream's port is not free", e);
        }
        final ServerSocket server = streamServer;
        Thread accepting = new Thread(() -> {
            while (true) {
                final Socket player;
                try {
                    player = server.accept();
                } catch (IOException closed) {
                    return;
                }
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try (Socket connection = player) {
                        connection.getOutputStream().write("key frame\n".getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException gone) {
                        // the player left before the key frame
                    }
                }, KEY_FRAME_MILLIS);
            }
        }, "dashcam stream");
        accepting.setDaemon(true);
        accepting.start();
    }

    /**
     * The user accepts (or declines) the system's prompt to join a Wi-Fi network, on Robolectric's
     * Wi-Fi/connectivity shadows, for the rest of the running test: each request for a Wi-Fi
     * network with a WifiNetworkSpecifier (the join of an access point) made from now on, or still
     * waiting, is answered on the request's Handler, with the dashcam's network (onAvailable) if
     * the user accepts and the dashcam's access point is up under the network name and passphrase
     * asked for, else with onUnavailable, as the system does. Without this call such requests stay
     * unanswered. Needs the shadow AccessPoint (robolectric.properties:
     * shadows=standin.dashcam.DashcamCard$AccessPoint).
     */
    public static void wifiJoinSucceeds(boolean ok) {
        joinAnswer = ok;
        joinAnswerApp = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) joinAnswerApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        AccessPoint accessPoint = (AccessPoint) shadowOf(connectivityManager);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(AccessPoint.pending.keySet())) {
            accessPoint.answer(callback, AccessPoint.pending.get(callback));
        }
    }

    /**
     * ConnectivityManager with the dashcam's access point: requests for it are answered as
     * wifiJoinSucceeds says, and releasing the request that holds its network drops the network.
     */
    @Implements(ConnectivityManager.class)
    public static class AccessPoint extends ShadowConnectivityManager {

        /** The dashcam whose access point is in reach: the last one to switch its Wi-Fi on. */
        static Dashcam dashcam;
        /**
         * Access point requests not answered yet, with the Handler each answer goes to.
         */
        private static final Map<ConnectivityManager.NetworkCallback, Handler> pending = new HashMap<>();
        /** The network each access point request asks for. */
        private static final Map<ConnectivityManager.NetworkCallback, WifiNetworkSpecifier> asked = new HashMap<>();
        private static final Map<ConnectivityManager.NetworkCallback, Network> joined = new HashMap<>();
        private static int nextNetId = 100;

        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback networkCallback, Handler handler) {
            super.requestNetwork(request, networkCallback, handler);
            if (request.getNetworkSpecifier() instanceof WifiNetworkSpecifier) {
                asked.put(networkCallback, (WifiNetworkSpecifier) request.getNetworkSpecifier());
                Handler answerHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
                if (joinAnswerApp == RuntimeEnvironment.getApplication()) {
                    answer(networkCallback, answerHandler);
                } else {
                    pending.put(networkCallback, answerHandler);
                }
            }
        }

        @Implementation
        @Override
        protected void unregisterNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
            super.unregisterNetworkCallback(networkCallback);
            pending.remove(networkCallback);
            asked.remove(networkCallback);
            Network network = joined.remove(networkCallback);
            if (network != null) {
                removeNetwork(network);
            }
        }

        private void answer(final ConnectivityManager.NetworkCallback networkCallback, Handler handler) {
            pending.remove(networkCallback);
            final boolean ok = joinAnswer && inReach(asked.get(networkCallback));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A request released before the answer gets none.
                    if (!getNetworkCallbacks().contains(networkCallback)) {
                        return;
                    }
                    if (ok) {
                        Network network = ShadowNetwork.newInstance(nextNetId++);
                        addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                        setNetworkCapabilities(network, capabilities);
                        joined.put(networkCallback, network);
                        networkCallback.onAvailable(network);
                    } else {
                        // The system releases a request that ends this way.
                        unregisterNetworkCallback(networkCallback);
                        networkCallback.onUnavailable();
                    }
                }
            });
        }

        /** Whether the dashcam's Wi-Fi is on under the network name and passphrase of its preferences. */
        private static boolean inReach(WifiNetworkSpecifier specifier) {
            return dashcam != null && dashcam.wifiOn
                    && specifier.ssidPatternMatcher.match(dashcam.prefs.get("ambaPref.wifi.SSID"))
                    && ("\"" + dashcam.prefs.get("ambaPref.wifi.PASSWORD") + "\"").equals(specifier.wifiConfiguration.preSharedKey);
        }
    }

    private void makeFolders() {
        for (String folder : FOLDERS) {
            new File(root, MEDIA_DIR + "/" + folder).mkdirs();
        }
        new File(root, OTA_DIR).mkdirs();
    }

    private static void writePlaceholder(File file, String name) {
        byte[] data = new byte[VIDEO_BYTES];
        byte[] text = ("Placeholder video of the dashcam stand-in: " + name + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, data, 0, text.length);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException("card write fails: " + file, e);
        }
    }

    private static void writeJpeg(File file, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            throw new IllegalStateException("card write fails: " + file, e);
        }
    }

    private static long usedBytes(File dir) {
        long used = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                used += f.isDirectory() ? usedBytes(f) : f.length();
            }
        }
        return used;
    }

    private static void delete(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    delete(f);
                }
                f.delete();
            }
        }
    }
}
