/*
 * Central holder of shared constants: a preference file name and key, integer request and result
 * codes, handler message codes for Bluetooth state, scanning and chat data, and string keys for
 * message data and saved connection info. All values are compile-time constants, so callers inline
 * them.
 */
package ro.fentara.forddashcam.app;

public class Constants {

    public static final String PREFERENCE_NAME = "ecg_btchatPref";
    public static final String PREFERENCE_KEY_BG_SERVICE = "BackgroundService";

    /**
     * Request codes are all distinct from one another (1, 8 to 18, 125 to 128); keep any new code
     * unique within this group.
     */
    public static final int REQUEST_DownloadViewActivity = 10;
    public static final int REQUEST_PreviewActivity = 11;
    public static final int REQUEST_WIFILinkActivityForBrowse = 12;
    public static final int REQUEST_WIFILinkActivityForFirmwareUpgrade = 13;
    public static final int REQUEST_WIFILinkActivityForLiveVew = 9;
    public static final int REQUEST_WIFI_APPLICATION_SETTINGS = 15;
    public static final int REQUEST_SettingsActivityFromBrowseCardActivity = 16;
    public static final int REQUEST_SettingsActivityFromWiFiLinkActivity = 17;
    public static final int REQUEST_RESET_BT_ADAPTOR = 18;
    public static final int REQUEST_ENABLE_WIFI = 8;
    public static final int RESULT_WIFI_REBIND_FAIL = 998;

    public static final int REQUEST_LOCATION_PERMISSION = 125;
    public static final int REQUEST_STORAGE_WRITE_PERMISSION = 126;
    public static final int REQUEST_STORAGE_READ_PERMISSION = 127;
    public static final int REQUEST_ACTION_APPLICATION_DETAILS_SETTINGS = 128;

    public static final int REQUEST_ENABLE_BT = 1;

    /**
     * Message codes are distinct within their own group, but some equal request codes (10 and 1),
     * so compare them only against other message codes.
     */
    public static final int MESSAGE_CMD_ERROR_NOT_CONNECTED = -50;

    public static final int MESSAGE_BT_STATE_INITIALIZED = 1;
    public static final int MESSAGE_BT_STATE_LISTENING = 2;
    public static final int MESSAGE_BT_STATE_CONNECTING = 3;
    public static final int MESSAGE_BT_STATE_CONNECTED = 4;
    public static final int MESSAGE_BT_STATE_DISCONNECTED = 5;
    public static final int MESSAGE_BT_STATE_ERROR = 10;

    public static final int MESSAGE_BT_SCAN_STARTED = 111;
    public static final int MESSAGE_BT_NEW_DEVICE = 112;
    public static final int MESSAGE_BT_SCAN_FINISHED = 113;

    public static final int MESSAGE_READ_CHAT_DATA = 201;

    // Message data keys
    public static final String SERVICE_HANDLER_MSG_KEY_DEVICE_NAME = "device_name";
    public static final String SERVICE_HANDLER_MSG_KEY_TOAST = "toast";
    public static final String SERVICE_HANDLER_MSG_KEY_DEVICE_ADDRESS = "device_address";

    /**
     * These preference keys share their string values with the message-data keys above, so the
     * same literal names a device in both places.
     */
    public static final String PREFERENCE_CONN_INFO_NAME = "device_name";
    public static final String PREFERENCE_CONN_INFO_ADDRESS = "device_address";

}
