/*
 * Keeps the app's persistent settings and small bits of state in one private SharedPreferences
 * file, reached through a lazily created instance shared by the whole process. Every setter writes
 * through a single shared Editor, and all but one commit synchronously. Getters read straight from
 * the SharedPreferences with a per-key default, so a missing key yields that default rather than
 * an error. Besides plain flags, the file holds an error counter with two crash-log slots, a
 * JSON-encoded list of saved UUIDs, a single saved address, language choices, a Wi-Fi password
 * created on first read, and dashcam connection settings that fall back to built-in values.
 */
package ro.fentara.forddashcam.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.RandomStringUtils;

import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;

/**
 * implement Singleton pattern in order to query the preferances at any time from anywhere
 */
public class PrefsHelper {

    /**
     * Log tag, used when a Wi-Fi password is generated.
     */
    private static final String TAG = "PrefsHelper";

    private static final String PREFS_KEY_RECYCLE_CONNECTION = "pref_recycleconnection";

    private static final String PREFS_KEY_BG_SERVICE = "pref_bg_service";

    private static final String PREFS_KEY_FORCE_CLOSE_CONNECTION = "pref_forcecloseconnection";

    private static final String PREFS_KEY_GATT_AUTOCONNECT = "pref_gattautoconnect";

    private static final String PREFS_KEY_REFRESH_DEVICE_CACHE = "pref_refreshdevicecache";

    private static final String PREFS_KEY_BLE_PERSISTENCE = "pref_ble_persistence";

    private static final String PREFS_KEY_BLE_PERSISTENCE_2 = "pref_ble_persistence_2";

    private static final String PREFS_KEY_LANGUAGE = "pref_language";

    private static final String PREFS_KEY_SDL_LANGUAGE_DEBUG_ON = "pref_debug_on";

    private static final String PREFS_KEY_SDL_ONLY_APP_LANGUAGE = "pref_sdl_only_app_mode";

    private static final String PREFS_KEY_LAST_SYSTEM_LANGUAGE = "pref_last_system_language";

    private static final String PREFS_KEY_WIFI_PASWORD = "pref_wifi_password";

    private static final String PREFS_KEY_ONE_TIME_PERMISSION_RATIONALE = "pref_oneTimePermissionRationale";

    private static final String CRASHED_LOG = "crashlog";

    private static final String LAST_CRASHED_LOG = "last_crashlog";

    private static final String ERROR_NUMBER = "errorNumber";

    private static final String PREFS_KEY_LOCATION_NEVER_ASK_AGAIN = "pref_key_location_never_ask_again";

    private static final String PREFS_KEY_STORAGE_NEVER_ASK_AGAIN = "pref_key_storage_never_ask_again";

    /**
     * Name of the preferences file that holds every key above, so changing it leaves values
     * already stored out of reach.
     */
    private static final String PREFERENCE_NAME = "ford_dashcam_app";

    /**
     * Address of the dashcam on its own Wi-Fi network (FTP and the RTSP live stream) and its FTP
     * port. A stored value replaces the default, e.g. to point at a stand-in dashcam.
     */
    private static final String PREFS_KEY_DASHCAM_HOST = "pref_dashcam_host";

    /**
     * Key for an int override of the FTP port; it is read with getInt, so the value must be stored
     * as an int.
     */
    private static final String PREFS_KEY_DASHCAM_FTP_PORT = "pref_dashcam_ftp_port";

    private static final String DASHCAM_HOST = "192.168.42.1";

    private static final int DASHCAM_FTP_PORT = 21;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PrefsHelper sInstance;

    private SharedPreferences mPrefs;

    /**
     * One Editor shared by every setter, so edits put by one method are written by whichever
     * commit or apply runs next, even if another method calls it.
     */
    private SharedPreferences.Editor mEditor;

    private PrefsHelper(Context context) {
        // Uses the application context so the stored singleton does not hold on to the caller's
        // context.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; AppHolder.getContext()
     * must already return a usable context by the first call.
     */
    public static synchronized PrefsHelper getInstance() {
        if (sInstance == null) {
            sInstance = new PrefsHelper(AppHolder.getContext());
        }
        return sInstance;
    }

    /**
     * Gives callers direct access to the underlying preferences, bypassing the typed getters and
     * their defaults.
     */
    public SharedPreferences getmPrefs(){
        return mPrefs;
    }

    /**
     * Each connection flag pairs a committing setter with a getter; recycle connection and GATT
     * autoconnect default to false, while force close, refresh device cache and background service
     * default to true.
     */
    public void setRecycleConnection(boolean value) {
        mEditor.putBoolean(PREFS_KEY_RECYCLE_CONNECTION, value);
        mEditor.commit();
    }

    public boolean getOneTimePermissionRationale(){
        return mPrefs.getBoolean(PREFS_KEY_ONE_TIME_PERMISSION_RATIONALE, true);
    }

    public void setOneTimePermissionRationale(boolean value){
        mEditor.putBoolean(PREFS_KEY_ONE_TIME_PERMISSION_RATIONALE, value);
        // Unlike the other setters this uses apply, which returns at once and writes to disk in
        // the background; reads still see the new value immediately.
        mEditor.apply();
    }

    public boolean getRecycleConnection() {
        return mPrefs.getBoolean(PREFS_KEY_RECYCLE_CONNECTION, false);
    }

    public void setForceCloseConnection(boolean value) {
        mEditor.putBoolean(PREFS_KEY_FORCE_CLOSE_CONNECTION, value);
        mEditor.commit();
    }

    public boolean getForceCloseConnection() {
        return mPrefs.getBoolean(PREFS_KEY_FORCE_CLOSE_CONNECTION, true);
    }

    public void setGattAutoconnect(boolean value) {
        mEditor.putBoolean(PREFS_KEY_GATT_AUTOCONNECT, value);
        mEditor.commit();
    }

    public boolean getGattAutoconnect() {
        return mPrefs.getBoolean(PREFS_KEY_GATT_AUTOCONNECT, false);
    }

    public void setRefreshDeviceCache(boolean value) {
        mEditor.putBoolean(PREFS_KEY_REFRESH_DEVICE_CACHE, value);
        mEditor.commit();
    }

    public boolean getRefreshDeviceCache() {
        return mPrefs.getBoolean(PREFS_KEY_REFRESH_DEVICE_CACHE, true);
    }

    public void setBgService(boolean value) {
        mEditor.putBoolean(PREFS_KEY_BG_SERVICE, value);
        mEditor.commit();
    }

    public boolean getBgService() {
        return mPrefs.getBoolean(PREFS_KEY_BG_SERVICE, true);
    }

    /*
        error reporting
     */
    private void saveErrorNumber(int nb){
        mEditor.putInt(ERROR_NUMBER, nb);
        mEditor.commit();
    }

    /**
     * Returns 0 when no count has been stored yet.
     */
    public int getErrorNumber(){
      return mPrefs.getInt(ERROR_NUMBER,0);
    }

    public void resetErrorNumber(){
        saveErrorNumber(0);
    }

    /**
     * Reads then writes the count: a stored 2 becomes 3, and a missing key counts as 0, so the
     * first call stores 1.
     */
    public void incrementErrorNumber(){
        int cur_number = getErrorNumber();
        saveErrorNumber(++cur_number);
    }

    /**
     * Putting null removes the key, so getLastErrorLog returns null afterwards; the error count is
     * also reset to 0, and the log under the other key is kept.
     */
    public void clearLastErrorLog(){
        mEditor.putString(LAST_CRASHED_LOG, null);
        mEditor.commit();
        resetErrorNumber();
    }

    public String getLastErrorLog(){
        return mPrefs.getString(LAST_CRASHED_LOG, null);
    }

    /**
     * Writes the same text under both log keys in one commit; clearErrorLog empties only the
     * first, so the last log survives until clearLastErrorLog.
     */
    public void saveErrorLog(String log){
        mEditor.putString(CRASHED_LOG, log);
        mEditor.putString(LAST_CRASHED_LOG, log);
        mEditor.commit();
    }

    public void clearErrorLog(){
        mEditor.putString(CRASHED_LOG, null);
        mEditor.commit();
    }

    public String getErrorLog(){
        return mPrefs.getString(CRASHED_LOG, null);
    }
    /*
        Bluetooth persistence
     */

    private void saveUUIDs(ArrayList<String> value) {
        Gson gson = new Gson();
        // The whole list is stored as one JSON array string, e.g. ["a","b"], which replaces any
        // earlier list.
        String json_string = gson.toJson(value);
        mEditor.putString(PREFS_KEY_BLE_PERSISTENCE, json_string);
        mEditor.commit();
    }

    public ArrayList<String> getSavedUUID() {
        // A missing key gives null rather than an empty list, so callers must check for null;
        // otherwise the JSON array is parsed into a new, mutable ArrayList.
        if (mPrefs.contains(PREFS_KEY_BLE_PERSISTENCE)) {
            String json_string = mPrefs.getString(PREFS_KEY_BLE_PERSISTENCE, null);
            Gson gson = new Gson();
            String[] saved_uuids = gson.fromJson(json_string, String[].class);
            return new ArrayList<>(Arrays.asList(saved_uuids));
        } else {
            return null;
        }
    }

    public void addUUID(String new_uuid) {
        ArrayList<String> saved_uuid_list = getSavedUUID();
        // The first add on a missing key starts a new list.
        if (saved_uuid_list == null)
        {
            saved_uuid_list = new ArrayList<>();
        }
        // There is no duplicate check: adding a to [a, b] stores [a, b, a].
        saved_uuid_list.add(new_uuid);
        saveUUIDs(saved_uuid_list);
    }

    public void delUUID(String del_uuid) {
        ArrayList<String> saved_uuid_list = getSavedUUID();
        if (saved_uuid_list != null) {
            // Removes only the first match, so [a, b, a] minus a leaves [b, a]; with no stored
            // list nothing is written and the key stays absent.
            saved_uuid_list.remove(del_uuid);
            saveUUIDs(saved_uuid_list);
        }
    }

    /**
     * A single address kept under its own key, separate from the UUID list; passing null removes
     * it.
     */
    public void setBlePersistence(String ble_address) {
        mEditor.putString(PREFS_KEY_BLE_PERSISTENCE_2, ble_address);
        mEditor.commit();
    }

    public String getBlePersistence() {
        return mPrefs.getString(PREFS_KEY_BLE_PERSISTENCE_2, null);
    }

    /**
     * Works for any key in the file, including ones with no typed accessor here.
     */
    public boolean containsKey(String key) {
        return mPrefs.contains(key);
    }

    public void setLanguage(String text) {
        mEditor.putString(PREFS_KEY_LANGUAGE, text);
        mEditor.commit();
    }

    /**
     * Returns null when no language has been stored.
     */
    public String getLanguage() {
        return mPrefs.getString(PREFS_KEY_LANGUAGE, null);
    }

    public void setDebugON(boolean value) {
        mEditor.putBoolean(PREFS_KEY_SDL_LANGUAGE_DEBUG_ON, value);
        mEditor.commit();
    }

    public boolean getDebugON() {
        return mPrefs.getBoolean(PREFS_KEY_SDL_LANGUAGE_DEBUG_ON, false);
    }

    public void setOnlyAPPLanguage(boolean value) {
        mEditor.putBoolean(PREFS_KEY_SDL_ONLY_APP_LANGUAGE, value);
        mEditor.commit();
    }

    public boolean getOnlyAPPLanguage() {
        return mPrefs.getBoolean(PREFS_KEY_SDL_ONLY_APP_LANGUAGE, false);
    }

    public void setLastSystemLanguage(String text) {
        mEditor.putString(PREFS_KEY_LAST_SYSTEM_LANGUAGE, text);
        mEditor.commit();
    }

    public String getLastSystemLanguage() {
        return mPrefs.getString(PREFS_KEY_LAST_SYSTEM_LANGUAGE, null);
    }

    public void addWiFiPassword(String password){
        // Stores the password only when none exists, so it never overwrites; since getWiFiPassword
        // saves a generated one when the key is absent, a call made after any read has no effect.
        if(password != null && mPrefs.getString(PREFS_KEY_WIFI_PASWORD, null) == null) {
            mEditor.putString(PREFS_KEY_WIFI_PASWORD, password);
            mEditor.commit();
        }
    }

    public String getWiFiPassword(){
        String pass =  mPrefs.getString(PREFS_KEY_WIFI_PASWORD, null);
        if(pass == null){
            /*
                no stored password yet: generate one locally and keep it
             */
            pass = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
            Logs.v(TAG, "unique WiFi password generated localy");
            mEditor.putString(PREFS_KEY_WIFI_PASWORD,pass);
            mEditor.commit();
        }
        return pass;
    }

    public String getDashcamHost(){
        // Falls back to the built-in host when no override is stored.
        return mPrefs.getString(PREFS_KEY_DASHCAM_HOST, DASHCAM_HOST);
    }

    public int getDashcamFtpPort(){
        // Same fallback for the port, giving 21 when no override is stored.
        return mPrefs.getInt(PREFS_KEY_DASHCAM_FTP_PORT, DASHCAM_FTP_PORT);
    }

    /**
     * Only ever writes true; nothing in this class sets it back to false.
     */
    public void setLocationPermissionNeverAskAgain(){
        mEditor.putBoolean(PREFS_KEY_LOCATION_NEVER_ASK_AGAIN, true);
        mEditor.commit();
    }

    public boolean getLocationPermissionNeverAskAgain(){
        return mPrefs.getBoolean(PREFS_KEY_LOCATION_NEVER_ASK_AGAIN, false);
    }

    /**
     * As with location, only true is ever written here.
     */
    public void setStoragePermissionNeverAskAgain(){
        mEditor.putBoolean(PREFS_KEY_STORAGE_NEVER_ASK_AGAIN, true);
        mEditor.commit();
    }

    public boolean getStoragePermissionNeverAskAgain(){
        return mPrefs.getBoolean(PREFS_KEY_STORAGE_NEVER_ASK_AGAIN, false);
    }
}
