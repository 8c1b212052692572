/*
 * Receives WiFiConnector state changes. wifiInfo may be null on failure or loss.
 */
package ro.fentara.forddashcam.models.drivers.wifi_link;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

public interface WiFiConnectorListener {
    void onWiFiStateUpdate(WifiInfo wifiInfo, NetworkInfo.DetailedState state);
}
