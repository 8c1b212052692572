/*
 * Tracks one remote BLE peripheral over a GattConnection from the FitbitGatt library and runs its
 * GATT operations as queued transactions. Connection, service discovery, range and signal strength
 * are kept in atomic flags. Their setters fire hooks only when a value changes: first this
 * object's own BlePeripheralListener methods, which post EventBus events, then the registered
 * listeners. connect() chains a connect, an MTU request, service discovery and an RSSI read, and
 * disconnects if any step fails. Incoming RSSI readings keep an in-range countdown alive.
 * Subclasses supply the connection strategy and pairing, and use the protected read, write and
 * indication helpers once connected.
 */
package com.fo.ion.ble_library.drivers.ble.ble_model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.content.Context;

import com.fitbit.bluetooth.fbgatt.CompositeClientTransaction;
import com.fitbit.bluetooth.fbgatt.ConnectionEventListener;
import com.fitbit.bluetooth.fbgatt.FitbitBluetoothDevice;
import com.fitbit.bluetooth.fbgatt.FitbitGatt;
import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattServerConnection;
import com.fitbit.bluetooth.fbgatt.GattState;
import com.fitbit.bluetooth.fbgatt.GattTransaction;
import com.fitbit.bluetooth.fbgatt.GattTransactionCallback;
import com.fitbit.bluetooth.fbgatt.TransactionResult;
import com.fitbit.bluetooth.fbgatt.exception.BitGattStartException;
import com.fitbit.bluetooth.fbgatt.my_utils.ThreadUtils;
import com.fitbit.bluetooth.fbgatt.strategies.Strategy;
import com.fitbit.bluetooth.fbgatt.tx.CloseGattTransaction;
import com.fitbit.bluetooth.fbgatt.tx.GattClientDiscoverServicesTransaction;
import com.fitbit.bluetooth.fbgatt.tx.GattConnectTransaction;
import com.fitbit.bluetooth.fbgatt.tx.GattDisconnectTransaction;
import com.fitbit.bluetooth.fbgatt.tx.ReadGattCharacteristicTransaction;
import com.fitbit.bluetooth.fbgatt.tx.ReadRssiTransaction;
import com.fitbit.bluetooth.fbgatt.tx.RequestMtuGattTransaction;
import com.fitbit.bluetooth.fbgatt.tx.SubscribeToCharacteristicNotificationsTransaction;
import com.fitbit.bluetooth.fbgatt.tx.UnSubscribeToGattCharacteristicNotificationsTransaction;
import com.fitbit.bluetooth.fbgatt.tx.WriteGattCharacteristicTransaction;
import com.fitbit.bluetooth.fbgatt.tx.WriteGattDescriptorTransaction;
import com.fo.ion.ble_library.drivers.ble.ManufacturerData;
import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.eEVENTS_BLE;
import com.fo.ion.ble_library.logs.Logs;
import com.fo.ion.ble_library.utils.ByteUtils;
import com.fo.ion.ble_library.utils.Timeout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Acts as its own first BlePeripheralListener: every state setter calls this object's hook before
 * looping over external listeners, so overriding a hook in a subclass changes what happens before
 * any listener hears of the change. It also receives FitbitGatt events, connection events and
 * device property changes once registerListener and connect have registered it.
 */
public abstract class BlePeripheral<T extends BlePeripheral> implements ConnectionEventListener, FitbitBluetoothDevice.DevicePropertiesChangedCallback, BlePeripheralListener, FitbitGatt.FitbitGattCallback {
    private static final boolean D = true;
    private static final String TAG = "BlePeripheral";
    /**
     * Standard Client Characteristic Configuration descriptor UUID; enableIndications and
     * disableIndications write this descriptor to switch indications on or off on the remote side.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Duration in milliseconds available to subclasses for starting pairingTimeout; 33 * 1000
     * gives 33000 ms.
     */
    protected static final int PAIRING_TIMEOUT = 33 * 1000;
    /**
     * Static and not final, so a change here affects the next requestMTU call of every peripheral
     * instance, not only this one.
     */
    protected static int MTU = 517;

    /**
     * Milliseconds without an RSSI update before the peripheral is marked out of range; setRSSI
     * restarts this countdown on each reading.
     */
    private final int INRANGE_TIMEOUT = 3000;
    /**
     * Delay between RSSI reads while doReadRSSI is set; readRemoteRssi re-arms timeoutReadRSSI
     * with it after each successful read.
     */
    private final int READRSSI_TIMEOUT = 1000;
    /**
     * Delay after an authentication failure before onTimeoutRetry runs and the link is dropped.
     */
    private final int RETRY_TIMEOUT = 2000;

    /**
     * Signal strength quantised by setRSSI in 12 dB steps; listeners hear of a new bar count only
     * when the bucket changes, not on every dB change.
     */
    public enum RSSI_BARS {
        RSSI_0_BARS,
        RSSI_1_BAR,
        RSSI_2_BARS,
        RSSI_3_BARS,
        RSSI_4_BARS,
        RSSI_5_BARS,
    }

    /**
     * Set at construction when the device is already bonded and by blePeripheralDidPaired; cleared
     * by blePeripheralDidFailToPair. connect() uses it to decide whether a failed connection is
     * retried, and onBluetoothOn uses it to decide whether to reconnect.
     */
    protected AtomicBoolean _isPaired = new AtomicBoolean(false);

    private AtomicBoolean _isInRange = new AtomicBoolean(false);
    /**
     * Used only to detect transitions in setIsConnected; isConnected() asks the GattConnection
     * directly, so the two can differ briefly, for example between a link drop and the matching
     * callback.
     */
    private AtomicBoolean _isConnected = new AtomicBoolean(false);
    private AtomicBoolean _isDiscovered = new AtomicBoolean(false);
    private AtomicBoolean _isInPairingMode = new AtomicBoolean(false);
    /**
     * Stays null until the first RSSI reading that differs from the initial 0.
     */
    private RSSI_BARS _rssiBars;
    /**
     * Last RSSI in dBm; it starts at 0, so the first real negative reading always counts as a
     * change and sets _rssiBars.
     */
    private int _RSSI = 0;
    /**
     * Filled from the advertisement's manufacturer data in the constructor; it stays -1 for bonded
     * devices and for devices not obtained from a scan. equals(Long) compares against it.
     */
    private long deviceAdvIdentifier = -1;
    /**
     * Wall-clock creation time in milliseconds, taken once in the constructor.
     */
    private long mFirstTimestamp = -1;

    /**
     * True from the start of connect() until its connect transaction completes. While it is set,
     * connect() refuses new requests.
     */
    private AtomicBoolean connectionPending = new AtomicBoolean(false);
    /**
     * Turns the single RSSI read into a periodic poll; clearing it ends the poll after the next
     * successful read, because that read no longer re-arms the timer.
     */
    protected AtomicBoolean doReadRSSI = new AtomicBoolean(false);
    /**
     * While set, connect() returns false; onPairingTimeout clears it before reporting a pairing
     * failure.
     */
    protected AtomicBoolean pairingPending = new AtomicBoolean(false);

    //////////////////////////////
    //////////  TIMEOUTS  ///////////
    ///////////////////////////////
    protected Timeout pairingTimeout = null;
    /**
     * Restarted by each setRSSI call; if it runs out, the peripheral is marked out of range.
     */
    protected Timeout timeoutInRange;
    /**
     * Its expiry starts the next RSSI read; together with readRemoteRssi this forms the polling
     * loop.
     */
    protected Timeout timeoutReadRSSI;
    /**
     * Started by blePeripheralDidFailToAuthenticate; its expiry runs onTimeoutRetry and then
     * disconnect.
     */
    protected Timeout timeoutRetry;

    /////////////////////////////
    /////// VITAL PRIVATE MEMBERS //////
    ////////////////////////////////
    protected int pairingAttemptCount = 0;
    /**
     * Set from the constructor argument; getDeviceType is abstract, and within this class the
     * field appears only in toString.
     */
    protected int deviceType = 0;
    /**
     * The single link this object drives. The constructor dereferences it immediately, so it must
     * be non-null on construction.
     */
    protected GattConnection connection = null;
    /**
     * Copy-on-write, so the notification loops can iterate while listeners are added or removed
     * from other threads without a ConcurrentModificationException.
     */
    protected CopyOnWriteArrayList<BlePeripheralListener> listeners;
    protected Context context = null;

    /**
     * Builds the countdowns, records the creation time and decides the initial paired state. A
     * bonded device starts as paired; an unbonded one that came from a scan has its manufacturer
     * data parsed into deviceAdvIdentifier. The connection and its device's BluetoothDevice are
     * both read here.
     */
    public BlePeripheral(int type, GattConnection connection) {
        timeoutInRange = new Timeout() {
            @Override
            public void timeoutExpired() {
                Logs.i(TAG, "!!!! timeoutInRange Expired!!!!!!");
                // setIsInRange notifies only while not connected, so an expiry during a connection
                // updates the flag silently.
                setIsInRange(false);
            }
        };

        timeoutReadRSSI = new Timeout() {
            @Override
            public void timeoutExpired() {
                // A null callback means no caller is waiting; readRemoteRssi re-arms this timer
                // itself after a successful read while doReadRSSI holds, which gives one read
                // roughly every READRSSI_TIMEOUT ms.
                readRemoteRssi(null);
            }
        };

        timeoutRetry = new Timeout() {
            @Override
            public void timeoutExpired() {
                Logs.w(TAG, "timeoutRetry  >>>> timeoutExpired()");
                // The subclass hook runs before disconnect(), so it still observes the connected
                // state.
                onTimeoutRetry();
                disconnect();
            }
        };

        mFirstTimestamp = System.currentTimeMillis();

        listeners = new CopyOnWriteArrayList<BlePeripheralListener>();
        deviceType = type;
        this.connection = connection;

        // A device that is already bonded counts as paired at once, and no advertisement
        // identifier is parsed for it.
        if (connection.getDevice().getBtDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            _isPaired.set(true);
        } else {
            if (connection.getDevice().getOrigin() == FitbitBluetoothDevice.DeviceOrigin.SCANNED) {
                // Only scanned devices carry a scan record, hence the origin check before
                // getScanRecord() is read.
                deviceAdvIdentifier = new ManufacturerData(connection.getDevice().getScanRecord().getManufacturerSpecificData()).getData();
            }
        }

        // Built here, so it exists before any later call to resetTimeouts, which stops it along
        // with the other three timers.
        pairingTimeout = new Timeout() {
            @Override
            public void timeoutExpired() {
                Logs.w(TAG, "paired timeout expired!!!");
                onPairingTimeout();
            }
        };
    }

    /**
     * Returns the bond state name, or "Unknown Bond state" for a null device or when getBondState
     * throws a NullPointerException, which is caught and logged. toString uses this so that the
     * bond lookup does not throw while printing.
     */
    public static String safeGetBtDeviceBondState(BluetoothDevice dev) {

        if (dev == null) return "Unknown Bond state";

        String dev_name = "Unknown Bond state";
        try {
            dev_name = bondStateToString(dev.getBondState());
        } catch (NullPointerException ex) {
            Logs.e("get name internal to the adapter failed with an  Parcel Read Exception NPE", ex);
        }
        return dev_name;
    }

    public FitbitBluetoothDevice getFitbitBluetoothDevice() {
        return connection.getDevice();
    }

    public boolean isPaired() {
        return _isPaired.get();
    }

    public long getDeviceAdvIdentifier() {
        return deviceAdvIdentifier;
    }

    /**
     * Reads the live GattConnection state rather than _isConnected.
     */
    public boolean isConnected() {
        return connection.isConnected();
    }

    public boolean isDiscovered() {
        return _isDiscovered.get();
    }

    public boolean isInRange() {
        return _isInRange.get();
    }

    public String getAddress() {
        return connection.getDevice().getAddress();
    }

    public String getName() {
        return connection.getDevice().getName(); 
    }

    public FitbitBluetoothDevice.DeviceOrigin getOrigin() {
        return connection.getDevice().getOrigin();
    }

    public int getRSSI() {
        return _RSSI;
    }

    public RSSI_BARS getRssiBar() {
        return _rssiBars;
    }

    public BluetoothDevice getBtDevice() {
        return connection.getDevice().getBtDevice();
    }

    public long getFirstTimestamp() {
        return mFirstTimestamp;
    }

    public abstract int getDeviceType();

    /**
     * Synchronized like connect and disconnect, so this read is ordered with the bodies of those
     * methods.
     */
    public synchronized boolean getConnectionPending() {
        return connectionPending.get();
    }
    ///////////////////////////////
    //////////  SETTERS  /////////////
    ////////////////////////////////

    private void setIsInRange(boolean isInRange) {
        // Fires only on a change, and only while not connected: the flag is still updated during a
        // connection, but the hooks stay quiet. For example, an in-range timeout while connected
        // clears the flag with no EXIT_FROM_RANGE event, and a later setIsInRange(true) after
        // disconnecting does post ENTER_IN_RANGE, because the flag is already false.
        boolean prev = _isInRange.get();
        if (prev != isInRange) {
            _isInRange.set(isInRange);

            if (!isConnected()) {
                if (isInRange) {
                    // The own hook runs first and posts the EventBus event; the listeners follow.
                    blePeripheralDidEnterInRange(this);
                    for (BlePeripheralListener l : listeners) {
                        l.blePeripheralDidEnterInRange(this);
                    }
                    if (D) Logs.v(TAG, "Peripheral in range " + getName());
                } else {
                    blePeripheralDidExitFromRange(this);
                    for (BlePeripheralListener l : listeners) {
                        l.blePeripheralDidExitFromRange(this);
                    }
                    if (D) Logs.w(TAG, "Peripheral out of  range " + getName());
                }
            }
        }
    }

    private void setIsConnected(boolean isConnected) {
        // Every call stops all four timers, even when the flag does not change. A repeated
        // setIsConnected(false) therefore still cancels RSSI polling, the in-range countdown and
        // any pending retry or pairing timeout.
        resetTimeouts();

        boolean prev = _isConnected.get();
        if (prev != isConnected) {
            _isConnected.set(isConnected);

            if (isConnected) {
                blePeripheralDidConnet(this);
                for (BlePeripheralListener l : listeners) {
                    l.blePeripheralDidConnet(this);
                }
                if (D) Logs.v(TAG, "Peripheral connected to " + getName());
            } else {
                blePeripheralDidDisconnect(this);
                for (BlePeripheralListener l : listeners) {
                    l.blePeripheralDidDisconnect(this);
                }
                if (D) Logs.v(TAG, "Peripheral disconnected from " + getName());
            }
        }
    }

    /**
     * Only the false-to-true transition notifies. Dropping to false is silent, and that reset on
     * disconnect lets the next successful discovery fire again.
     */
    protected void setIsDiscovered(boolean isDiscovered) {
        boolean prev = _isDiscovered.get();
        if (prev != isDiscovered) {
            _isDiscovered.set(isDiscovered);
            if (isDiscovered) {
                blePeripheralDidDiscovered(this);
                for (BlePeripheralListener l : listeners) {
                    l.blePeripheralDidDiscovered(this);
                }
                if (D) Logs.v(TAG, "Peripheral discovered services " + getName());
            }
        }
    }

    /**
     * Notifies only while connected or in range; otherwise the flag changes without any hook being
     * called.
     */
    private void setIsInPairingMode(boolean isInPairingMode) {
        boolean prev = _isInPairingMode.get();
        if (prev != isInPairingMode) {
            _isInPairingMode.set(isInPairingMode);

            if (isConnected() || isInRange()) {
                if (isInPairingMode) {
                    blePeripheralDidEnterInPairingMode(this);
                    for (BlePeripheralListener l : listeners) {
                        l.blePeripheralDidEnterInPairingMode(this);
                    }
                    if (D) Logs.v(TAG, "Peripheral enter in pairing mode " + getName());
                } else {
                    blePeripheralDidExitFromPairingMode(this);
                    for (BlePeripheralListener l : listeners) {
                        l.blePeripheralDidExitFromPairingMode(this);
                    }
                    if (D) Logs.v(TAG, "Peripheral leave pairing mode " + getName());
                }
            }
        }
    }

    /////////////////////////
    ///// UPDATE STATE ////
    /////////////////////////

    private void setRssiBars(RSSI_BARS rssiBars) {
        // Like the pairing-mode setter, it updates silently unless the peripheral is connected or
        // in range.
        if (_rssiBars != rssiBars) {
            _rssiBars = rssiBars;

            if (isConnected() || isInRange()) {
                blePeripheralDidUpdateRSSI(this);
                for (BlePeripheralListener listener : listeners) {
                    listener.blePeripheralDidUpdateRSSI(this);
                }
            }
        }
    }

    /**
     * Thresholds sit 12 dB apart and are checked from strongest down. A reading of -60 fails -41
     * and -53 but passes -65, giving 3 bars; -95 falls through to 0 bars. The dB hook fires on any
     * change, the bar hook only when the bucket changes.
     */
    private void setRSSI(int RSSI) {
        if (_RSSI != RSSI) {
            _RSSI = RSSI;

            blePeripheralDidUpdateRSSIdB(this);
            for (BlePeripheralListener listener : listeners) {
                listener.blePeripheralDidUpdateRSSIdB(this);
            }

            if (getRSSI() >= -41) setRssiBars(RSSI_BARS.RSSI_5_BARS);
            else if (getRSSI() >= -53) setRssiBars(RSSI_BARS.RSSI_4_BARS);
            else if (getRSSI() >= -65) setRssiBars(RSSI_BARS.RSSI_3_BARS);
            else if (getRSSI() >= -77) setRssiBars(RSSI_BARS.RSSI_2_BARS);
            else if (getRSSI() >= -89) setRssiBars(RSSI_BARS.RSSI_1_BAR);
            else setRssiBars(RSSI_BARS.RSSI_0_BARS);
        }

        // Runs for every reading, changed or not: each one marks the peripheral in range and
        // restarts the countdown. After 3000 ms with no readings, timeoutInRange marks it out of
        // range.
        setIsInRange(true);

        timeoutInRange.stop();
        timeoutInRange.start(INRANGE_TIMEOUT);
    }

    /////////////////////////
    ///// CALLBACKS ///////////
    /////////////////////////
    protected void onPairingTimeout() {
        // Acts only when the peripheral is still unpaired and a pairing was pending. Clearing
        // pairingPending first lets connect() run again. blePeripheralDidFailToPair then stops the
        // timer, notifies the listeners and posts FAIL_TO_PAIR.
        if (!isPaired()) {
            if (pairingPending.get()) {
                pairingPending.set(false);
                blePeripheralDidFailToPair(this);
            }
        }
    }


    @Override
    public void onBluetoothPeripheralDevicePropertiesChanged(FitbitBluetoothDevice device) {
        // Device property changes feed the RSSI path, which also refreshes the in-range countdown.
        setRSSI(device.getRssi());
    }

    //////////////////////////////////////////
    /////    FITBIT GATT INTERFACE    ////////
    //////////////////////////////////////////
    @Override
    public void onClientConnectionStateChanged(TransactionResult result, GattConnection connection) {
        Logs.v(TAG, "onClientConnectionStateChanged()__________ result/connection :  " + result + "/\n" + connection);

        // Events for other connections are dropped by comparing against this object's connection.
        if (peripheralBelongsToMe(connection)) {
            if (connection.isConnected()) {
                setIsConnected(true);
                readRemoteRssi(null);
                // Passed a null callback, so this discovery does not call setIsDiscovered; only
                // the chain started in connect() does.
                discoverServices(null);
            } else {
                // setIsConnected(false) runs first and stops the timers. setIsInRange(false) is
                // then evaluated while the link is down, so its EXIT_FROM_RANGE event does fire if
                // the peripheral was in range.
                setIsConnected(false);
                setIsDiscovered(false);
                setIsInRange(false);
            }
        }
    }

    @Override
    public void onServicesDiscovered(TransactionResult result, GattConnection connection) {
        Logs.v(TAG, "onServicesDiscovered()__________ result/connection :  " + result + "/\n" + connection);
    }

    @Override
    public void onClientCharacteristicChanged(TransactionResult result, GattConnection connection) {
        Logs.v(TAG, "onClientCharacteristicChanged()__________ result/connection :  " + result + "/\n" + connection);
        
    }

    @Override
    public void onPhyChanged(TransactionResult result, GattConnection connection) {
    }

    @Override
    public void onMtuChanged(TransactionResult result, GattConnection connection) {
        Logs.v(TAG, "onMtuChanged()__________ result/connection :  " + result + "/\n" + connection);
    }

    /**
     * Subclasses start their connection strategy here. connect() calls it before queuing its own
     * connect transaction, and again on a retry when getConnectStrategyImpl returns non-null.
     */
    protected abstract void connectStrategyImpl();

    /**
     * A null return makes connect's failure path retry by calling connect() directly instead of
     * the strategy.
     */
    protected abstract Strategy getConnectStrategyImpl();

    /**
     * Does nothing by default; timeoutRetry calls it just before disconnecting.
     */
    protected void onTimeoutRetry() {
    }

    /////////////////////////////////
    /////// BlePeripheralListener //////
    ///////////////////////////////////
    @Override
    public void blePeripheralDidEnterInPairingMode(BlePeripheral blePeripheral) {

    }

    @Override
    public void blePeripheralDidExitFromPairingMode(BlePeripheral blePeripheral) {

    }

    @Override
    public void blePeripheralDidUpdatSTATE(BlePeripheral blePeripheral) {

    }

    @Override
    public void blePeripheralDidConnet(BlePeripheral blePeripheral) {
        // setIsConnected already loops over the listeners for connect events, so this hook only
        // logs and posts the EventBus event.
        Logs.i(TAG, "blePeripheralDidConnet()______________: " + blePeripheral);
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_CONNECTED, this));
    }

    @Override
    public void blePeripheralDidDisconnect(BlePeripheral blePeripheral) {
        Logs.w(TAG, "blePeripheralDidDisconnect()______________: " + blePeripheral);
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCONNECTED, this));
    }

    @Override
    public void blePeripheralDidDiscovered(BlePeripheral blePeripheral) {
        Logs.i(TAG, "blePeripheralDidDiscovered()______________: " + blePeripheral);
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_DISCOVERED, this));
    }

    @Override
    public void blePeripheralDidEnterInRange(BlePeripheral blePeripheral) {
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_ENTER_IN_RANGE, this));
    }

    @Override
    public void blePeripheralDidExitFromRange(BlePeripheral blePeripheral) {
        Logs.w(TAG, "blePeripheralDidExitFromRange()________ connection.isConnected()/_isConnected: " + connection.isConnected() + " / " + _isConnected.get());

        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_EXIT_FROM_RANGE, this));
    }

    @Override
    public void blePeripheralDidUpdateRSSIdB(BlePeripheral blePeripheral) {

    }

    @Override
    public void blePeripheralDidUpdateRSSI(BlePeripheral blePeripheral) {
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_RSSI_CHANGED, this));
    }


    @Override
    public void blePeripheralDidFailToConnect(BlePeripheral blePeripheral) {
        Logs.e(TAG, "blePeripheralDidFailToConnect()______________: " + blePeripheral);
        // Posts the peripheral passed in, whereas the other hooks post this.
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_FAIL_TO_CONNECT, blePeripheral));
    }

    @Override
    public void blePeripheralDidPaired(BlePeripheral blePeripheral) {
        // Unlike the state hooks, the pairing and authentication hooks forward to the listeners
        // themselves, so a subclass that calls one need not loop over the listeners.
        Logs.i(TAG, "blePeripheralDidPaired()______________: " + blePeripheral);
        // Stopping the timer first keeps a later expiry from reaching onPairingTimeout, which also
        // checks isPaired.
        pairingTimeout.stop();
        _isPaired.set(true);
        for (BlePeripheralListener listener : listeners) {
            listener.blePeripheralDidPaired(this);
        }
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_PAIRED, this));
    }

    @Override
    public void blePeripheralDidFailToPair(BlePeripheral blePeripheral) {
        Logs.e(TAG, "blePeripheralDidFailToPair()______________: " + blePeripheral);
        // Clearing the flag also stops connect's failure path from retrying this peripheral.
        _isPaired.set(false);
        pairingTimeout.stop();

        for (BlePeripheralListener listener : listeners) {
            listener.blePeripheralDidFailToPair(this);
        }
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_FAIL_TO_PAIR, this));
    }

    @Override
    public void blePeripheralDidAuthenticate(BlePeripheral blePeripheral) {
        Logs.i(TAG, "blePeripheralDidAuthenticate()______________: " + blePeripheral);
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_AUTHENTICATED, this));
        for (BlePeripheralListener listener : listeners) {
            listener.blePeripheralDidAuthenticate(this);
        }
    }

    @Override
    public void blePeripheralDidFailToAuthenticate(BlePeripheral blePeripheral) {
        Logs.e(TAG, "blePeripheralDidFailToAuthenticate()______________: " + blePeripheral);
        for (BlePeripheralListener listener : listeners) {
            listener.blePeripheralDidFailToAuthenticate(this);
        }
        EventBus.getDefault().post(new Event(eEVENTS_BLE.BLE_EVT_PERIPHERAL_FAIL_TO_AUTHENTICATE, this));
        // Restarting rather than starting again means repeated failures postpone one retry instead
        // of queuing several. After RETRY_TIMEOUT ms, onTimeoutRetry runs and disconnect follows.
        timeoutRetry.stop();
        timeoutRetry.start(RETRY_TIMEOUT);
    }

    /////////////////////////////////////
    ///////    GattClientListener   ///////
    ////////////////////////////////////
    @Override
    public void onBluetoothOn() {
        // Only paired peripherals reconnect automatically when the adapter comes back.
        if (isPaired()) {
            connect();
        }
    }

    @Override
    public void onBluetoothOff() {
        // Same cleanup order as a link loss: timers stop inside setIsConnected, then the
        // discovered and in-range flags are cleared.
        setIsConnected(false);
        setIsDiscovered(false);
        setIsInRange(false);
    }

    @Override
    public void onBluetoothTurningOn() {
    }


    @Override
    public void onBluetoothTurningOff() {
    }

    /**
     * Detaches from FitbitGatt, from the connection and from device property changes, then empties
     * the listener list. The connection field becomes null, so methods that dereference it must
     * not be called afterwards.
     */
    private void shutdown() {
        FitbitGatt.getInstance().unregisterGattEventListener(this);
        if (connection != null) {
            connection.unregisterConnectionEventListener(this);
            connection.getDevice().removeDevicePropertiesChangedListener(this);
        }
        connection = null;

        // Clears the list under this object's lock, the same monitor held by connect, disconnect
        // and close.
        synchronized (this) {
            listeners.clear();
        }
    }

    private void logSuccessOrFailure(TransactionResult result, String success, String failure) {
        // Any status other than SUCCESS is logged as an error, including INVALID_STATE.
        if (result
                .getResultStatus()
                .equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
            Logs.d(TAG, success);
        } else {
            Logs.e(TAG, failure);
        }
    }

    private void resetTimeouts() {
        // Stops every timer this class owns; called on every connection change, disconnect and
        // close.
        timeoutInRange.stop();
        timeoutReadRSSI.stop();
        timeoutRetry.stop();
        pairingTimeout.stop();
    }
    
    protected final void createBond() {

    }

    ///////////////////////////////////////////////////////
    // Checks for discovered services
    ///////////////////////////////////////////////////////
    protected boolean isDeviceDiscovered() {
        // Returns true only when the GATT object exists and has at least one service, and every
        // service has at least one characteristic. For example, services A with 3 characteristics
        // and B with 0 give false.
        BluetoothGatt mBluetoothGatt;
        mBluetoothGatt = connection.getGatt();
        if (mBluetoothGatt == null) {
            return false;
        }

        List<BluetoothGattService> services = mBluetoothGatt.getServices();
        if (services == null) {
            return false;
        }

        if (services.isEmpty()) {
            return false;
        }

        for (BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            if (characteristics.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    ////// VERIFICATION
    protected boolean peripheralBelongsToMe(GattConnection mconnection) {
        // Uses GattConnection.equals, so events are matched per connection object rather than by
        // address.
        return mconnection.equals(connection);
    }
    ///////////////////////////////////////////////////////
    // Adds a listener and registers for Gatt events
    ///////////////////////////////////////////////////////

    public void registerListener(BlePeripheralListener listener) {
        // The contains check prevents duplicate callbacks to the same listener.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        // Registers this object with FitbitGatt on every call; without it, onBluetoothOn,
        // onBluetoothOff and onClientConnectionStateChanged are not delivered here.
        FitbitGatt.getInstance().registerGattEventListener(this);
    }

    ///////////////////////////////////////////////////////
    // Removes a listener and unregisters from Gatt events
    ///////////////////////////////////////////////////////

    public void unregisterListener(BlePeripheralListener listener) {
        // Removes the listener if present, without error when it is absent.
        listeners.remove(listener);
        // Unregisters this peripheral from FitbitGatt even when other listeners remain, so
        // FitbitGatt events such as onBluetoothOn stop reaching this object until registerListener
        // is called again.
        FitbitGatt.getInstance().unregisterGattEventListener(this);
    }

    ///////////////////////////////////////////////////////
    // Request Connection onto the device
    ///////////////////////////////////////////////////////
    public synchronized boolean connect() {
        // Returns true once the connect transaction is queued, not when the link is up; the
        // outcome arrives in the callback below. On success the callback chains requestMTU,
        // discoverServices and isDeviceDiscovered, then marks the peripheral discovered and reads
        // RSSI; a failure at any of those steps calls disconnect().
        Logs.i(TAG, "connect()_____________ connect request to: " + getFitbitBluetoothDevice().getName() + " " + getFitbitBluetoothDevice().getAddress() + ", hashCode: " + this.hashCode());
        ThreadUtils.logThreadSignature("connect()_____________");
        // An unknown name is only logged; the connection attempt goes ahead.
        if (getName().equals("Unknown Name")) {
            Logs.e(TAG, "!!!!!!!!!!!!  Unknown Device*********************************");
        }
        // Refuses while the link is up or a connection or pairing is pending, which keeps two
        // connect transactions from being queued for one peripheral.
        if (BlePeripheral.this.isConnected() || connectionPending.get() || pairingPending.get()) {
            Logs.w(TAG, "!!!!!!!!!!!!  Peripheral is already connected or in connection progress!!!");
            return false;
        }

        // The strategy hook runs before connectionPending is set and before the connect
        // transaction is queued.
        connectStrategyImpl();

        connectionPending.set(true);

        // The connection-event registration lets onClientConnectionStateChanged observe later link
        // changes; the property listener feeds RSSI updates into setRSSI.
        connection.registerConnectionEventListener(BlePeripheral.this);
        connection.getDevice().addDevicePropertiesChangedListener(BlePeripheral.this);

        // Without an app context the method clears connectionPending and returns false after
        // listeners have been registered, and no transaction runs.
        if (FitbitGatt.getInstance().getAppContext() == null) {
            connectionPending.set(false);
            return false;
        }

        // The transaction completes when the connection reaches the CONNECTED state.
        GattConnectTransaction tx = new GattConnectTransaction(connection, GattState.CONNECTED);

        connection.runTx(tx, res -> {
            logSuccessOrFailure(res, "Successfully Connected to " + connection.getDevice().getName(), " conn Failed Connecting to " + connection.getDevice().getName());

            if (res.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                Logs.i(TAG, "Peripheral CONNECTED SUCCESSFULY! " + connection.getDevice().getName());
                setIsConnected(true);
                connectionPending.set(false);
                // The MTU is negotiated before service discovery; a failed MTU request drops the
                // link instead of continuing.
                requestMTU(new GattTransactionCallback() {
                    @Override
                    public void onTransactionComplete(TransactionResult result) {
                        if (result.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                            // 1st time request MTU and discover services
                            discoverServices(new GattTransactionCallback() {
                                @Override
                                public void onTransactionComplete(TransactionResult result) {
                                    if (result.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                                        // Discovery can report success while the service list is
                                        // still empty or holds a service without characteristics;
                                        // isDeviceDiscovered checks this, and the link is dropped
                                        // otherwise.
                                        if (isDeviceDiscovered()) {
                                            setIsDiscovered(true);
                                            readRemoteRssi(null);
                                        } else {
                                            disconnect();
                                        }
                                    } else {
                                        disconnect();
                                    }
                                }
                            });
                        } else {
                            disconnect();
                        }
                    }
                });
            } else {
                Logs.e(TAG, "Failed to connect successfully!\n " + res);
                // Stops connection events for this link before the flags are cleared below.
                connection.unregisterConnectionEventListener(BlePeripheral.this);
                setIsInRange(false);
                setIsDiscovered(false);

                // INVALID_STATE results are not reported as connection failures to the hook or the
                // listeners, although the flags are still cleared.
                if (!res.getResultStatus().equals(TransactionResult.TransactionResultStatus.INVALID_STATE)) {
                    blePeripheralDidFailToConnect(BlePeripheral.this);
                    for (BlePeripheralListener listener : listeners) {
                        listener.blePeripheralDidFailToConnect(BlePeripheral.this);
                    }
                }
                // Cleared before the retry below, so the nested connect() passes its pending
                // guard.
                connectionPending.set(false);
                setIsConnected(false);

                // Only paired peripherals retry. Without a strategy this re-enters connect() from
                // inside the callback, and each further failure repeats the same path.
                if (isPaired()) {
                    if (getConnectStrategyImpl() == null) {
                        connect();
                    } else {
                        connectStrategyImpl();
                    }
                }
            }
            // Runs after both branches; the helpers started on success add their own property
            // listener again while they run.
            connection.getDevice().removeDevicePropertiesChangedListener(BlePeripheral.this);
        });
        return true;
    }
    ///////////////////////////////////////////////////////
    // Sends Disconnect onto the device
    ///////////////////////////////////////////////////////

    public synchronized void disconnect() {

        // Tears the link down and, on every path except a missing app context, ends with the
        // connected, discovered and in-range flags cleared: at once when there is no live link,
        // otherwise in the transaction callback.
        Logs.i(TAG, "disconnect()_____________ request disconnectiong ftom: " + getName());

        // The address is captured now for the callback's log messages.
        String devName = getAddress();


        // Stops RSSI polling and the other timers before anything else, so none fires during the
        // teardown.
        resetTimeouts();

        // With no connection, a disconnect already under way, or no link, there is nothing to
        // send, so the flags are cleared synchronously.
        if (connection == null ||
                connection.getGattState().equals(GattState.DISCONNECTING) ||
                !connection.isConnected()) {
            Logs.e(TAG, "connection == null || connection.getGattState().equals(GattState.DISCONNECTING) || !connection.isConnected()");
            setIsConnected(false);
            setIsDiscovered(false);
            setIsInRange(false);
            return;
        }

        // Every property listener on the device is removed, including those of other objects; only
        // this one is added back after connection.disconnect().
        connection.getDevice().removeAllDevicePropertiesChangedListeners();

        connection.disconnect();
        connection.getDevice().addDevicePropertiesChangedListener(BlePeripheral.this);

        // Without an app context the method returns after connection.disconnect() without queuing
        // the transaction, so the flags are left unchanged by this method.
        if (FitbitGatt.getInstance().getAppContext() == null) {
            return;
        }
        GattDisconnectTransaction tx = new GattDisconnectTransaction(connection, GattState.DISCONNECTED);
        connection.runTx(tx, res -> {
            logSuccessOrFailure(res, "Successfully Disconnected from " + devName, "Failed Disconnecting from " + devName);
            // Connection events are unregistered before the flags are cleared, so no later state
            // callback for this link reaches this object.
            connection.unregisterConnectionEventListener(BlePeripheral.this);
            setIsConnected(false);
            setIsDiscovered(false);
            setIsInRange(false);

            connection.getDevice().removeDevicePropertiesChangedListener(BlePeripheral.this);
        });
    }

    ///////////////////////////////////////////////////////
    // Tries to close the connection via Gatt API
    ///////////////////////////////////////////////////////
    public synchronized void close() {

        // Unlike disconnect, it does not check the GATT state. It queues a CloseGattTransaction;
        // the callback then unregisters from connection events, calls connection.close() with any
        // exception printed and swallowed, and clears the three flags.
        Logs.i(TAG, "close()_____________");

        resetTimeouts();
        if (connection == null) {
            Logs.e(TAG, "connection == null || connection.getGattState().equals(GattState.DISCONNECTING) || !connection.isConnected()");
            setIsConnected(false);
            setIsDiscovered(false);
            setIsInRange(false);
            return;
        }


        // As in disconnect, every device property listener is dropped and only this object's is
        // added back.
        connection.getDevice().removeAllDevicePropertiesChangedListeners();
        connection.getDevice().addDevicePropertiesChangedListener(BlePeripheral.this);

        CloseGattTransaction tx = new CloseGattTransaction(connection, GattState.CLOSE_GATT_CLIENT_SUCCESS);
        connection.runTx(tx, res -> {
            logSuccessOrFailure(res, "Successfully Closed Gatt Client Interface", "Failed Closing Gatt Client Interface");

            connection.unregisterConnectionEventListener(BlePeripheral.this);

            try {
                connection.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            setIsConnected(false);
            setIsDiscovered(false);
            setIsInRange(false);
        });
    }

    
    ///////////////////////////////////////////////////////
    //  Reads RSSI
    ///////////////////////////////////////////////////////
    protected final void readRemoteRssi(GattTransactionCallback callback) {

        // Reads RSSI once; with doReadRSSI set it becomes a poll, because each success restarts
        // timeoutReadRSSI, whose expiry calls this method again. A failed read does not re-arm the
        // timer, so polling stops until something calls this method again.
        Logs.i(TAG, "readRemoteRssi()_____");

        connection.getDevice().addDevicePropertiesChangedListener(BlePeripheral.this);


        ReadRssiTransaction tx = new ReadRssiTransaction(connection, GattState.READ_RSSI_SUCCESS, 100);
        connection.runTx(tx, res -> {
            logSuccessOrFailure(res, "Successfully Read RSSI " + res.getRssi() + " for: " + getName(), "Failed to read RSSI for: " + getName());

            if (res.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                // setRSSI also marks the peripheral in range and restarts the in-range countdown.
                setRSSI(res.getRssi());

                timeoutReadRSSI.stop();
                if (doReadRSSI.get()) {
                    timeoutReadRSSI.start(READRSSI_TIMEOUT);
                }
            }

            // The caller's callback receives the result whether the read succeeded or not.
            if (callback != null) {
                callback.onTransactionComplete(res);
            }

            connection.getDevice().removeDevicePropertiesChangedListener(BlePeripheral.this);
        });
    }

    ///////////////////////////////////////////////////////
    // Read the asked characteristics from the asked service UUID
    ///////////////////////////////////////////////////////
    protected final void readCharacteristic(UUID serviceUUID, UUID characteristicUUID, GattTransactionCallback callback) {
        // Looks up the characteristic among the discovered services. When it is absent, the
        // callback receives a FAILURE result named after the device, within this call, and no
        // transaction runs. Otherwise the result, including the read bytes, goes to the callback
        // as returned.
        Logs.i(TAG, "readCharacteristic()_____ for service: " + serviceUUID + ", characteristic: " + characteristicUUID);

        // The prebuilt FAILURE result is used only on the early-exit path.
        TransactionResult.Builder builder = new TransactionResult.Builder().transactionName(getName());
        builder.resultStatus(TransactionResult.TransactionResultStatus.FAILURE);

        BluetoothGattCharacteristic mCharacteristic;
        mCharacteristic = connection.getRemoteGattServiceCharacteristic(serviceUUID, characteristicUUID);
        if (mCharacteristic == null) {
            Logs.e(TAG, "readCharacteristic()______", new IllegalStateException("No characteristic for the uuid" + characteristicUUID + "found"));
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        connection.getDevice().addDevicePropertiesChangedListener(BlePeripheral.this);


        ReadGattCharacteristicTransaction tx = new ReadGattCharacteristicTransaction(connection, GattState.READ_CHARACTERISTIC_SUCCESS, mCharacteristic);
        connection.runTx(tx, res -> {
            logSuccessOrFailure(res, "Successfully read characteristic  " + mCharacteristic.getUuid().toString() + " on " + connection.getDevice(),
                    "Failed reading characteristic " + mCharacteristic.getUuid().toString() + " on " + connection.getDevice());

            // The read bytes are logged as hex with the characteristic UUID before being handed to
            // the callback.
            Logs.v(TAG, " ,UUID: " + res.getCharacteristicUuid() + ByteUtils.byteArrayToHexString(res.getData()));
            if (callback != null) callback.onTransactionComplete(res);

            connection.getDevice().removeDevicePropertiesChangedListener(BlePeripheral.this);
        });
    }

    ///////////////////////////////////////////////////////
    //  Write to asked characteristics from the asked service UUID with byte[] data
    ///////////////////////////////////////////////////////
    protected final void writeCharacteristic(UUID serviceUUID, UUID charactheristicUUID, byte[] data, GattTransactionCallback callback) {

        // Refuses when there is no connection, a disconnect is under way or the link is down; then
        // the callback receives the prebuilt FAILURE result within this call.
        Logs.w(TAG, "writeCharacteristic()_____ for service: " + serviceUUID + ", characteristic: " + charactheristicUUID + ", data: " + ByteUtils.byteArrayToHexString(data));

        TransactionResult.Builder builder = new TransactionResult.Builder().transactionName(getName());
        builder.resultStatus(TransactionResult.TransactionResultStatus.FAILURE);

        BluetoothGattCharacteristic mmCharacteristic;

        if (connection == null ||
                connection.getGattState().equals(GattState.DISCONNECTING) ||
                !isConnected()) {
            Logs.e(TAG, "writeCharacteristic()______", new IllegalStateException("connection == null || !isConnected()"));
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        // The characteristic must already be known from service discovery; a missing one ends with
        // a FAILURE result and no transaction.
        mmCharacteristic = connection.getRemoteGattServiceCharacteristic(serviceUUID, charactheristicUUID);
        if (mmCharacteristic == null) {
            Logs.e(TAG, "writeCharacteristic()______", new IllegalStateException("No characteristic fount  for the uuid" + charactheristicUUID));
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        connection.getDevice().addDevicePropertiesChangedListener(BlePeripheral.this);


        // The data is stored on the characteristic object before the transaction is built, and the
        // transaction carries that characteristic.
        mmCharacteristic.setValue(data);
        WriteGattCharacteristicTransaction tx = new WriteGattCharacteristicTransaction(connection, GattState.WRITE_CHARACTERISTIC_SUCCESS, mmCharacteristic);
        connection.runTx(tx, res -> {
            boolean txSucccess = res.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS);
            logSuccessOrFailure(res, "Successfully wrote to " + mmCharacteristic.getUuid().toString() + " on " + connection.getDevice(),
                    "Failed writing to " + mmCharacteristic.getUuid().toString() + " on " + connection.getDevice());

            if (callback != null) callback.onTransactionComplete(res);

            connection.getDevice().removeDevicePropertiesChangedListener(BlePeripheral.this);
        });
    }

    ///////////////////////////////////////////////////////
    // Enables indications on the asked characteristic of the asked service UUID
    ///////////////////////////////////////////////////////
    protected final void enableIndications(UUID serviceUUID, UUID charactheristicUUID, long timeoutMs, GattTransactionCallback callback) {

        // Each check below that fails reports a FAILURE result to the callback within this call:
        // null UUIDs, a missing characteristic, a missing configuration descriptor, or a
        // characteristic without the indicate property.
        Logs.i(TAG, "enableIndications()_____ for service: " + serviceUUID + ", characteristic: " + charactheristicUUID);

        TransactionResult.Builder builder = new TransactionResult.Builder().transactionName(getName());
        builder.resultStatus(TransactionResult.TransactionResultStatus.FAILURE);

        BluetoothGattCharacteristic mmCharacteristic;
        BluetoothGattDescriptor mmDescriptor;

        if (serviceUUID == null || charactheristicUUID == null) {
            Logs.e(TAG, "enableIndications()______", new IllegalStateException("Service UUID or characteristic UUID is NULL: " + serviceUUID + " / " + charactheristicUUID));
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        mmCharacteristic = connection.getRemoteGattServiceCharacteristic(serviceUUID, charactheristicUUID);
        if (mmCharacteristic == null) {
            Logs.e(TAG, "enableIndications()______", new IllegalStateException("No characteristic for the uuid" + charactheristicUUID + "found"));
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        // Indications are switched on by writing the configuration descriptor, so a characteristic
        // without it cannot be used here.
        mmDescriptor = mmCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (mmDescriptor == null) {
            Logs.e(TAG, "enableIndications()______", new IllegalStateException("No descriptor for the uuid" + CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID + "found"));
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        /*
         * Check whether indications are allowed
         */
        int isIndicationAllowed = mmCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE;
        // PROPERTY_INDICATE is one bit of getProperties(); masking leaves 0 when the
        // characteristic cannot indicate, for example one that supports only notifications.
        if (isIndicationAllowed == 0) {
            Logs.e(TAG, "enableIndications()______", new IllegalStateException("Indicate properties is not allowed for characterisitic: " + mmCharacteristic));
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        // 0x03 enables both notifications and indications
        byte[] value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE.clone();
        // A copy of BluetoothGattDescriptor.ENABLE_INDICATION_VALUE is modified before it is set
        // on the descriptor, and the descriptor write queued below sends this value.
        value[0] = 3;
        Logs.d(TAG, "descr value: " + ByteUtils.byteArrayToHexString(value));
        mmDescriptor.setValue(value);

        connection.getDevice().addDevicePropertiesChangedListener(BlePeripheral.this);


        // Without an app context the callback receives a SUCCESS result and no transaction runs,
        // although the descriptor value has already been set on the local object.
        if (FitbitGatt.getInstance().getAppContext() == null) {
            builder.resultStatus(TransactionResult.TransactionResultStatus.SUCCESS);
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        // The local subscription comes first and the descriptor write second, and both run as one
        // composite transaction in the order they are added to txs.
        final SubscribeToCharacteristicNotificationsTransaction descriptor = new SubscribeToCharacteristicNotificationsTransaction(connection, GattState.ENABLE_CHARACTERISTIC_NOTIFICATION_SUCCESS, mmCharacteristic);
        GattTransaction descriptor2;
        // A positive timeoutMs selects the constructor that takes a timeout; 0 or a negative value
        // uses the constructor without one, as in enableIndications(s, c, 0, cb).
        if (timeoutMs > 0) {
            descriptor2 = new WriteGattDescriptorTransaction(connection, GattState.WRITE_DESCRIPTOR_SUCCESS, mmDescriptor, timeoutMs);
        } else {
            descriptor2 = new WriteGattDescriptorTransaction(connection, GattState.WRITE_DESCRIPTOR_SUCCESS, mmDescriptor);
        }

        List<GattTransaction> txs = new ArrayList<GattTransaction>();
        txs.add(descriptor);
        txs.add(descriptor2);

        CompositeClientTransaction ctx = new CompositeClientTransaction(connection, txs);
        connection.runTx(ctx, res -> {
            logSuccessOrFailure(res,
                    "Successfully enabled Indication to " + mmCharacteristic.getUuid().toString() + " on " + connection.getDevice(),
                    "Failed enabling indication to " + mmCharacteristic.getUuid().toString() + " on " + connection.getDevice());

            if (callback != null) callback.onTransactionComplete(res);

            connection.getDevice().removeDevicePropertiesChangedListener(BlePeripheral.this);
        });

    }

    ///////////////////////////////////////////////////////
    // Disables indications on the asked characteristic of the asked service UUID
    ///////////////////////////////////////////////////////
    protected final void disableIndications(UUID serviceUUID, UUID charactheristicUUID, GattTransactionCallback callback) {
        // Uses the same characteristic, descriptor and indicate-bit checks as enableIndications,
        // but without the null-UUID check. With a null connection it returns without calling the
        // callback.
        Logs.i(TAG, "disableIndications()_____ for service: " + serviceUUID + ", characteristic: " + charactheristicUUID);

        if (connection == null) {
            Logs.e(TAG, "requestMTU()________________ Connection is NULL!!!", new IllegalArgumentException("No device for mac address provided"));
            return;
        }

        TransactionResult.Builder builder = new TransactionResult.Builder().transactionName(getName());
        builder.resultStatus(TransactionResult.TransactionResultStatus.FAILURE);

        BluetoothGattCharacteristic mmCharacteristic;
        BluetoothGattDescriptor mmDescriptor;

        mmCharacteristic = connection.getRemoteGattServiceCharacteristic(serviceUUID, charactheristicUUID);
        if (mmCharacteristic == null) {
            Logs.e(TAG, "disableIndications()______", new IllegalStateException("No characteristic for the uuid" + charactheristicUUID + "found"));
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        mmDescriptor = mmCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (mmDescriptor == null) {
            Logs.e(TAG, "disableIndications()______", new IllegalStateException("No descriptor for the uuid" + CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID + "found"));
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        /*
         * Check whether indications are allowed
         */
        int isIndicationAllowed = mmCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE;
        if (isIndicationAllowed == 0) {
            Logs.e(TAG, "disableIndications()______", new IllegalStateException("Indicate properties is not allowed for characterisitic: " + mmCharacteristic));
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        // DISABLE_NOTIFICATION_VALUE clears both bits that enableIndications sets with its 0x03
        // value.
        mmDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        connection.getDevice().addDevicePropertiesChangedListener(BlePeripheral.this);

        // Without an app context this reports FAILURE, whereas enableIndications reports SUCCESS
        // in the same case.
        if (FitbitGatt.getInstance().getAppContext() == null) {
            builder.resultStatus(TransactionResult.TransactionResultStatus.FAILURE);
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        final GattTransaction descriptor = new UnSubscribeToGattCharacteristicNotificationsTransaction(connection, GattState.DISABLE_CHARACTERISTIC_NOTIFICATION_SUCCESS, mmCharacteristic);
        // The descriptor write uses a 5000 ms timeout; it is the only transaction passed to runTx
        // below.
        final GattTransaction descriptor2 = new WriteGattDescriptorTransaction(connection, GattState.WRITE_DESCRIPTOR_SUCCESS, mmDescriptor, 5000);

        List<GattTransaction> txs = new ArrayList<GattTransaction>();
        txs.add(descriptor2);
        CompositeClientTransaction ctx = new CompositeClientTransaction(connection, txs);
        connection.runTx(descriptor2, res -> {
            logSuccessOrFailure(res,
                    "Successfully disabled Indication to " + mmCharacteristic.getUuid().toString() + " on " + connection.getDevice(),
                    "Failed disable indication to " + mmCharacteristic.getUuid().toString() + " on " + connection.getDevice());

            if (callback != null) callback.onTransactionComplete(res);

            connection.getDevice().removeDevicePropertiesChangedListener(BlePeripheral.this);
        });
    }

    ///////////////////////////////////////////////////////
    // Requests Async BLE Connection MTU
    ///////////////////////////////////////////////////////
    protected final void requestMTU(GattTransactionCallback callback) {

        // Requests the shared static MTU. A null connection returns without calling the callback,
        // and a missing app context reports FAILURE. connect() treats any non-success result as a
        // reason to disconnect.
        Logs.i(TAG, "MTU request for: " + getName() + " " + getAddress() + " ,with MTU: "+ MTU);

        if(connection == null)
        {
            Logs.e(TAG, "requestMTU()________________ Connection is NULL!!!", new IllegalArgumentException("No device for mac address provided"));
            return;
        }

        TransactionResult.Builder builder = new TransactionResult.Builder().transactionName(getName());
        builder.resultStatus(TransactionResult.TransactionResultStatus.FAILURE);

        if (FitbitGatt.getInstance().getAppContext() == null) {
            builder.resultStatus(TransactionResult.TransactionResultStatus.FAILURE);
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        RequestMtuGattTransaction tx = new RequestMtuGattTransaction(connection, GattState.REQUEST_MTU_SUCCESS, MTU);
        // The callback receives the library result, whose getMtu() carries the MTU value reported
        // for this request.
        connection.runTx(tx, res -> {
            logSuccessOrFailure(res,
                    "Successfully changed mtu to " + res.getMtu() + " on " + connection.getDevice(),
                    "Failed changed mtu to " + res.getMtu() + " on " + connection.getDevice());

            Logs.i(TAG, "Successfully changed MTU to " + res.getMtu() + " on " + connection.getDevice());

            if (callback != null) {
                callback.onTransactionComplete(res);
            }
        });
    }

    ///////////////////////////////////////////////////////
    // Requests Async remote BLE Service Discovery
    ///////////////////////////////////////////////////////
    protected final void discoverServices(GattTransactionCallback callback) {
        // A null connection returns without calling the callback, and a missing app context
        // reports FAILURE. The result goes to the callback unchanged; discovery alone does not set
        // the discovered flag.
        Logs.i(TAG, "Discover request for: " + getName()+ " " +  getAddress());

        if(connection == null)
        {
            Logs.e(TAG, "discoverServices()______ Connection is NULL!!!", new IllegalArgumentException("No device for mac address provided"));
            return;
        }

        TransactionResult.Builder builder = new TransactionResult.Builder().transactionName(getName());
        builder.resultStatus(TransactionResult.TransactionResultStatus.FAILURE);

        if (FitbitGatt.getInstance().getAppContext() == null) {
            builder.resultStatus(TransactionResult.TransactionResultStatus.FAILURE);
            if (callback != null) callback.onTransactionComplete(builder.build());
            return;
        }

        connection.getDevice().addDevicePropertiesChangedListener(BlePeripheral.this);

        GattClientDiscoverServicesTransaction tx = new GattClientDiscoverServicesTransaction(connection, GattState.DISCOVERY_SUCCESS);
        connection.runTx(tx, res -> {
            logSuccessOrFailure(res, "Successfully Discovered Gatt Client Services", "Failed Discovering Gatt Client Services");

            if (callback != null) callback.onTransactionComplete(res);

            connection.getDevice().removeDevicePropertiesChangedListener(BlePeripheral.this);
        });
    }

    /**
     * Static, so it can classify any ScanRecord before a peripheral object exists. A null record,
     * or no manufacturer data under this id, gives false.
     */
    public static boolean isPeripheralInPairingMode(ScanRecord adv) {
        if(adv == null) {
            return false;
        }
        int id = 0xBEAF;
        boolean inPairingMode;
        long identifier;
        byte[] bytes = adv.getManufacturerSpecificData(id);
        identifier = -1;
        inPairingMode = false;
        if (bytes != null) {
            // Only bit 0 of the identifier decides: 0x05 means pairing mode, 0x04 does not.
            identifier = ByteUtils.byteArrayToLeLong(bytes);
            if ((identifier & 0x01) != 0) {
                inPairingMode = true;
            }
        }
        // Logs -1 as the manufacturer id when no data was found under it.
        Timber.v("%s Manufacturer ID    = 0x%04X", TAG, (bytes == null ? -1 : id));
        Logs.v(TAG, " Is in pairing mode = " + (inPairingMode ? "YES" : "NO"));
        Timber.v("%s Device identifier  = 0x%08X / %d", TAG, identifier, identifier);
        return inPairingMode;
    }

    @Override
    public boolean equals(Object object) {
        // Equality depends on the argument's type: a BluetoothDevice matches by address, another
        // peripheral by name, and a Long by advertisement identifier.
        if (object instanceof BluetoothDevice) {
            return ((BluetoothDevice) object).getAddress().equals(getFitbitBluetoothDevice().getAddress());
        } else if (object instanceof BlePeripheral) {
            BlePeripheral target = (BlePeripheral)object;
            // Two peripherals with the same name compare equal even when their addresses differ.
            return this.getName().equals(target.getName());
        }
        else if (object instanceof Long) {
            // For example, equals(Long.valueOf(-1)) is true for any peripheral whose identifier
            // was never parsed, such as one that was already bonded.
            return deviceAdvIdentifier == (Long) object;
        }
        // Any other type falls back to Object identity.
        return super.equals(object);
    }

    @Override
    public String toString() {
        // Builds a multi-line dump of the device, connection and flags.
        StringBuffer buff = new StringBuffer();
        buff.append("\nBlePeripheral contain -------------->");
        buff.append("\n1. mBluetoothDevice.getName(): " + getName());
        buff.append("\n2. mBluetoothDevice: " + getBtDevice());
        // Goes through the null-tolerant bond lookup rather than calling getBondState directly.
        buff.append("\n3. mBluetoothDevice.getBondState(): " + BlePeripheral.safeGetBtDeviceBondState(getBtDevice()));
        buff.append("\n4. _friendlyName: " + getName());
        buff.append("\n5.deviceAdvIdentifier: " + deviceAdvIdentifier);
        buff.append("\n6. mGattConnection: " + connection);
        buff.append("\n7. origin: " + getFitbitBluetoothDevice().getOrigin());
        buff.append("\n8. _isConnected: " + _isConnected);
        buff.append("\n9. _isInRange: " + _isInRange);
        buff.append("\n10. _isConnected: " + _isConnected);
        buff.append("\n11. _isInPairingMode: " + _isInPairingMode);
        buff.append("\n12. deviceAdress: " + getAddress());
        buff.append("\n13. deviceType: " + deviceType);
        buff.append("\n14. hashCode: " + this.hashCode());
        buff.append("\n<------------------------------------");
        return buff.toString();
    }

    public static String bondStateToString(int bond) {
        // Maps the three BluetoothDevice bond constants to their names; any other int gives
        // "UNKNOWN".
        switch (bond) {
        case BluetoothDevice.BOND_BONDING:
            return "BOND_BONDING";
        case BluetoothDevice.BOND_BONDED:
            return "BOND_BONDED";
        case BluetoothDevice.BOND_NONE:
            return "BOND_NONE";
        default:
            return "UNKNOWN";
        }   
    }

    /**
     * The remaining FitbitGatt callbacks do nothing; connection tracking goes through
     * onClientConnectionStateChanged and the Bluetooth on/off handlers.
     */
    @Override
    public void onBluetoothPeripheralDisconnected(GattConnection connection) {
    }

    @Override
    public void onBluetoothPeripheralDiscovered(GattConnection connection) {
    }

    @Override
    public void onGattClientStartError(BitGattStartException e) {
    }

    @Override
    public void onGattClientStarted() {
    }

    @Override
    public void onGattServerStartError(BitGattStartException e) {
    }

    @Override
    public void onGattServerStarted(GattServerConnection connection) {
    }

    @Override
    public void onPendingIntentScanStarted() {
    }

    @Override
    public void onPendingIntentScanStopped() {
    }

    @Override
    public void onScanStarted() {
    }

    @Override
    public void onScanStopped() {
    }

    @Override
    public void onScannerInitError(BitGattStartException e) {
    }

    /**
     * Subclasses implement pairing themselves. The shared pieces they can use are pairingPending,
     * pairingTimeout with PAIRING_TIMEOUT, and the blePeripheralDidPaired and
     * blePeripheralDidFailToPair hooks, which update _isPaired and notify the listeners.
     */
    public abstract void pair();

}
