package ro.fentara.forddashcam.models.drivers.wifi_link;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import ro.fentara.forddashcam.app.AppHolder;

/**
 * Thin wrapper over the system WifiManager.
 */
public class DashCamWiFiManager {

    private static final boolean D = true;
    @SuppressWarnings("unused")
    private static final String TAG = DashCamWiFiManager.class.getSimpleName();
    private WifiManager wifiManager;


    public DashCamWiFiManager() {
        // Takes the service from the application context so it holds no shorter-lived context.
        wifiManager = (WifiManager) AppHolder.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public WifiInfo getWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Returns whether the request was accepted; newer Android versions refuse it for ordinary
     * apps.
     */
    public boolean enableWifi() {
        return wifiManager.setWifiEnabled(true);
    }

    public void connect(String ssid, String pass) {
        int sdkVersion = Build.VERSION.SDK_INT;
    }
}
