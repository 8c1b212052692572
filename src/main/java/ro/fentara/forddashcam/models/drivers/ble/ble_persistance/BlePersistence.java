/*
 * Keeps a list of remembered BLE devices, each a map with a MAC under one key and a name under
 * another, cached in memory and mirrored as a Gson JSON string through PrefsHelper. getSavedMAC
 * loads the cache on first use and every other method reads through it. Each change edits that
 * cached list in place, then saveMACs rewrites the whole list. MAC and name lookups ignore case,
 * except in delUUID, which matches exactly.
 */
package ro.fentara.forddashcam.models.drivers.ble.ble_persistance;

import com.fo.ion.ble_library.logs.Logs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ro.fentara.forddashcam.preferences.PrefsHelper;

public class BlePersistence {
    private final String kBLE_PERSISTENCE_KEY_MAC = "kBLE_PERSISTENCE_KEY_MAC";
    private final String kBLE_PERSISTENCE_KEY_NAME = "kBLE_PERSISTENCE_KEY_NAME";
    private ArrayList <Map<String,String>> _mutableDevices;
    private static final String TAG = "BlePersistence";

    private static final BlePersistence ourInstance = new BlePersistence();


    public static synchronized BlePersistence getInstance() {
        return ourInstance;
    }

    /**
     * Returns the stored MACs in list order and skips entries without one, so [{MAC:"AA"},
     * {NAME:"x"}] gives ["AA"].
     */
    public String [] MACs() {

        Logs.i(TAG, "MACs()______ " );
        if(getSavedMAC()!=null) {
            ArrayList<String> devs = new ArrayList<>();

            for (Map<String, String> d : getSavedMAC()) {
                String i = d.get(kBLE_PERSISTENCE_KEY_MAC);
                if (i != null) {
                    devs.add(i);
                }

            }
            String[] strings = devs.toArray(new String[0]);
            return strings;
        }
        else
            return null;
    }
    public synchronized void addUUID(String MACstring, String name){
        Logs.i(TAG, "addUUID MACstring:" + MACstring + " , name: " + name);
        // Duplicates are checked ignoring case, so adding "aa:bb" when "AA:BB" is stored changes
        // nothing, not even the name.
        if (!isIdentifierStored(MACstring)){
            Map<String,String> lMAC = new HashMap<>();
            lMAC.put(kBLE_PERSISTENCE_KEY_MAC,MACstring);
            lMAC.put(kBLE_PERSISTENCE_KEY_NAME,name);
            getSavedMAC().add(lMAC);
            saveMACs(getSavedMAC());
        }
    }

    public synchronized void delUUID(String uuid){
        Logs.i(TAG, "delUUID____ MACstring:" + uuid );
        if(uuid==null){
            return;
        }
        Map<String,String> toRemove = null;
        for(Map<String,String> mac:getSavedMAC()){
            // Exact, case-sensitive match; only the first matching entry is removed.
            if(uuid.equals(mac.get(kBLE_PERSISTENCE_KEY_MAC))){
                toRemove= mac;
                break;
            }
        }
        // With no match this is remove(null), which drops only a null entry if one exists, and the
        // list is still saved.
        getSavedMAC().remove(toRemove);
        saveMACs(getSavedMAC());
    }
    public synchronized void clearAll(){
        getSavedMAC().clear();
        saveMACs(getSavedMAC());
    }


    public String nameForUUID(String uuidString){
        if(uuidString==null){
            return null;
        }
        for(Map<String,String> mac:getSavedMAC()){
            String i = mac.get(kBLE_PERSISTENCE_KEY_MAC);

            // Case-insensitive; the name of the first matching entry wins.
            if(i!= null && i.toLowerCase().equals(uuidString.toLowerCase())){
                return mac.get(kBLE_PERSISTENCE_KEY_NAME);
            }
        }
        return null;
    }



    public synchronized boolean isIdentifierStored(String MACstring){
        if(MACstring==null){
            return false;
        }
        boolean isStored = false;
        for(Map<String,String> mac:getSavedMAC()){
            String i = null;
            // Null entries are skipped rather than read.
            if(mac != null){
                i = mac.get(kBLE_PERSISTENCE_KEY_MAC);
            }

            if(i!= null && i.toLowerCase().equals(MACstring.toLowerCase())){
                isStored = true;
                break;
            }
        }
        return isStored;
    }

    public synchronized boolean isBleNameStored(String bleNameString){
        if(bleNameString==null){
            return false;
        }
        boolean isStored = false;
        for(Map<String,String> mac:getSavedMAC()){
            String i = null;
            if(mac != null){
                i = mac.get(kBLE_PERSISTENCE_KEY_NAME);
            }

            if(i!= null && i.toLowerCase().equals(bleNameString.toLowerCase())){
                isStored = true;
                break;
            }
        }
        return isStored;
    }
    private synchronized void saveMACs(ArrayList <Map<String,String>> MACs){
        Logs.i(TAG, "saveMACs :" + MACs);
        // The cache becomes this list. Passing null clears it without writing, so the next
        // getSavedMAC reloads from preferences.
        this._mutableDevices = MACs;
        if (_mutableDevices != null){
            Gson gson = new Gson();
            String json = gson.toJson(_mutableDevices);
            PrefsHelper.getInstance().setBlePersistence(json);
        }

    }

    public synchronized ArrayList <Map<String,String>> getSavedMAC(){
        // Loaded once; later calls return the same list object, which callers may edit directly.
        if (_mutableDevices == null){
            String blePersistence = PrefsHelper.getInstance().getBlePersistence();
            Type type = new TypeToken<ArrayList<Map<String,Object>>>(){}.getType();
            if (blePersistence != null){
                _mutableDevices = new Gson().fromJson(blePersistence, type);
            } else {
                // With nothing stored, saveMACs installs an empty list as the cache and writes it,
                // so later calls skip this branch.
                saveMACs(new ArrayList<>());
            }
        }

        return _mutableDevices;
    }
}
