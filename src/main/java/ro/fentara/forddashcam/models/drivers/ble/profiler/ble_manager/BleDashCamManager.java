/*
 * Manages BLE dashcam peripherals on top of the FitbitGatt library. It receives GATT client
 * callbacks for discovery, scan start and stop, and adapter state, and turns them into
 * BleDashcamPeripheral instances held in two concurrent maps: paired devices keyed by
 * BluetoothDevice, and discovered devices keyed by name. Each peripheral reports back through
 * BlePeripheralListener. Pairing moves an instance from discovered to paired, while a failed
 * authentication or pairing closes it and records its name in a time-limited black list that later
 * discoveries consult. Every list change is announced by posting an Event on the default EventBus.
 * Turning Bluetooth off empties the paired map, and turning it on rebuilds it from addresses kept
 * in BlePersistence.
 */
package ro.fentara.forddashcam.models.drivers.ble.profiler.ble_manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;

import com.fitbit.bluetooth.fbgatt.AndroidDevice;
import com.fitbit.bluetooth.fbgatt.FitbitBluetoothDevice;
import com.fitbit.bluetooth.fbgatt.FitbitGatt;
import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattServerConnection;
import com.fitbit.bluetooth.fbgatt.Situation;
import com.fitbit.bluetooth.fbgatt.exception.BitGattStartException;
import com.fitbit.bluetooth.fbgatt.strategies.Strategy;
import com.fo.ion.ble_library.drivers.ble.ble_model.BlePeripheral;
import com.fo.ion.ble_library.drivers.ble.ble_model.BlePeripheralListener;
import com.fo.ion.ble_library.drivers.ble.ble_utils.ScanRecordLollipop;
import com.fo.ion.ble_library.drivers.ble.phone_strategy.strategy_manager.PhoneWithIssueManager;
import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;
import com.fo.ion.ble_library.utils.ByteUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.ble_model.DashcamDevicePROFILE;
import ro.fentara.forddashcam.models.drivers.ble.ble_persistance.BlePersistence;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral.BleDashcamPeripheral;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamMediaFile;

import timber.log.Timber;

/**
 * DashCamManager handles the stuff related to BLE communications protocol.
 * It discovers and connects the Dashcams, and holds two lists of them: paired and discovered device.
 * It also implements the BlePeripheralListener interface, to listen the events from all paired devices and to update them in the paired list, or to discover them.
 */
public class BleDashCamManager <T extends BlePeripheral> implements FitbitGatt.FitbitGattCallback, BlePeripheralListener {
    private static final String TAG = "BleDashCamManager";
    /**
     * When true, enterPairingMode and leavePairingMode log their transitions; as a constant true,
     * those lines always run.
     */
    private static final boolean D = true;

    /**
     * Passed with ACTION_REQUEST_ENABLE in askUserToEnableBluetoothIfNeeded, so the calling
     * activity can match it in onActivityResult.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH_CODE = 2008;
//    ***** BLE  *****
    final private String DASHCAM_SERVICE_UUID = "00E3969E-0386-7BBB-764E-8EF388DDEDE0";
    /**
     * Black list lifetime in milliseconds (30 s), checked lazily in isInBlackList. For an entry
     * stamped at 1000 ms, a lookup at 20000 ms gives 19000 ≤ 30000 and stays blocked, while a
     * lookup at 32000 ms gives 31000 > 30000, so the entry is removed and the device is allowed.
     */
    final private int BLACK_LIST_TIMEOUT = 30 * 1000;
    /**
     * Built lazily by getInstance and set back to null by shutDown, so the next getInstance
     * creates a manager with empty maps and an unset isInitialized flag.
     */
    private static BleDashCamManager ourInstance;
    private Context appContext;
    /**
     * Makes initializeBleManager register this listener and start the GATT client only once per
     * manager instance.
     */
    private AtomicBoolean isInitialized = new AtomicBoolean(false);
    private FitbitGatt mFitbitGatt = null;
    /**
     * Values are cast to T when stored, because peripherals arrive as BlePeripheral or
     * BleDashcamPeripheral.
     */
    private final ConcurrentHashMap<BluetoothDevice, T > pairedDevices = new ConcurrentHashMap<>();
    /**
     * Keyed by peripheral name, so two advertisers with the same name share one entry.
     */
    private final ConcurrentHashMap<String, BleDashcamPeripheral> discoveredDevices = new ConcurrentHashMap<>();
    /**
     * Records that pairing mode was requested, not that the library is actually scanning;
     * onBluetoothOn uses it to resume scanning and onScanStopped uses it to report an unexpected
     * stop.
     */
    private AtomicBoolean scanON = new AtomicBoolean(false);
    private AndroidDevice androidDevice = null;
    /**
     * Pairing failures per peripheral name, incremented in blePeripheralDidFailToPair and reset to
     * 0 in blePeripheralDidPaired.
     */
    private final ConcurrentHashMap<String, Integer> pairedFailedCountMaps = new ConcurrentHashMap<>();
    /**
     * Incremented by each of the four adapter state callbacks, so a full off, turning-on, on cycle
     * adds several counts, not one.
     */
    public int bt_adaptor_is_resetted = 0;
    /**
     * Each entry is a raw HashMap with keys "identifier" (device name), "mac" and "date" (a Long
     * in epoch milliseconds), built by addInBlackList.
     */
    private CopyOnWriteArrayList<HashMap> blackList;

    public AndroidDevice getAndroidDevice() {
        return androidDevice;
    }

    public ConcurrentHashMap<String, Integer> getPairedFailedCountsMaps() {
        return pairedFailedCountMaps;
    }

    public static BleDashCamManager<BleDashcamPeripheral> getInstance() {
        if (ourInstance == null) {
            ourInstance = new BleDashCamManager();
        }
        return ourInstance;
    }

    /**
     * mFitbitGatt is captured once here, whereas initializeBleManager, restorePeripherals and
     * shutDown call FitbitGatt.getInstance() directly.
     */
    private BleDashCamManager() {
        mFitbitGatt = FitbitGatt.getInstance();
        blackList = new CopyOnWriteArrayList<>();
        // A snapshot of the phone's Build fields, exposed through getAndroidDevice.
        androidDevice = gatherAndroidDeviceforThisPhone();
        Logs.v(TAG, androidDevice.toString());
    }


    /*****************************____PERIPHERAL LISTENER____**********************************/
    @Override
    public void blePeripheralDidUpdatSTATE(BlePeripheral blePeripheral) {
    }
    /**
     * This callback and the ones down to blePeripheralDidAuthenticate have empty bodies, so only
     * failures, pairing and disconnects change the manager's lists.
     */
    @Override
    public void blePeripheralDidEnterInRange(BlePeripheral blePeripheral) {
    }
    @Override
    public void blePeripheralDidExitFromRange(BlePeripheral blePeripheral) {
    }
    @Override
    public void blePeripheralDidEnterInPairingMode(BlePeripheral blePeripheral) {
    }
    @Override
    public void blePeripheralDidExitFromPairingMode(BlePeripheral blePeripheral) {
    }
    @Override
    public void blePeripheralDidConnet(final BlePeripheral blePeripheral) {
    }
    @Override
    public void blePeripheralDidUpdateRSSIdB(BlePeripheral blePeripheral) {
    }
    @Override
    public void blePeripheralDidUpdateRSSI(BlePeripheral blePeripheral) {
    }
    @Override
    public void blePeripheralDidDiscovered(BlePeripheral blePeripheral) {
    }
    @Override
    public void blePeripheralDidAuthenticate(BlePeripheral blePeripheral) {
    }
    @Override
    public void blePeripheralDidFailToAuthenticate(BlePeripheral blePeripheral) {
        // Only unpaired peripherals are rejected; a paired one that fails authentication stays in
        // the paired map untouched.
        if(!blePeripheral.isPaired()){
            addInBlackList((T)blePeripheral);
            discoveredDevices.remove(blePeripheral.getName());
            // Unregistering before close keeps any further callbacks from this instance from
            // reaching the manager. No discovered-list event is posted here; only addInBlackList's
            // black-list event is.
            blePeripheral.unregisterListener(this);
            blePeripheral.close();
            Logs.e(TAG, " +++++ BlePeripheral did fail to authenticate , remove from discovered devices list");
        }
    }
    @Override
    public void blePeripheralDidPaired(BlePeripheral blePeripheral) {
        // getInstance() returns ourInstance, which is this manager as long as shutDown has not
        // replaced it.
        getInstance().getPairedFailedCountsMaps().put(blePeripheral.getName(), 0);
        discoveredDevices.remove(blePeripheral.getName());
        // After the remove and put, the entry for this BluetoothDevice is exactly this instance,
        // replacing any earlier one restored for the same device.
        pairedDevices.remove(blePeripheral.getBtDevice());

        pairedDevices.put(blePeripheral.getBtDevice(), (T) blePeripheral);
        // Both events are posted because the peripheral has just moved from one list to the other.
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_CHANGED_IN_DISCOVERED_LIST));
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_CHANGED_IN_PAIRED_LIST));

    }
    @Override
    public void blePeripheralDidFailToPair(BlePeripheral blePeripheral) {
        if(!blePeripheral.isPaired()){
            // A name with no count starts at 0, so the first failure stores 1 and the second
            // stores 2.
            Integer count = getInstance().getPairedFailedCountsMaps().get(blePeripheral.getName());
            if(count == null)
                count = 0;

            getInstance().getPairedFailedCountsMaps().put(blePeripheral.getName(), ++count);
            // After counting, the rejection matches an authentication failure: black list, drop
            // from discovered, stop listening, close.
            addInBlackList((T)blePeripheral);
            discoveredDevices.remove(blePeripheral.getName());
            blePeripheral.unregisterListener(this);
            blePeripheral.close();
            Logs.e(TAG, " +++++ BlePeripheral did fail to pair , remove from discovered devices list");
        }
    }
    @Override
    public void blePeripheralDidFailToConnect(BlePeripheral blePeripheral) {
        Logs.e(TAG, " +++++ blePeripheralDidFailToConnect()___________________peripheral: \n" + blePeripheral);
        // A paired peripheral that fails to connect is left in the paired map with no retry from
        // here.
        if(!blePeripheral.isPaired()){
            blePeripheral.unregisterListener(this);
            blePeripheral.close();
            discoveredDevices.remove(blePeripheral.getName());
            Logs.e(TAG, " +++++ BlePeripheral fail to connect , remove from discovered devices list");
            EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_CHANGED_IN_DISCOVERED_LIST));
        }
    }
    @Override
    public void blePeripheralDidDisconnect(BlePeripheral blePeripheral) {

        // An unpaired peripheral is dropped for good, while a paired one is reconnected at once
        // through the same instance. Because of this, deleteDevice must unregister first.
        if(!blePeripheral.isPaired()){
            blePeripheral.unregisterListener(this);
            blePeripheral.close();
            discoveredDevices.remove(blePeripheral.getName());
            Logs.v(TAG, " +++++ BlePeripheral disconnected , remove from discovered devices list");
            EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_CHANGED_IN_DISCOVERED_LIST));
        }else {
            blePeripheral.connect();
        }
    }
    /*****************************___________________________**********************************/


    private synchronized boolean isInBlackList(String dashcamIdentifier) {

        // A null name is never treated as black-listed.
        if (dashcamIdentifier == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        HashMap savedEntry = null;
        // Repeated failures append duplicate entries for one name; only the first match in list
        // order is examined.
        for (HashMap entry : blackList) {
            String id = (String) entry.get("identifier");
            if (dashcamIdentifier.equals(id)) {
                savedEntry = entry;
                break;
            }
        }

        if (savedEntry != null) {
            Long time = (Long) savedEntry.get("date");
            // A missing date becomes -1, so now - time is larger than the timeout and the entry is
            // treated as expired.
            if (time == null) {
                time = -1L;
            }

            // entries older than the timeout expire
            if (now - time > BLACK_LIST_TIMEOUT) {
                // Only this one entry is removed, and the method returns false right away without
                // looking at later entries for the same name.
                blackList.remove(savedEntry);
                EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_CHANGED_IN_BLACK_LIST));
                return false;
            }

            return true;
        }

        return false;
    }


    /*****************************____BLE MANAGER STUFF____**********************************/




    public void initializeBleManager(Context context) {
        Logs.i(TAG, "initializeBleManager()______context: " + context +" ,isInitialized: " +isInitialized.get());
        if (!isInitialized.get()) {
            isInitialized.set(true);
            appContext = context;
            // The listener is registered before the client starts, so callbacks from the started
            // client reach this manager.
            FitbitGatt.getInstance().registerGattEventListener(this);
            // appContext, set just above, is the context that scanEnable later needs; pairing mode
            // should therefore only be entered after this method has run.
            FitbitGatt.getInstance().startGattClient(appContext);
        }

    }


    public synchronized List<T> pairedDashcams() {
        // Returns a copy, so callers can iterate while callbacks keep changing the map.
        return new ArrayList<>(pairedDevices.values());
    }

    public synchronized List<BleDashcamPeripheral> discoveredDevices() {
        return new ArrayList<>(discoveredDevices.values());
    }

    /**
     * A live read-only view: later additions and expirations show through it, and the HashMap
     * entries themselves are not wrapped.
     */
    public List<HashMap> blackList() {
        return Collections.unmodifiableList(blackList);
    }

    public void clearDiscoveredDevices() {
        // Each instance is closed and the map emptied, but listeners are not unregistered and no
        // event is posted.
        for (BleDashcamPeripheral device: discoveredDevices.values()) {
            device.close();
        }

        discoveredDevices.clear();
    }

    public void enterPairingMode() {
        // scanON makes repeated calls harmless; only the first call while off starts a scan.
        if (!scanON.get()) {
            if (D) {
                Logs.v(TAG, "Enter pairing mode");
            }

            scanON.set(true);
            scanEnable();
        }
    }

    public void leavePairingMode() {
        // Only turns scanning off if pairing mode was on; scanDisable also closes every discovered
        // peripheral.
        if (scanON.get()) {
            if (D) {
                Logs.v(TAG, "Leaving pairing mode");
            }
            scanON.set(false);
            scanDisable();
        }
    }

    public synchronized void addDeviceInBlackList(T dashcam) {
        Logs.v(TAG, "addDeviceInBlackList()_______________________: "+ dashcam);
        // Paired dashcams are ignored; only a discovered, unpaired one can be black-listed by
        // hand.
        if (!dashcam.isPaired()) {
            addInBlackList(dashcam);

            discoveredDevices.remove(dashcam.getName());
            dashcam.unregisterListener(this);
            dashcam.close();
            EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_CHANGED_IN_DISCOVERED_LIST));
            Logs.v(TAG, " +++++ BlePeripheral added to black list , remove from discovered devices list");
        }
    }

    public synchronized void deleteDevice(T fitbitPeripheral) {
        Logs.v(TAG, "deleteDevice()_______________________: "+ fitbitPeripheral);
        // Unregistering first matters: otherwise close could lead to blePeripheralDidDisconnect,
        // which reconnects paired peripherals. Deleting the persisted address keeps
        // restorePeripherals from rebuilding it after the next adapter restart.
        if (fitbitPeripheral.isPaired()) {
            fitbitPeripheral.unregisterListener(this);
            BlePersistence.getInstance().delUUID(fitbitPeripheral.getFitbitBluetoothDevice().getAddress());
            pairedDevices.remove(fitbitPeripheral.getFitbitBluetoothDevice().getBtDevice());
            fitbitPeripheral.close();
            // Removing the phone's bond means a later discovery of this device no longer takes the
            // bonded branch of onBluetoothPeripheralDiscovered.
            unpairDevice(fitbitPeripheral.getFitbitBluetoothDevice().getBtDevice());
            EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_CHANGED_IN_PAIRED_LIST));
            Logs.d(" +++++ BlePeripheral removed from paired devices list");
        }
    }

    public boolean isScanning() {
        return mFitbitGatt.isScanning();
    }


    public boolean isBluetoothOn() {
        return mFitbitGatt.isBluetoothOn();
    }

    public void askUserToEnableBluetoothIfNeeded(final Activity activity) {
        // Prompts the user only when the adapter is off; the answer arrives in the activity's
        // onActivityResult under REQUEST_ENABLE_BLUETOOTH_CODE.
        if ( !isBluetoothOn() ) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH_CODE);
        }
    }

//***********************************************************************



    public void registerGattEventListener(FitbitGatt.FitbitGattCallback listener) {
        // Both wrappers do nothing while mFitbitGatt is null.
        if (mFitbitGatt != null) {
            mFitbitGatt.registerGattEventListener(listener);
        }
    }

    public void unregisterGattEventListener(FitbitGatt.FitbitGattCallback listener) {
        if (mFitbitGatt != null) {
            mFitbitGatt.unregisterGattEventListener(listener);
        }
    }

    /**
     * Unpair the device - remove its bond from the phone
     * @param device - device to unpair
     */
    public void unpairDevice(BluetoothDevice device){
        Logs.i(TAG,"unpairDevice()"+device);
        try {
            // removeBond is looked up by reflection because BluetoothDevice does not expose it
            // publicly. Any exception is printed and swallowed, so the caller gets no signal about
            // whether the bond was removed.
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void shutDown() {
        Logs.i(TAG, "shutDown()!!!!!!!!!!!!!!!!!!!");
        // The manager stops listening first; then onBluetoothOff is called directly to stop
        // scanning, close and clear the paired peripherals and post the off events. Media caches
        // are then cleared before the library and both singleton references are released.
        unregisterGattEventListener(this);
        onBluetoothOff();
        DashcamMediaFile.resetMediaFilesCache();
        DashcamMediaFile.setDashcamFilesCache(null);
        FitbitGatt.getInstance().shutdown();
        FitbitGatt.setInstance(null);
        ourInstance = null;
    }


    private void addInBlackList(T d) {
        Logs.v(TAG, "addInBlackList()_______: "+ d);
        // Entries are keyed by the FitbitBluetoothDevice name, which is what isInBlackList
        // receives from getDashcamPeripheral.
        HashMap set = new HashMap();
        set.put("identifier", d.getFitbitBluetoothDevice().getName());
        set.put("mac", d.getFitbitBluetoothDevice().getAddress());
        set.put("date", System.currentTimeMillis());

        // Appended without checking for an existing entry, so the list can hold several entries
        // for one name.
        blackList.add(set);

        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_CHANGED_IN_BLACK_LIST));
    }


    private void scanEnable() {
        FitbitGatt manager = mFitbitGatt;
        // Order matters: the scanner is initialized, old filters are dropped, and a single
        // service-UUID filter with a null mask is set before the high-priority scan starts.
        manager.initializeScanner(appContext);
        manager.resetScanFilters();
        ParcelUuid uuid = ParcelUuid.fromString(DASHCAM_SERVICE_UUID);
        manager.addScanServiceUUIDWithMaskFilter(uuid, null);
        boolean scanStarted = manager.startHighPriorityScan(appContext);


        // On failure an event carrying an exception is posted, but scanON stays true, so
        // onBluetoothOn will try again.
        if (!scanStarted) {
            String errorMsg = "The scan didn't start, oh noes!!!!";
            Timber.e(errorMsg);
            EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_FAIL_TO_START_SCANNING, new Exception(errorMsg)));
        }
    }

    private void scanDisable() {
        FitbitGatt manager = mFitbitGatt;
        manager.cancelScan(appContext);

        // Discovered peripherals are closed but left in discoveredDevices.
        for (BlePeripheral device: discoveredDevices.values()) {
            device.close();
        }
    }

    /**
     * Reads the manufacturer-specific data stored under the given id in the parsed scan record as
     * a little-endian long. Returns -1 if the record cannot be parsed or has no such data.
     */
    private long getDashcamIdentifier(byte[] scanRecord) {
        ScanRecordLollipop rec = ScanRecordLollipop.parseFromBytes(scanRecord);

        if (rec == null) {
            return -1;
        }

        byte[] manufacturerSpecificData = rec.getManufacturerSpecificData(48815);
        if (manufacturerSpecificData != null) {
            return ByteUtils.byteArrayToLeLong(manufacturerSpecificData);
        }

        return -1;
    }


    private synchronized BleDashcamPeripheral getDashcamPeripheral(GattConnection device) {
        // Lookup order: the paired map by BluetoothDevice, then the discovered map by name. Only a
        // device in neither map is checked against the black list, so known devices are returned
        // even if black-listed.
        BleDashcamPeripheral tempDevice = (BleDashcamPeripheral) pairedDevices.get(device.getDevice().getBtDevice());
        if (tempDevice != null) {
            return tempDevice;
        }
        tempDevice = discoveredDevices.get(device.getDevice().getName());
        if (tempDevice != null) {
            return tempDevice;
        }

        if (isInBlackList(device.getDevice().getName())) {
            Logs.w(TAG, "########## Device " + device.getDevice().getName() + " ignored because it is in BlackList");
            return null;
        }

        // A new peripheral is registered with this manager before it is published, so its first
        // callbacks are not lost.
        tempDevice = new BleDashcamPeripheral(device);
        tempDevice.registerListener(this);
        if(discoveredDevices.get(device.getDevice().getName()) != null){
            Logs.e(TAG, "This peripheral is already in discovered list: "+ device);
        }
        discoveredDevices.put(tempDevice.getName(), tempDevice);
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_CHANGED_IN_DISCOVERED_LIST));

        return tempDevice;
    }

    private void restorePeripherals() {
        Logs.i(TAG, "+++++ restorePeripherals() ");
        Logs.v(TAG, "BlePersistence.getInstance().getSavedMAC().size : " + BlePersistence.getInstance().getSavedMAC().size());


        // The GATT client is started again for every saved address. An address with no connection
        // from the library is deleted from persistence and will not be restored later.
        for (String identifier : BlePersistence.getInstance().MACs()) {

            FitbitGatt.getInstance().startGattClient(AppHolder.getContext());
            GattConnection gattConnection = mFitbitGatt.getConnectionForAddress(identifier);

            if (gattConnection == null) {
                BlePersistence.getInstance().delUUID(identifier);
                continue;
            }

            didRestorePeripheral(gattConnection);

        }

    }


    private void didRestorePeripheral(GattConnection restoredGatt) {
        Logs.i(TAG, " +++++ didRestorePeripheral: " + restoredGatt.getDevice().getName());

        // A new peripheral is always built; the loop below only logs the current paired map.
        BleDashcamPeripheral peripheral = new BleDashcamPeripheral(restoredGatt);
        int i = 0;
        for (BluetoothDevice dev : pairedDevices.keySet()) {
            BleDashcamPeripheral p = (BleDashcamPeripheral) pairedDevices.get(dev);
            Logs.i(TAG, "\n pairedDevices list p index : " + (i++) + ", pairedDevices.Name: " + dev.getName() + " p Hash: " + p.hashCode());
        }

        // Connection or strategy runs only if the device was not already paired, so a second
        // restore of the same device does nothing.
        if (putDeviceInPairedList(peripheral)) {
            // A non-null strategy means this phone needs the background-scanner workaround; it
            // then handles the connection instead of a direct connect.
            Strategy executableStrategy = PhoneWithIssueManager.getInstance().getStrategyForPhoneAndSituation(Situation.START_BACKGROUND_PERIPHERAL_SCANNER_FOR_PRIVACY_ISSUE_PHONES, null);
            Logs.v(TAG, "executableStrategy: " + executableStrategy);

            if (executableStrategy == null) {

                peripheral.connect();
            } else {
                executableStrategy.applyStrategy(DashcamDevicePROFILE.UUID_DASHCAM_SERVICE_UUID);
            }

            EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_CHANGED_IN_PAIRED_LIST));
        }
    }


    /*
    * Adds the peripheral to the paired list unless its device is already there; returns true if added. */
    private boolean putDeviceInPairedList(BleDashcamPeripheral peripheral) {
        boolean putted = false;
        // containsKey on the BluetoothDevice key is the only guard against duplicate paired
        // entries, which is why callers that replace an instance remove the old key first.
        if(!pairedDevices.containsKey(peripheral.getBtDevice())){
            putted = true;
            pairedDevices.put(peripheral.getBtDevice(), (T) peripheral);
            Logs.i(TAG, "\n ADD new -->> pairedDevices list size:: " + pairedDevices.size() + ", pairedDevices.Name: " + peripheral.getName() + " p Hash: " + peripheral.hashCode() + "------>>\n" + peripheral);
            peripheral.registerListener(this);
        }
        return putted;
    }


    private AndroidDevice gatherAndroidDeviceforThisPhone() {
        final AndroidDevice android = new AndroidDevice.Builder()
                .device(Build.DEVICE)
                .deviceModel(Build.MODEL)
                .apiLevel(Build.VERSION.SDK_INT)
                .board(Build.BOARD)
                .bootloader(Build.BOOTLOADER)
                .brand(Build.BRAND)
                .display(Build.DISPLAY)
                .fingerprint(Build.FINGERPRINT)
                .hardware(Build.HARDWARE)
                .host(Build.HOST)
                .id(Build.ID)
                .manufacturerName(Build.MANUFACTURER)
                .product(Build.PRODUCT)
                .radioVersion(Build.getRadioVersion())
                .type(Build.TYPE)
                .build();
        return android;
    }

    /**
     * This method will be called when a peripheral is discovered.
     * @param bluetoothDevice connection to the discovered peripheral
     */
    @Override
    public void onBluetoothPeripheralDiscovered(GattConnection bluetoothDevice) {
        Logs.v(TAG, "onBluetoothPeripheralDiscovered()___________" + bluetoothDevice);
        isScanning();

        // Three cases: a bonded device is handled as a paired dashcam, an unusable advertiser is
        // only logged, and a connectable device in pairing mode becomes or reuses a discovered
        // peripheral.
        if (bluetoothDevice.getDevice().getBtDevice().getBondState() ==BluetoothDevice.BOND_BONDED) {
            Logs.v(TAG, "device is BONDED: " + bluetoothDevice);

            boolean identifierStored = BlePersistence.getInstance().isIdentifierStored(bluetoothDevice.getDevice().getAddress());
            // A bonded device whose address is not persisted is not adopted; the app is told
            // through an event carrying the name.
            if (identifierStored) {
                BleDashcamPeripheral dev = (BleDashcamPeripheral) pairedDevices.get(bluetoothDevice.getDevice().getBtDevice());
                if (dev == null) {

                    //try to restore the bonded peripheral again

                    if(bluetoothDevice.getDevice().getOrigin() == FitbitBluetoothDevice.DeviceOrigin.BONDED){
                        didRestorePeripheral(bluetoothDevice);
                    }

                } else {

                    //the device is paired but seen by scanning: with the privacy-issue strategy, replace a stale instance and connect from scanning
                    Strategy executableStrategy = PhoneWithIssueManager.getInstance().getStrategyForPhoneAndSituation(Situation.START_BACKGROUND_PERIPHERAL_SCANNER_FOR_PRIVACY_ISSUE_PHONES, null);
                    Logs.v(TAG, "executableStrategy: " + executableStrategy);

                    if(executableStrategy != null && bluetoothDevice.getDevice().getOrigin() == FitbitBluetoothDevice.DeviceOrigin.SCANNED)
                    {
                        Logs.v(TAG, "isConnectable(): " + bluetoothDevice.getDevice().isConnectable());
                        // The placeholder names "Unknown Device" and "Unknown Name" are skipped,
                        // as in the pairing-mode branch.
                        if(bluetoothDevice.getDevice().isConnectable()  && !bluetoothDevice.getDevice().getName().equals("Unknown Device") && !bluetoothDevice.getDevice().getName().equals("Unknown Name"))
                        {
                            BleDashcamPeripheral blePeripheral = (BleDashcamPeripheral) pairedDevices.get(bluetoothDevice.getDevice().getBtDevice());
                            Logs.d(TAG, "isConnected/connectionPending : "+blePeripheral.isConnected()+" / "+blePeripheral.getConnectionPending());

                            // The old instance is replaced only when it is neither connected nor
                            // has a connection pending, so a connection in progress is not
                            // interrupted.
                            if(!blePeripheral.isConnected()  && !blePeripheral.getConnectionPending())
                            {
                                Logs.w(TAG, "Is Huawei Phone try connect from scanning and remove old restored instance"+blePeripheral);

                                blePeripheral.unregisterListener(this);
                                // The old key must be removed first, or putDeviceInPairedList
                                // would find it and refuse the new instance.
                                pairedDevices.remove(bluetoothDevice.getDevice().getBtDevice());
                                BleDashcamPeripheral peripheral = new BleDashcamPeripheral(bluetoothDevice);
                                if (putDeviceInPairedList(peripheral))
                                {
                                    peripheral.connect();
                                    EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_CHANGED_IN_PAIRED_LIST));
                                }
                            }
                        }
                    }
                }
            } else {
                Logs.w(TAG, bluetoothDevice.getDevice().getName() + " : Device is Bonded, but adress is not stored in Paired List!!!!!!!!!");
                EventBus.getDefault().post(new Event(eEVENTS_BLE.EVT_BLE_DEVICE_BONDED_IN_PHONE_BUT_NOT_STORED_IN_APP_LIST, bluetoothDevice.getDevice().getName()));

            }

        } else if(!bluetoothDevice.getDevice().isConnectable() || bluetoothDevice.getDevice().getName().equals("Unknown Device") || bluetoothDevice.getDevice().getName().equals("Unknown Name") || !BlePeripheral.isPeripheralInPairingMode(bluetoothDevice.getDevice().getScanRecord())){
            Logs.w(TAG, "Discovered Peripheral is not connectable or is not in pairing mode : Name: "+bluetoothDevice.getDevice().getName()+", isConnectable:  "+bluetoothDevice.getDevice().isConnectable()+", isPeripheralInPairingMode: "+BlePeripheral.isPeripheralInPairingMode(bluetoothDevice.getDevice().getScanRecord()));
        }else {
            // the usual case: a connectable device in pairing mode
            BleDashcamPeripheral peripheral = getDashcamPeripheral(bluetoothDevice);
            // getDashcamPeripheral returns null only for a black-listed new device, which is then
            // neither stored nor connected.
            if (peripheral != null) {
                peripheral.connect();
            }
        }
    }

    /**
     * This method will be called when a peripheral is disconnected.
     * @param bluetoothDevice connection to the disconnected peripheral
     */
    public void onBluetoothPeripheralDisconnected(final GattConnection bluetoothDevice) {
        // Disconnects are handled through each peripheral's own blePeripheralDidDisconnect, not
        // here.
        Logs.i(TAG, "onBluetoothPeripheralDisconnected()___________" + bluetoothDevice );

    }


    /**
     * This method will be called to report the success of scan start.
     */
    @Override
    public void onScanStarted() {
        Logs.v(TAG, "onScanStarted()___________");
    }

    /**
     * This method will be called to report the scan stops by calling FitbitGatt.cancelScan(Context).
     */
    @Override
    public void onScanStopped() {
        Logs.v(TAG, "onScanStopped()___________");
        // scanON still being true means the stop was not requested by leavePairingMode, so it is
        // reported as a scanning timeout.
        if(scanON.get())
            EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_SCANNING_TIMEOUT, new Exception("Scanner stopped during scanning!!!")));

        // with the privacy-issue strategy, let it handle paired dashcams that are not connected
        Strategy executableStrategy = PhoneWithIssueManager.getInstance().getStrategyForPhoneAndSituation(Situation.START_BACKGROUND_PERIPHERAL_SCANNER_FOR_PRIVACY_ISSUE_PHONES, null);
        Logs.v(TAG, "executableStrategy: " + executableStrategy);
        if(executableStrategy != null){
            // applyStrategy runs once per paired dashcam that is not connected, always with the
            // same service UUID. With three paired and one connected, it runs twice.
            for (T peripheral: pairedDashcams()) {
                if( !peripheral.isConnected() )
                    executableStrategy.applyStrategy(DashcamDevicePROFILE.UUID_DASHCAM_SERVICE_UUID);
            }
        }
    }

    /**
     * onScannerInitError This method will be called when scanner init fails.
     * @param e BitGattStartException
     */
    @Override
    public void onScannerInitError(BitGattStartException e) {
        Logs.e(TAG, "onScannerInitError()___________" + e );
        // Scanner init failures reuse the fail-to-start event, so listeners see them the same way
        // as a scan that did not start.
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_FAIL_TO_START_SCANNING, e));
    }




    /**
     * This method will be called to report that the pending intent scan stopped.
     */
    @Override
    public void onPendingIntentScanStopped() {
         Logs.v(TAG, "onPendingIntentScanStopped()___________");
    }

    /**
     * This method will be called to report that the pending intent scan started.
     */
    @Override
    public void onPendingIntentScanStarted() {
        Logs.v(TAG, "onPendingIntentScanStarted()___________");
    }

    /**
     * This method will be called when bluetooth is off
     */
    @Override
    public void onBluetoothOff() {
        Logs.v(TAG, "onBluetoothOff()___________");

        // Paired instances are closed and the map emptied, but their persisted addresses stay, so
        // onBluetoothOn can rebuild them.
        bt_adaptor_is_resetted++;
        if(scanON.get()){
            scanDisable();
        }

        for (T peripheral: pairedDevices.values()) {
            // Unregistering before close keeps blePeripheralDidDisconnect from trying to reconnect
            // the paired peripherals being torn down.
            peripheral.unregisterListener(this);
            peripheral.close();
        }
        pairedDevices.clear();
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_CHANGED_IN_PAIRED_LIST));
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_BLUETOOTH_OFF));
    }

    /**
     * This method will be called when bluetooth is on
     */
    @Override
    public void onBluetoothOn() {
        Logs.v(TAG, "onBluetoothOn()___________");

        bt_adaptor_is_resetted++;
        // Paired peripherals are restored before scanning resumes, so scan results for them find
        // their entries in the paired map.
        restorePeripherals();
        if(scanON.get()){
            Logs.v(TAG, "resume scanning");
            scanEnable();
        }
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_BLUETOOTH_ON));
    }

    /**
     * This method will be called when bluetooth is turning on
     */
    @Override
    public void onBluetoothTurningOn() {
        Logs.v(TAG, "onBluetoothTurningOn()___________");
        // The transitional states only bump the counter; teardown and restore happen in
        // onBluetoothOff and onBluetoothOn.
        bt_adaptor_is_resetted++;
    }

    /**
     * This method will be called when bluetooth is turning off
     */
    @Override
    public void onBluetoothTurningOff() {
        Logs.v(TAG, "onBluetoothTurningOff()___________");
        bt_adaptor_is_resetted++;
    }

    /**
     * This method will be called when the Gatt server starts
     * @param gattConnection GattServerConnection object to the GATT device
     */
    @Override
    public void onGattServerStarted(GattServerConnection gattConnection) {
        Logs.v(TAG, "onGattServerStarted()___________" + gattConnection);
    }

    /**
     * This method will be called when the Gatt server fails to start
     * @param e BitGattStartException
     */
    @Override
    public void onGattServerStartError(BitGattStartException e) {
        Logs.v(TAG, "onGattServerStartError()___________" + e);
    }

    /**
     * This method will be called when Gatt client starts
     */
    @Override
    public void onGattClientStarted() {
        Logs.d(TAG, "onGattClientStarted()___________");
        Logs.i(TAG, "***************GattClientStarted*************** " );
    }

    /**
     * This method will be called when the Gatt client fails to start
     * @param e BitGattStartException
     */
    @Override
    public void onGattClientStartError(BitGattStartException e) {
        // A client start failure is only logged; no event is posted and isInitialized stays true,
        // so initializeBleManager will not retry.
        Logs.e(TAG, "onGattClientStartError()___________" + e);
    }
}
