package ro.fentara.forddashcam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import ro.fentara.forddashcam.ui.activities.paired_dashcam.PairedDashCamActivity;
import ro.fentara.forddashcam.ui.activities.remote_control_view.RemoteControlViewActivityFFmpeg;
import standin.dashcam.Dashcam;
import standin.dashcam.DashcamBle;
import standin.dashcam.DashcamCard;

/**
 * The app started with one dashcam stand-in added through the pairing screens, connected and
 * shown on the paired list; its card is served over FTP on loopback and the app points at it.
 */
public final class PairedDashcam {

    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    public final DashcamCard card;
    public final Dashcam dashcam;
    public final DashcamBle ble;
    public PairedDashCamActivity list;

    private PairedDashcam(DashcamCard card) {
        this.card = card;
        this.dashcam = new Dashcam("FORD-CAM-EE01", card);
        this.ble = new DashcamBle(dashcam, ADDRESS);
    }

    /** Boots the app, pairs the dashcam and waits on the paired list. */
    public static PairedDashcam start() {
        AndroidHost.boot();
        DashcamCard card;
        try {
            card = new DashcamCard(Files.createTempDirectory("dashcam-card").toFile());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        card.startFtp();
        card.pointAppHere();
        PairedDashcam paired = new PairedDashcam(card);
        paired.ble.powerOn(true);
        paired.list = User.pairs(User.opensTheApp());
        return paired;
    }

    /** Taps the connected dashcam on the paired list: its remote control opens. */
    public RemoteControlViewActivityFFmpeg openRemoteControl() {
        android.widget.ListView rows = list.findViewById(R.id.lvPairedDashcams);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        RemoteControlViewActivityFFmpeg remote = AndroidHost.follow(RemoteControlViewActivityFFmpeg.class);
        AndroidHost.run(3000);
        return remote;
    }

    /** The phone is on the dashcam's access point, joined by hand in the system's Wi-Fi settings. */
    public void wifiJoinedInTheSystemSettings() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(dashcam.prefs.get("ambaPref.wifi.SSID"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) AndroidHost.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    public File cardFolder(String folder) {
        return new File(card.root(), "DCIM/100MEDIA/FORD/" + folder);
    }
}
