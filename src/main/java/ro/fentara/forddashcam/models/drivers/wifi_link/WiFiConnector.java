package ro.fentara.forddashcam.models.drivers.wifi_link;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import ro.fentara.forddashcam.app.AppHolder;

/**
 * Joins the phone to an access point and reports the connection to its WiFiConnectorListener, on
 * the main thread. From Android Q on the network is requested from ConnectivityManager with a
 * WifiNetworkSpecifier and the request is held for as long as the link is used: onAvailable
 * reports CONNECTED, onUnavailable (no such network, or the user declined it) FAILED, onLost
 * DISCONNECTED. Before Q it is joined through DashCamWiFiManager.connect and followed through the
 * network state broadcasts.
 */
public class WiFiConnector {

    private final DashCamWiFiManager wiFiManager;
    private final WiFiConnectorListener listener;
    private final ConnectivityManager connectivityManager;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver stateReceiver;
    private Network network;

    public WiFiConnector(DashCamWiFiManager wiFiManager, WiFiConnectorListener listener) {
        this.wiFiManager = wiFiManager;
        this.listener = listener;
        this.context = AppHolder.getContext().getApplicationContext();
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The network granted to the request (Android Q on); null before it comes or once it is lost.
     */
    public Network getNetwork() {
        return network;
    }

    /**
     * Drops any earlier request, then joins ssid with its WPA2 passphrase.
     */
    public void connect(String ssid, String password) {
        cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestNetwork(ssid, password);
        } else {
            watchNetworkState();
            if (!wiFiManager.connect(ssid, password)) {
                cancel();
                listener.onWiFiStateUpdate(null, NetworkInfo.DetailedState.FAILED);
            }
        }
    }

    /**
     * Releases the request (and so the network it holds) and stops following the state.
     */
    public void cancel() {
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        network = null;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void requestNetwork(String ssid, String password) {
        WifiNetworkSpecifier specifier;
        try {
            specifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(password)
                    .build();
        } catch (IllegalArgumentException | NullPointerException e) {
            // The builder refuses a missing or malformed SSID or passphrase (WPA2: 8 to 63 ASCII).
            listener.onWiFiStateUpdate(null, NetworkInfo.DetailedState.FAILED);
            return;
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network available) {
                network = available;
                listener.onWiFiStateUpdate(wiFiManager.getWifiInfo(), NetworkInfo.DetailedState.CONNECTED);
            }

            @Override
            public void onUnavailable() {
                // ConnectivityManager has already released a request that ends this way.
                networkCallback = null;
                network = null;
                listener.onWiFiStateUpdate(null, NetworkInfo.DetailedState.FAILED);
            }

            @Override
            public void onLost(Network lost) {
                network = null;
                listener.onWiFiStateUpdate(null, NetworkInfo.DetailedState.DISCONNECTED);
            }
        };
        connectivityManager.requestNetwork(request, networkCallback, mainHandler);
    }

    private void watchNetworkState() {
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                listener.onWiFiStateUpdate(wiFiManager.getWifiInfo(), networkInfo.getDetailedState());
            }
        };
        context.registerReceiver(stateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }
}
