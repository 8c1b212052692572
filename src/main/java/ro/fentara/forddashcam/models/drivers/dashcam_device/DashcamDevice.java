/*
 * Wraps one dashcam reached over a BLE peripheral and a WiFi link, and exposes them through one
 * object. The constructor gives the peripheral's socket to a set of remote controllers, one per
 * feature area, and then subscribes this object to that socket. Connect and disconnect callbacks
 * for that socket update the connected flag and post connected or disconnected events on the
 * default EventBus, with this device as the payload. The WiFi methods pass straight through to the
 * WIFILink created in the constructor, so they need no null checks.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import android.app.Activity;

import com.fo.ion.ble_library.events.Event;

import org.greenrobot.eventbus.EventBus;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocket;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocketListener;
import ro.fentara.forddashcam.models.drivers.wifi_link.WIFILink;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.utils.json.NSDictionary;

public class DashcamDevice implements SioSocketListener {

    private static final String TAG = "DashcamDevice";
    private static final boolean D = true;

    //Models
    private BleDashcamPeripheral bleLink;
    private WIFILink wifiLink;

    //Remote controllers
    private DashcamRCPref rcPref;         //Preferences remote controller
    private DashcamRCCard rcCard;         //Storage card remote controller
    private DashcamRCRec rcRec;           //Recording remote controller
    private DashcamRCDate rcDate;         //Date time remote controller
    private DashcamRCWifi rcWIFI;         //Wifi remote controller
    private DashcamRCLiveView rcLV;
    private DashcamRCDFU rcDFU;
    private DashcamRCSensor rcSensor;
    private DashcamRCGPS rcGPS;
    private DashcamRCFile rcFile;
    private boolean isBLELinkValid;
    /**
     * Mirrors the BLE socket state: set in the constructor if the peripheral is already connected,
     * then kept current by the socket callbacks below.
     */
    private boolean isBLELinkConnected;

    //Getter

    public DashcamRCPref getRcPref() {
        return rcPref;
    }

    public DashcamRCCard getRcCard() {
        return rcCard;
    }

    public DashcamRCRec getRcRec() {
        return rcRec;
    }

    public DashcamRCDate getRcDate() {
        return rcDate;
    }

    public DashcamRCLiveView getRcLV() {
        return rcLV;
    }

    public DashcamRCWifi getRcWIFI() {
        return rcWIFI;
    }

    public DashcamRCFile getRcFile() {
        return rcFile;
    }

    public DashcamRCDFU getRcDFU() {
        return rcDFU;
    }

    public DashcamRCSensor getRcSensor() {
        return rcSensor;
    }

    public DashcamRCGPS getRcGPS() {
        return rcGPS;
    }

    // Dedicated wrappers for ble operations
    public BleDashcamPeripheral getBleLink() {
        return bleLink;
    }

    public String getName() {
        // Falls back to a localized placeholder string when no peripheral is attached, so callers
        // always get a displayable name.
        if (bleLink != null) return bleLink.getName();
        else
            return AppHolder.getContext().getString(R.string.unknown_settingsviewcontroller);
    }

    public boolean isWIFILinkValid() {
        // wifiLink is assigned in the constructor and never reassigned, so this and the other WiFi
        // wrappers cannot hit a null link.
        return wifiLink.isLinkValid();
    }

    public boolean rebindWiFiRoute() {
        return wifiLink.rebindNetworkRoute();
    }

    public boolean is5GhzWiFiSupported() {
        return wifiLink.is5GHzBandSupported();
    }

    public boolean isMobileDataOn() {
        return wifiLink.isMobileNetworkOn();
    }

    public boolean isBLELinkValid() {
        return isBLELinkValid;
    }

    public boolean isBLELinkConnected() {
        return isBLELinkConnected;
    }

    public String getWiFiSSID() {
        return wifiLink.getSSID();
    }

    public String getWiFiPassword() {
        return wifiLink.getPassword();
    }

    //******************************************************************************************************************************************************//
    //                  C O N S T R U C T O R
    //******************************************************************************************************************************************************//

    public DashcamDevice(BleDashcamPeripheral bleLink) {
        this.bleLink = bleLink;
        // The WiFi link is given this device as its owner before any controller exists.
        this.wifiLink = new WIFILink(this);

        // Every remote controller except the file one shares the single BLE socket, so commands
        // from different controllers go over the same link.
        rcPref = new DashcamRCPref(this.bleLink.getSocket());
        rcCard = new DashcamRCCard(this.bleLink.getSocket());
        rcRec = new DashcamRCRec(this.bleLink.getSocket());
        rcDate = new DashcamRCDate(this.bleLink.getSocket());
        rcWIFI = new DashcamRCWifi(this.bleLink.getSocket());
        rcLV = new DashcamRCLiveView(this.bleLink.getSocket());
        rcDFU = new DashcamRCDFU(this.bleLink.getSocket()); //Firmware update
        rcSensor = new DashcamRCSensor(this.bleLink.getSocket());
        rcGPS = new DashcamRCGPS(this.bleLink.getSocket());
        // Built last because it needs the card controller created just above, plus the peripheral
        // name.
        rcFile = new DashcamRCFile(this.bleLink.getName(), rcCard);

        isBLELinkValid = true;
        isBLELinkConnected = false;

        //We must register device object as a listener for the ble link
        this.bleLink.getSocket().registerListener(this);
        // Covers a link that is already up when the object is built, so subscribers still get the
        // connected event.
        if (bleLink.isConnected()) {
            isBLELinkConnected = true;
            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_BLE_LINK_CONNECTED, this));
        }
    }

    @Override
    public void sioSocketDidConnect(SioSocket socket) {
        // Only events from this device's own BLE socket change state; callbacks from any other
        // socket are ignored.
        if (bleLink.getSocket().equals(socket)) {
            isBLELinkConnected = true;
            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_BLE_LINK_CONNECTED, this));
        }
    }

    @Override
    public void sioSocketDidDisconnect(SioSocket socket) {
        if (bleLink.getSocket().equals(socket)) {
            // Clears the flag before posting, so subscribers that query isBLELinkConnected() in
            // the handler see false.
            isBLELinkConnected = false;
            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_BLE_LINK_DISCONNECTED, this));
        }
    }

    /**
     * The data and authentication callbacks are required by the listener interface but do nothing
     * here.
     */
    @Override
    public void didReceiveData(SioSocket sioSocket, NSDictionary metaData) {

    }

    @Override
    public void didReceiveData(SioSocket sioSocket, byte[] rawData) {

    }

    @Override
    public void sioSocketDidAuthenticate(SioSocket sioSocket) {

    }

    @Override
    public void sioSocketDidFailToAuthenticate(SioSocket sioSocket) {

    }

    //******************************************************************************************************************************************************//
    //                  W I F I   L I N K   M E T H O D S
    //******************************************************************************************************************************************************//

    //Enable WiFi link
    public void enableWIFILink() {
        wifiLink.enableWIFILink();
    }

    public boolean isWiFiAdaptorEnabled() {
        return wifiLink.isWifiAdaptorEnabled();
    }

    public boolean enableWiFiAdaptor(Activity activity, int requestId) {
        return wifiLink.enableWiFiAdaptor(activity, requestId);
    }

    /**
     * Register and unregister are meant as a pair around the period in which WiFi link events
     * should be handled.
     */
    public void registerWIFILink() {
        wifiLink.eventRegister();
    }

    public void unregisterWIFILink() {
        wifiLink.eventUnregister();
    }

    /**
     * Delegates to the link's timeout stop, which is used here to cancel a pending WiFi connection
     * attempt.
     */
    public void stopPendingWifiConnections() {
        wifiLink.stopTimeout();
    }
}
