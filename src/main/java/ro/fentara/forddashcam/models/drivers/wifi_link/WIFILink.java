package ro.fentara.forddashcam.models.drivers.wifi_link;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.provider.Settings;

import com.fo.ion.ble_library.events.Event;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.conversions.DataConversion;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.preferences.PrefsHelper;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.utils.time_util.Timeout;

/**
 * The phone's Wi-Fi link to one dashcam's access point. enableWIFILink runs one attempt: the
 * dashcam is given the phone's Wi-Fi password (PrefsHelper) when it has another one, its access
 * point is (re)started over the BLE remote control, then the phone joins it (WiFiConnector). The
 * outcome is posted on the EventBus: DASHCAM_EVT_WIFI_LINK_PROGRESS (text in description) along
 * the way, then DASHCAM_EVT_WIFI_LINK_VALID, DASHCAM_EVT_WIFI_LINK_INVALID (failed or timed out),
 * DASHCAM_EVT_WIFI_REQUEST_MANUAL_CONNECTION (the phone could not join by itself),
 * DASHCAM_EVT_WIFI_5G_IS_NOT_SUPPORTED, DASHCAM_EVT_WIFI_ADAPTOR_DISABLED or
 * DASHCAM_EVT_WIFI_LINK_CANCEL (BLE link lost). The remote control replies reach this object only
 * between eventRegister and eventUnregister.
 */
public class WIFILink implements WiFiConnectorListener {

    private static final String TAG = "WIFILink";
    private static final boolean D = true;

    /**
     * An attempt that has not brought the link up within this many milliseconds fails.
     */
    private static final long LINK_TIMEOUT = 60 * 1000;

    /**
     * Wi-Fi channels above this one are in the 5 GHz band.
     */
    private static final int MAX_CHANNEL_2_4GHZ = 14;

    private enum STATE {
        IDLE,
        WAIT_PASSWORD,
        WAIT_ACCESS_POINT,
        JOINING
    }

    private final DashcamDevice dashcamDevice;
    private final DashCamWiFiManager wiFiManager;
    private final WiFiConnector wiFiConnector;
    private final ConnectivityManager connectivityManager;
    private final Timeout timeout;

    private STATE state = STATE.IDLE;
    /**
     * Set once the joined link is seen connected, so its loss is reported.
     */
    private boolean linkUp;
    private boolean eventsRegistered;
    /**
     * The dashcam's password before an unconfirmed change, put back if the change is not confirmed.
     */
    private String previousPassword;

    public WIFILink(DashcamDevice dashcamDevice) {
        this.dashcamDevice = dashcamDevice;
        this.wiFiManager = new DashCamWiFiManager();
        this.wiFiConnector = new WiFiConnector(wiFiManager, this);
        this.connectivityManager = (ConnectivityManager) AppHolder.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.timeout = new Timeout() {
            @Override
            public void timeoutExpired() {
                if (D) Logs.w(TAG, "link timeout in state " + state);
                linkFails();
            }
        };
    }

    //******************************************************************************************************************************************************//
    //                  S T A T E
    //******************************************************************************************************************************************************//

    /**
     * True while the phone holds the requested network, or is connected to the dashcam's SSID
     * (for instance joined by hand in the system settings).
     */
    public boolean isLinkValid() {
        if (wiFiConnector.getNetwork() != null) {
            return true;
        }
        WifiInfo wifiInfo = wiFiManager.getWifiInfo();
        return wifiInfo != null
                && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED
                && ("\"" + getSSID() + "\"").equals(wifiInfo.getSSID());
    }

    /**
     * Binds the app's traffic to the dashcam's Wi-Fi network, which has no internet access and so
     * is not the default route while mobile data is on. False when no Wi-Fi network is up.
     */
    public boolean rebindNetworkRoute() {
        Network network = wiFiConnector.getNetwork();
        if (network == null) {
            network = findNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        }
        if (network == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return connectivityManager.bindProcessToNetwork(network);
        }
        return ConnectivityManager.setProcessDefaultNetwork(network);
    }

    public boolean is5GHzBandSupported() {
        return wiFiManager.getWifiManager().is5GHzBandSupported();
    }

    public boolean isMobileNetworkOn() {
        return findNetwork(NetworkCapabilities.TRANSPORT_CELLULAR) != null;
    }

    public String getSSID() {
        return dashcamDevice.getRcPref().wifiSSID;
    }

    public String getPassword() {
        return dashcamDevice.getRcPref().wifiPassword;
    }

    public boolean isWifiAdaptorEnabled() {
        return wiFiManager.isWifiEnabled();
    }

    /**
     * From Android Q on opens the system Wi-Fi panel, whose result comes back to the activity under
     * requestId; before Q switches the adaptor on. Returns whether the request went out.
     */
    public boolean enableWiFiAdaptor(Activity activity, int requestId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.startActivityForResult(new Intent(Settings.Panel.ACTION_WIFI), requestId);
            return true;
        }
        return wiFiManager.enableWifi();
    }

    //******************************************************************************************************************************************************//
    //                  L I N K   A T T E M P T
    //******************************************************************************************************************************************************//

    public void enableWIFILink() {
        stopAttempt();
        if (!wiFiManager.isWifiEnabled() && !wiFiManager.enableWifi()) {
            post(eEVENTS_APP.DASHCAM_EVT_WIFI_ADAPTOR_DISABLED);
            post(eEVENTS_APP.DASHCAM_EVT_WIFI_LINK_INVALID);
            return;
        }
        if (DataConversion.parseIntegerIos(dashcamDevice.getRcPref().wifiChannel) > MAX_CHANNEL_2_4GHZ && !is5GHzBandSupported()) {
            post(eEVENTS_APP.DASHCAM_EVT_WIFI_5G_IS_NOT_SUPPORTED);
            return;
        }
        timeout.start(LINK_TIMEOUT);
        String password = PrefsHelper.getInstance().getWiFiPassword();
        if (!password.equals(getPassword())) {
            if (D) Logs.v(TAG, "setting the phone's Wi-Fi password on the dashcam");
            state = STATE.WAIT_PASSWORD;
            postProgress(AppHolder.getContext().getString(R.string.please_wait));
            previousPassword = getPassword();
            dashcamDevice.getRcPref().wifiPassword = password;
            dashcamDevice.getRcPref().send_SET_WIFIPassword();
        } else if (!dashcamDevice.getRcWIFI().isWIFIReady()) {
            startAccessPoint();
        } else {
            join();
        }
    }

    /**
     * Stops the running attempt, if any: its timeout and a join still pending. A link already up
     * is kept.
     */
    public void stopTimeout() {
        stopAttempt();
    }

    public void eventRegister() {
        // EventBus refuses a second registration of the same object.
        if (!eventsRegistered) {
            eventsRegistered = true;
            EventBus.getDefault().register(this);
        }
    }

    public void eventUnregister() {
        if (eventsRegistered) {
            eventsRegistered = false;
            EventBus.getDefault().unregister(this);
        }
    }

    private void startAccessPoint() {
        if (D) Logs.v(TAG, "starting the dashcam's access point");
        state = STATE.WAIT_ACCESS_POINT;
        postProgress(AppHolder.getContext().getString(R.string.please_wait));
        dashcamDevice.getRcWIFI().send_WifiRestart();
    }

    private void join() {
        if (D) Logs.v(TAG, "joining " + getSSID());
        state = STATE.JOINING;
        postProgress(AppHolder.getContext().getString(R.string.connect_to_wifi) + " \"" + getSSID() + "\"");
        wiFiConnector.connect(getSSID(), getPassword());
    }

    private void linkFails() {
        stopAttempt();
        post(eEVENTS_APP.DASHCAM_EVT_WIFI_LINK_INVALID);
    }

    private void stopAttempt() {
        timeout.stop();
        if (state == STATE.JOINING) {
            wiFiConnector.cancel();
        }
        if (state == STATE.WAIT_PASSWORD) {
            dashcamDevice.getRcPref().wifiPassword = previousPassword;
        }
        state = STATE.IDLE;
    }

    @Override
    public void onWiFiStateUpdate(WifiInfo wifiInfo, NetworkInfo.DetailedState detailedState) {
        if (D) Logs.v(TAG, "Wi-Fi state " + detailedState + " in state " + state);
        switch (detailedState) {
            case CONNECTED:
                if (isLinkValid()) {
                    linkUp = true;
                    if (state == STATE.JOINING) {
                        timeout.stop();
                        state = STATE.IDLE;
                        rebindNetworkRoute();
                        post(eEVENTS_APP.DASHCAM_EVT_WIFI_LINK_VALID);
                    }
                }
                break;
            case FAILED:
                if (state == STATE.JOINING) {
                    stopAttempt();
                    post(eEVENTS_APP.DASHCAM_EVT_WIFI_REQUEST_MANUAL_CONNECTION);
                }
                break;
            case DISCONNECTED:
                // A loss during an attempt (the access point restarting) belongs to that attempt.
                if (linkUp && !isLinkValid()) {
                    linkUp = false;
                    if (state == STATE.IDLE) {
                        post(eEVENTS_APP.DASHCAM_EVT_WIFI_LINK_INVALID);
                    }
                }
                break;
            default:
                break;
        }
    }

    //EVENTS
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOccured(Event event) {
        if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_PASS_SET_COMPLETE && event.eventSource == dashcamDevice.getRcPref()) {
            if (state == STATE.WAIT_PASSWORD) {
                startAccessPoint();
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_PREF_WIFI_PASS_SET_FAILS && event.eventSource == dashcamDevice.getRcPref()) {
            if (state == STATE.WAIT_PASSWORD) {
                linkFails();
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_WIFI_RESTART_COMPLETE && event.eventSource == dashcamDevice.getRcWIFI()) {
            if (state == STATE.WAIT_ACCESS_POINT) {
                join();
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_WIFI_RESTART_FAILS && event.eventSource == dashcamDevice.getRcWIFI()) {
            if (state == STATE.WAIT_ACCESS_POINT) {
                linkFails();
            }
        } else if (event.eventType == eEVENTS_APP.DASHCAM_EVT_BLE_LINK_DISCONNECTED && event.data == dashcamDevice) {
            // Without the BLE link the dashcam cannot be driven, so the attempt is given up.
            if (state != STATE.IDLE) {
                stopAttempt();
                post(eEVENTS_APP.DASHCAM_EVT_WIFI_LINK_CANCEL);
            }
        }
    }

    private Network findNetwork(int transport) {
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(transport)) {
                return network;
            }
        }
        return null;
    }

    private void post(eEVENTS_APP eventType) {
        EventBus.getDefault().post(new Event(eventType, this, dashcamDevice));
    }

    private void postProgress(String text) {
        EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_WIFI_LINK_PROGRESS, this, dashcamDevice, text));
    }
}
