/*
 * Wraps the system WifiManager to read the current connection, turn WiFi on and join a WPA2 access
 * point by SSID. Each call goes straight to the WifiManager fetched at construction, so the app's
 * context must be available by then.
 */
package ro.fentara.forddashcam.models.drivers.wifi_link;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import ro.fentara.forddashcam.app.AppHolder;

public class DashCamWiFiManager {

    private static final boolean D = true;
    @SuppressWarnings("unused")
    private static final String TAG = DashCamWiFiManager.class.getSimpleName();
    private WifiManager wifiManager;


    public DashCamWiFiManager() {
        // Taken from the application context rather than from any shorter-lived context.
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
     * Returns whatever setWifiEnabled reports, which on newer Android releases can be false for
     * apps that target them.
     */
    public boolean enableWifi() {
        return wifiManager.setWifiEnabled(true);
    }

    /**
     * Joins the access point with its WPA2 passphrase; returns whether the join was started. From
     * Android Q on WifiManager refuses this to apps that target it: WiFiConnector requests the
     * network from ConnectivityManager instead.
     */
    public boolean connect(String ssid, String pass) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            return false;
        }
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and the passphrase wrapped in double quotes when they
        // are plain ASCII text.
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + pass + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int networkId = wifiManager.addNetwork(config);
        // Short-circuits in order: addNetwork returns -1 on failure, and enableNetwork and
        // reconnect run only if each earlier step succeeded.
        return networkId != -1 && wifiManager.enableNetwork(networkId, true) && wifiManager.reconnect();
    }
}
