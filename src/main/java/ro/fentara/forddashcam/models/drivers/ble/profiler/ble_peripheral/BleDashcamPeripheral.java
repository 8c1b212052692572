/*
 * Drives one dashcam over BLE through service discovery, choice of characteristic pair, indication
 * setup, socket authentication and optional bonding, all through the synchronized state machine in
 * runMainState. GATT callbacks, SioSocket callbacks and ACTION_BOND_STATE_CHANGED broadcasts are
 * turned into EVENT values and fed to that machine, which keeps the current STATE, the active
 * read/write characteristic UUIDs and the socket MTU. An unbonded link uses the 03/04
 * characteristics; a bonded link, or one being bonded, switches to the 01/02 characteristics.
 * Every STATE change is pushed to the peripheral itself and to its listeners, and outgoing socket
 * bytes go out one write at a time through sendData.
 */
package ro.fentara.forddashcam.models.drivers.ble.profiler.ble_peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fitbit.bluetooth.fbgatt.AndroidDevice;
import com.fitbit.bluetooth.fbgatt.FitbitGatt;
import com.fitbit.bluetooth.fbgatt.GattConnection;
import com.fitbit.bluetooth.fbgatt.GattTransactionCallback;
import com.fitbit.bluetooth.fbgatt.Situation;
import com.fitbit.bluetooth.fbgatt.StrategyProvider;
import com.fitbit.bluetooth.fbgatt.TransactionResult;
import com.fitbit.bluetooth.fbgatt.strategies.SkipReadingLengthOfCharacteristicStrategy;
import com.fitbit.bluetooth.fbgatt.strategies.Strategy;
import com.fo.ion.ble_library.drivers.ble.ble_model.BlePeripheral;
import com.fo.ion.ble_library.drivers.ble.ble_model.BlePeripheralListener;
import com.fo.ion.ble_library.drivers.ble.phone_strategy.phones_w_issue.OrangeDive30;
import com.fo.ion.ble_library.drivers.ble.phone_strategy.strategy_manager.PhoneWithIssueManager;
import com.fo.ion.ble_library.utils.ByteUtils;
import com.fo.ion.ble_library.utils.EnumConverterUtil;

import java.util.UUID;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.drivers.ble.ble_model.DashcamDevicePROFILE;
import ro.fentara.forddashcam.models.drivers.ble.ble_persistance.BlePersistence;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_manager.BleDashCamManager;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamDevice;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocket;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocketControlInterface;
import ro.fentara.forddashcam.models.drivers.sio_socket.SioSocketListener;
import ro.fentara.forddashcam.utils.json.NSDictionary;

/**
 * Also serves as the SioSocket's transport (SioSocketControlInterface) and as its listener, so
 * socket traffic and authentication results flow back through this object.
 */
public class BleDashcamPeripheral extends BlePeripheral<BleDashcamPeripheral> implements SioSocketControlInterface, SioSocketListener {

    /**
     * Passed to the BlePeripheral constructor and returned by getDeviceType; the value is used
     * only as given.
     */
    private static final int deviceType = 88;

    /**
     * Compile-time switch for the verbose logging blocks; since it is a constant true, every if
     * (D) block runs.
     */
    private static final boolean D = true;
    private static final String TAG = "BleDashcamPeripheral";


    /**
     * Represent the bluetooth service UUID used to exchange data with the peripheral
     */
    private static final UUID SIO_SERVICE_UUID = UUID.fromString("00E3969E-0386-7BBB-764E-8EF388DDEDE0");


    /**
     * Represent the bluetooth UUID to receive data from peripheral by indication characteristic's value
     */
    private static final UUID SIO_READ_WHEN_BOBDED_UUID = UUID.fromString("01E3969E-0386-7BBB-764E-8EF388DDEDE0");

    /**
     * Represent the bluetooth UUID to send data to the peripheral by write characteristic
     * <p>
     * Here write means bonding write
     */
    private static final UUID SIO_WRITE_WHEN_BOBDED_UUID = UUID.fromString("02E3969E-0386-7BBB-764E-8EF388DDEDE0");


    /**
     * Represent the bluetooth UUID to receive data from peripheral by indication characteristic's value
     */
    private static final UUID SIO_READ_UUID = UUID.fromString("03E3969E-0386-7BBB-764E-8EF388DDEDE0");

    /**
     * Represent the bluetooth UUID to send data to the peripheral by write characteristic
     * <p>
     * Here write means normal write
     */
    private static final UUID SIO_WRITE_UUID = UUID.fromString("04E3969E-0386-7BBB-764E-8EF388DDEDE0");


    /**
     * Represent the bluetooth UUID for the drop connection characteristic
     */
    private static final UUID CHAR_DROP_CONNECTION_UUID = UUID.fromString("05e3969e-0386-7bbb-764e-8ef388ddede0");

    /**
     * Built during field initialization with this peripheral as its control interface, so its
     * sendPacket output ends up in sendData.
     */
    private SioSocket socket = new SioSocket(this);
    private DashcamDevice dashcam;

    /**
     * Field initializers, including state = null, run after super() and before this body, so the
     * starting state here is the one that lasts: PAIR_WAIT_TO_BE_DISCOVERED when already bonded,
     * otherwise UNPAIR_WAIT_TO_BE_DISCOVERED. That start state picks which characteristic pair
     * discovery will use.
     */
    public BleDashcamPeripheral(GattConnection connection) {
        super(deviceType, connection);
        this.dashcam = new DashcamDevice(this);
        if (this.isPaired()) {
            this.state = STATE.STATE_PAIR_WAIT_TO_BE_DISCOVERED;
        } else {
            this.state = STATE.STATE_UNPAIR_WAIT_TO_BE_DISCOVERED;
        }
        // Authentication is switched on before any open() call in runMainState, so each socket
        // opened on either path must authenticate before EVENT_AUTHENTICATION_COMPLETE arrives.
        this.socket.setUseAuthentication(true);
        this.socket.registerListener(this);
    }

    public SioSocket getSocket() {
        return socket;
    }


    public DashcamDevice getDashcam() {
        return dashcam;
    }

    /**
     * This method is help you get the current state of the ble peripheral
     */
    public STATE getState() {
        // May be read from any thread while runMainState holds the lock, so the value can be one
        // transition behind.
        return state;
    }

    /**
     * Notifies only on a real change: setting the same state twice fires no callbacks. The
     * peripheral's own blePeripheralDidUpdatSTATE runs before the registered listeners.
     */
    protected void setState(STATE state) {
        if (this.state != state) {
            this.state = state;
            blePeripheralDidUpdatSTATE(this);
            for (BlePeripheralListener listener : listeners) {
                listener.blePeripheralDidUpdatSTATE(this);
            }
        }
    }

    /**
     * Shows a hint to recover the bluetooth adapter when a phone specific strategy applies
     */
    @Override
    protected void onTimeoutRetry() {
        // Looks up the same privacy-issue situation strategy as getConnectStrategyImpl; only its
        // presence matters here.
        Strategy executableStrategy = PhoneWithIssueManager.getInstance().getStrategyForPhoneAndSituation(Situation.START_BACKGROUND_PERIPHERAL_SCANNER_FOR_PRIVACY_ISSUE_PHONES, null);
        Logs.v(TAG, "executableStrategy: " + executableStrategy);
        // The recovery toast appears only on phones that have a strategy for this situation; on
        // other phones a timeout retry is silent.
        if (executableStrategy != null) {
            Logs.makeToast(AppHolder.getContext().getString(R.string.recover_bluettoh_adaptor), Toast.LENGTH_LONG);
        }
    }

    /**
     * Fires when the 33 s pairing timer started in PAIR_WAIT_READ_COMPLETE runs out; it acts only
     * while a pair() request is still pending and the bond has not been reported.
     */
    @Override
    protected void onPairingTimeout() {
        if (!isPaired() && pairingPending.get()) {
            // Before Android O the link is pushed through by hand: EVENT_CCD_COMPLETE moves
            // PAIR_WAIT_CCD_ENABLE on and opens the socket, setState forces
            // PAIR_WAIT_AUTHENTICATION in case that event was ignored, and the final event marks
            // the peripheral authenticated and paired.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                runMainState(EVENT.EVENT_CCD_COMPLETE);
                setState(STATE.STATE_PAIR_WAIT_AUTHENTICATION);
                // To skip the chiper auth
                runMainState(EVENT.EVENT_AUTHENTICATION_COMPLETE);

            } else {
                // From Android O on, a timeout is treated as failure; clearing pairingPending
                // first keeps a late authentication result from also reporting a pairing.
                pairingPending.set(false);
                blePeripheralDidFailToPair(this);
            }
        }
    }

    /**
     * Restarts the indication handshake on the bonded read characteristic: disable, then enable,
     * then on success the same forced sequence used by onPairingTimeout for pre-O phones.
     */
    private void retryRecoverAfterBonding() {
        if (D) {
            Logs.v(TAG, " retryRecoverAfterBonding()__________ pairingAttemptCount: " + pairingAttemptCount);
        }
        // Counts retries since pair() reset the counter to 0; the count is only logged.
        pairingAttemptCount++;
        // stop() before start() restarts the 33 s pairing window from now instead of keeping the
        // older deadline.
        pairingTimeout.stop();
        pairingTimeout.start(33000L);

        // The result of disabling is only logged; enabling is tried in both cases.
        disableIndications(SIO_SERVICE_UUID, read, new GattTransactionCallback() {
            @Override
            public void onTransactionComplete(TransactionResult result) {
                if (result.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                    if (D) {
                        Logs.i(TAG, " Successfully Indication DISABLED !!!");
                    }
                } else {
                    if (D) {
                        Logs.e(TAG, "Failed to DISABLE Indication !!!");
                    }
                }
                if (D) {
                    Logs.d(TAG, " RETRY TO ENABLE INDICATION FOR CHIPER PAIRING AUTH, pairingAttemptCount: " + pairingAttemptCount);
                }

                // 5000 matches the value passed for the bonded read characteristic elsewhere in
                // this class.
                enableIndications(SIO_SERVICE_UUID, read, 5000, new GattTransactionCallback() {
                    @Override
                    public void onTransactionComplete(TransactionResult result) {
                        if (result.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                            if (D) {
                                Logs.i(TAG, " Successfully Indication enabled from Broadcast Receiver!!!");
                            }
                            // CCD_COMPLETE moves PAIR_WAIT_CCD_ENABLE to PAIR_WAIT_AUTHENTICATION;
                            // setState then guarantees that state even if the event was ignored,
                            // so AUTHENTICATION_COMPLETE completes the pairing.
                            runMainState(EVENT.EVENT_CCD_COMPLETE);
                            setState(STATE.STATE_PAIR_WAIT_AUTHENTICATION);
                            // To skip the chiper auth
                            runMainState(EVENT.EVENT_AUTHENTICATION_COMPLETE);
                        } else {
                            if (D) {
                                Logs.e(TAG, "Failed to enable Indication from Broadcast Receiver!!!");
                            }
                            // Failure is reported only once: the pending flag is cleared before
                            // blePeripheralDidFailToPair runs.
                            if (pairingPending.get()) {
                                pairingPending.set(false);
                                blePeripheralDidFailToPair(BleDashcamPeripheral.this);
                            }
                        }
                    }
                });
            }
        });
    }



    /**
     * Entry point for indications from the peripheral; values from characteristics other than the
     * active read UUID are ignored here.
     */
    @Override
    public void onClientCharacteristicChanged(TransactionResult result, GattConnection connection) {
        // The base class sees every change before the state machine and the socket do.
        super.onClientCharacteristicChanged(result, connection);
        if (D) {
            Logs.v(TAG, " ###### didUpdateValueForCharacteristic ###### , " + result.getData().length+" "+ByteUtils.byteArrayToHexString(result.getData()));
        }

        // read stays null until discovery picks a pair, and UUID.equals(null) is false, so changes
        // that arrive earlier are dropped.
        if (result.getCharacteristicUuid().equals(read)) {

            // On the bonded path, the first indication on the 01 characteristic also counts as
            // proof that indications work, which moves PAIR_WAIT_CCD_ENABLE on even when the
            // enable callback did not send CCD_COMPLETE (as on Android O and later while pairing).
            if (state.equals(STATE.STATE_PAIR_WAIT_CCD_ENABLE)) {
                if (read.equals(SIO_READ_WHEN_BOBDED_UUID)) {
                    runMainState(EVENT.EVENT_CCD_COMPLETE);
                }
            }

            // Only the two WAIT_READ_COMPLETE states act on this event; in any other state it is
            // ignored, so incoming traffic after setup does not move the machine.
            runMainState(EVENT.EVENT_READ_COMPLETE);

             // The payload goes to the socket after the state machine has run, so a socket opened
             // by the CCD_COMPLETE step above already receives this first value.
             socket.recv(result.getData());
        }

    }

    @Override
    public void blePeripheralDidConnet(BlePeripheral peripheral) {
        super.blePeripheralDidConnet(peripheral);
        if (D) {
            Logs.v(TAG, " ###### blePeripheralDidConnet ######");
        }
    }

    /**
     * Runs before the base class so the socket is closed and the state reset before listeners hear
     * of the disconnect.
     */
    @Override
    public void blePeripheralDidDisconnect(BlePeripheral peripheral) {
        if (D) {
            Logs.v(TAG, " ###### blePeripheralDidDisconnect ######");
        }
        socket.close();
        // The reset state follows the current bond, so the next discovery picks the bonded 01/02
        // pair or the unbonded 03/04 pair.
        if (isPaired()) {
            setState(STATE.STATE_PAIR_WAIT_TO_BE_DISCOVERED);
        } else {
            setState(STATE.STATE_UNPAIR_WAIT_TO_BE_DISCOVERED);
        }

        super.blePeripheralDidDisconnect(peripheral);
    }

    /**
     * Discovery must be complete before runMainState looks up characteristics, so the base class
     * handles it first.
     */
    @Override
    public void blePeripheralDidDiscovered(BlePeripheral peripheral) {
        super.blePeripheralDidDiscovered(peripheral);
        if (D) {
            Logs.v(TAG, " ###### blePeripheralDidDiscovered ######");
        }
        // Acted on only in the two WAIT_TO_BE_DISCOVERED states; a repeated discovery in any other
        // state is ignored.
        runMainState(EVENT.EVENT_DISCOVER_COMPLETE);
    }

    @Override
    public void blePeripheralDidPaired(BlePeripheral peripheral) {
        // persist the paired device
        BlePersistence.getInstance().addUUID(peripheral.getAddress(), peripheral.getName());
        // The address and name are persisted before the base class and listeners hear of the
        // pairing.
        super.blePeripheralDidPaired(peripheral);
        // Before Android O the freshly paired link is dropped here, so the next connection starts
        // again from discovery.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            peripheral.disconnect();
        }
    }

    /**
     * Reached from authentication failure, a timeout on Android O and later, or failed indication
     * setup during pairing.
     */
    @Override
    public void blePeripheralDidFailToPair(BlePeripheral peripheral) {
        // A system bond can exist even though the app-level pairing failed; it is removed through
        // BleDashCamManager and the user is asked to delete the device from the phone's list as
        // well.
        if (getBtDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            BleDashCamManager.getInstance().unpairDevice(peripheral.getBtDevice());
            Logs.makeToast("Please delete device from Phone paired list!", Toast.LENGTH_LONG);
        }
        super.blePeripheralDidFailToPair(peripheral);
    }

    /**
     * Helper method for socket
     */

    @Override
    public void sendData(byte[] data) {
        // Called by SioSocket for each outgoing chunk.
        Logs.v(TAG,"sendData()___________");
        // Without a chosen write characteristic or a live connection the chunk is dropped with no
        // callback, so socket.sent() is never called for it.
        if (write != null && isConnected()) {

            // write is either the 04 or the 02 characteristic, depending on the pair the state
            // machine last picked.
            writeCharacteristic(SIO_SERVICE_UUID, write, data, new GattTransactionCallback() {
                @Override
                public void onTransactionComplete(TransactionResult result) {
                    // Only after a successful write does the socket get socket.sent(), which lets
                    // it send the next chunk; one chunk is in flight at a time.
                    if (result.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                        if (D) {
                            Logs.d(TAG,"WRITE SUCCESS !!!"+ByteUtils.byteArrayToHexString(result.getData()));
                        }
                        // notify the sio socket layer tha it can conitue to send data...
                        socket.sent();
                    } else {
                        if (D) {
                            Logs.e(TAG,"sendData()_________ fail to send data: " + ByteUtils.byteArrayToHexString(data));
                        }
                        // its better to disconnect if we cannot send data !!!
                        disconnect();
                    }
                }
            });
        }
    }

    @Override
    public void connectRequest() {

    }

    @Override
    public void disconnectRequest() {

    }

    @Override
    public void sioSocketDidConnect(SioSocket socket) {

    }

    @Override
    public void didReceiveData(SioSocket socket, NSDictionary dictionary) {

    }

    @Override
    public void didReceiveData(SioSocket socket, byte[] data) {

    }

    /**
     * Forwards the socket authentication result to the state machine
     */

    @Override
    public void sioSocketDidAuthenticate(SioSocket socket) {
        // The authentication result is posted to the main looper, so runMainState runs on the main
        // thread for this event even when the socket reports from another thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // just send event
                runMainState(BleDashcamPeripheral.EVENT.EVENT_AUTHENTICATION_COMPLETE);
            }
        });

    }

    /**
     * Unlike success, failure runs runMainState on the calling thread.
     */
    @Override
    public void sioSocketDidFailToAuthenticate(SioSocket socket) {
        runMainState(BleDashcamPeripheral.EVENT.EVENT_AUTHENTICATION_FAILS);
    }

    @Override
    public void sioSocketDidDisconnect(SioSocket socket) {

    }



    /**
     * Helper method to be able to wrap phones with issues to fix them
     *
     */

    @Override
    protected Strategy getConnectStrategyImpl() {
        // Null means the phone has no workaround for this situation, and connectStrategyImpl then
        // does nothing.
        Strategy executableStrategy = null;
        executableStrategy = PhoneWithIssueManager.getInstance().getStrategyForPhoneAndSituation(Situation.START_BACKGROUND_PERIPHERAL_SCANNER_FOR_PRIVACY_ISSUE_PHONES, null);
        Logs.v(TAG, "executableStrategy: " + executableStrategy);

        return executableStrategy;
    }

    @Override
    protected void connectStrategyImpl() {
        Strategy executableStrategy = getConnectStrategyImpl();
        if (executableStrategy != null) {

            // The strategy is given the dashcam service UUID from DashcamDevicePROFILE, not
            // SIO_SERVICE_UUID.
            executableStrategy.applyStrategy(DashcamDevicePROFILE.UUID_DASHCAM_SERVICE_UUID);
        }
    }

    /**
     * @return the connection state. This is a String that can be loaded onto the UI as a status.
     */
    public String getConnectionStateString() {
        // Strings are loaded on each call, unlike getDescription, whose text is fixed when STATE
        // is first initialized. The READ_COMPLETE states show the detecting string here but the
        // discovering string in getDescription.
        switch (state) {
            case STATE_UNPAIR_WAIT_TO_BE_DISCOVERED:
                return AppHolder.getContext().getString(R.string.disconnected);
            case STATE_UNPAIR_WAIT_READ_COMPLETE:
                return AppHolder.getContext().getString(R.string.detecting);
            case STATE_UNPAIR_WAIT_CCD_ENABLE:
                return AppHolder.getContext().getString(R.string.authenticating);
            case STATE_UNPAIR_WAIT_AUTHENTICATION:
                return AppHolder.getContext().getString(R.string.authenticating);
            case STATE_UNPAIR_AUTHENTICATED:
                return AppHolder.getContext().getString(R.string.ready);
            case STATE_UNPAIR_NOT_AUTHENTICATED:
                return AppHolder.getContext().getString(R.string.authentication_fail);
            case STATE_PAIR_WAIT_TO_BE_DISCOVERED:
                return AppHolder.getContext().getString(R.string.disconnected);
            case STATE_PAIR_WAIT_READ_COMPLETE:
                return AppHolder.getContext().getString(R.string.detecting);
            case STATE_PAIR_WAIT_CCD_ENABLE:
                return AppHolder.getContext().getString(R.string.opening);
            case STATE_PAIR_WAIT_CCD_DISABLE:
                return AppHolder.getContext().getString(R.string.opening);
            case STATE_PAIR_WAIT_AUTHENTICATION:
                return AppHolder.getContext().getString(R.string.authenticating);
            case STATE_PAIR_NOT_AUTHENTICATED:
                return AppHolder.getContext().getString(R.string.authentication_fail);
            case STATE_PAIR_AUTHENTICATED:
                return AppHolder.getContext().getString(R.string.ready);

        }
        // Every current STATE constant has a case above, so this fallback only applies to
        // constants added later.
        return "N/A";
    }


    /**
     * Sends an LED command through the socket; the socket must be open for the packet to reach the
     * device.
     */
    public void lightLEDWithColor(int color) {

        // Color.red/green/blue take the 0-255 channels of an ARGB int and ignore alpha. For
        // example, 0xFF3366CC gives red 51, green 102 and blue 204, sent as "51", "102" and "204".
        int redValue = Color.red(color);
        int greenValue = Color.green(color);
        int blueValue = Color.blue(color);

        // Values come first and keys second in setValue, so "h", "o", "ledID", "pwmR", "pwmG" and
        // "pwmB" are the keys.
        NSDictionary dictionary = new NSDictionary();

        dictionary.setValue("L", "h");
        dictionary.setValue("0", "o");
        dictionary.setValue("2", "ledID");
        dictionary.setValue(String.valueOf(redValue), "pwmR");
        dictionary.setValue(String.valueOf(greenValue), "pwmG");
        dictionary.setValue(String.valueOf(blueValue), "pwmB");

        // sendPacket splits the dictionary into chunks that go out through sendData.
        socket.sendPacket(dictionary);


    }


    /**
     * The flag is stored first so the base class sees the new setting before the read starts or
     * the timer stops.
     */
    public void sartStopReadRSSI(boolean doRead) {
        this.doReadRSSI.set(doRead);
        // true starts a remote RSSI read at once; false stops timeoutReadRSSI.
        if (doReadRSSI.get()) {
            readRemoteRssi(null);
        } else {
            timeoutReadRSSI.stop();
        }


    }


    /**
     * Codes 0-5 are the unbonded path and 6-12 the bonded path. Descriptions are read from
     * AppHolder's context when the enum is first used, so that context must exist by then, and
     * they do not follow later locale changes.
     */
    public enum STATE {
        STATE_UNPAIR_WAIT_TO_BE_DISCOVERED(0, AppHolder.getContext().getString(R.string.disconnected)),
        STATE_UNPAIR_WAIT_READ_COMPLETE(1, AppHolder.getContext().getString(R.string.discovering)),
        STATE_UNPAIR_WAIT_CCD_ENABLE(2, AppHolder.getContext().getString(R.string.authenticating)),
        STATE_UNPAIR_WAIT_AUTHENTICATION(3, AppHolder.getContext().getString(R.string.authenticating)),
        STATE_UNPAIR_AUTHENTICATED(4, AppHolder.getContext().getString(R.string.ready)),
        STATE_UNPAIR_NOT_AUTHENTICATED(5, AppHolder.getContext().getString(R.string.authentication_fail)),

        STATE_PAIR_WAIT_TO_BE_DISCOVERED(6, AppHolder.getContext().getString(R.string.disconnected)),
        STATE_PAIR_WAIT_READ_COMPLETE(7, AppHolder.getContext().getString(R.string.discovering)),
        STATE_PAIR_WAIT_CCD_ENABLE(8, AppHolder.getContext().getString(R.string.opening)),
        STATE_PAIR_WAIT_CCD_DISABLE(9, AppHolder.getContext().getString(R.string.opening)),
        STATE_PAIR_WAIT_AUTHENTICATION(10, AppHolder.getContext().getString(R.string.authenticating)),
        STATE_PAIR_AUTHENTICATED(11, AppHolder.getContext().getString(R.string.ready)),
        STATE_PAIR_NOT_AUTHENTICATED(12, AppHolder.getContext().getString(R.string.authentication_fail));

        private int code;
        private String description;

        STATE(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Resolves a code through EnumConverterUtil by calling getCode on each constant, e.g. 10
         * maps to STATE_PAIR_WAIT_AUTHENTICATION.
         */
        public static STATE fromCode(int code) {
            return EnumConverterUtil.toEntityAttribute(STATE.class, "getCode", code);
        }
    }

    /**
     * Active characteristic pair: 03/04 on the unbonded path and 01/02 once bonded or bonding.
     * Both are null until the first discovery event assigns them.
     */
    private UUID read = null;
    private UUID write = null;
    /**
     * Replaced in the constructor; after that every change goes through setState, except the
     * initial assignment.
     */
    private STATE state = null;
    /**
     * ------------------------------------------------------------------------------------------------------------------------------------
     * State Machine
     * ------------------------------------------------------------------------------------------------------------------------------------
     */

    private enum EVENT {
        /**
         * Events fed to runMainState; each state reacts to at most two of them and ignores the
         * rest.
         */
        EVENT_READ_COMPLETE,
        EVENT_CCD_COMPLETE,
        EVENT_AUTHENTICATION_COMPLETE,
        EVENT_AUTHENTICATION_FAILS,
        EVENT_DISCOVER_COMPLETE,
        EVENT_PAIR_REQUEST,
    }

    /**
     * Main FSM
     */
    private synchronized void runMainState(EVENT event) {

        // synchronized serializes events coming from GATT callbacks, the bond receiver and the
        // main-thread post. Re-entry from the same thread, as in the recursive READ_COMPLETE call,
        // is allowed because Java monitors are reentrant.
        if (D) {
            Logs.i(TAG,"runMainState()______: state_____:  " + state + " event____:" + event);
        }
        switch (state) {
            // Unbonded path: discover, read the 03 value to size the socket MTU, enable its
            // indications, open the socket, then authenticate.
            case STATE_UNPAIR_WAIT_TO_BE_DISCOVERED:

                if (event == EVENT.EVENT_DISCOVER_COMPLETE) {

                    if (D) {
                        Logs.d(TAG," **** BleDashcamPeripheral : STATE_UNPAIR_WAIT_TO_BE_DISCOVERED , EVENT_DISCOVER_COMPLETE");
                    }

                    read = SIO_READ_UUID;
                    write = SIO_WRITE_UUID;

                    // Null when the service has not been discovered; then the write type is left
                    // as the stack set it.
                    BluetoothGattCharacteristic characteristic = retriveSioCharacteristic(write);
                    if (characteristic != null) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }

                    // Set before the read starts so the READ_COMPLETE that the callback or
                    // recursion sends is accepted.
                    setState(STATE.STATE_UNPAIR_WAIT_READ_COMPLETE);

                    // Asks the library's StrategyProvider whether this phone has a known GATT
                    // issue for OrangeDive30's situation.
                    AndroidDevice phoneDevice = OrangeDive30.getInstance().getAndroidDevice();

                    // (optional) Context used for connection priority is required to be able to reset it to balanced using the
                    // strategy if youre overriding the connection priority
                    Strategy phoneStrategy = new StrategyProvider().getStrategyForPhoneAndGattConnection(phoneDevice, null, OrangeDive30.getInstance().getSituation());
                    if (phoneStrategy != null) {
                        // On phones whose strategy is to skip reading the characteristic, the MTU
                        // is fixed at 255 instead of measured, and the read step is skipped.
                        if (phoneStrategy instanceof SkipReadingLengthOfCharacteristicStrategy) {
                            Logs.w(TAG, "Strategy applyed: " + phoneStrategy.getClass());

                            SioSocket socket = BleDashcamPeripheral.this.getSocket();
                            socket.setMTU(255);
                            Logs.i(TAG, "socket_mtu now is: " + 255);
                            runMainState(EVENT.EVENT_READ_COMPLETE);
                        }
                    } else {
                        // The length of the value read becomes the socket MTU; e.g. a 20-byte
                        // value gives chunks of at most 20 bytes.
                        readCharacteristic(SIO_SERVICE_UUID, read, new GattTransactionCallback() {
                            @Override
                            public void onTransactionComplete(TransactionResult result) {
                                if (result.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                                    SioSocket socket = BleDashcamPeripheral.this.getSocket();
                                    socket.setMTU(result.getData().length);
                                    Logs.i(TAG, "socket_mtu now is: " + result.getData().length);
                                    runMainState(EVENT.EVENT_READ_COMPLETE);
                                } else {
                                    // A failed read ends the connection instead of leaving the
                                    // machine waiting.
                                    disconnect();
                                }
                            }
                        });
                    }
                }

                break;
            // 0 is passed here, while the bonded path passes 5000 for the same argument.
            case STATE_UNPAIR_WAIT_READ_COMPLETE:
                if (event == EVENT.EVENT_READ_COMPLETE) {


                    if (D) {
                        Logs.d(TAG," **** BleDashcamPeripheral : STATE_UNPAIR_WAIT_READ_COMPLETE , EVENT_READ_COMPLETE");
                    }

                    setState(STATE.STATE_UNPAIR_WAIT_CCD_ENABLE);
                    enableIndications(SIO_SERVICE_UUID, read, 0, new GattTransactionCallback() {
                        @Override
                        public void onTransactionComplete(TransactionResult result) {
                            if (result.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                                runMainState(EVENT.EVENT_CCD_COMPLETE);
                            } else {
                                disconnect();
                            }
                        }
                    });

                }
                break;

            // Opening the socket starts the exchange whose result arrives as
            // sioSocketDidAuthenticate or sioSocketDidFailToAuthenticate.
            case STATE_UNPAIR_WAIT_CCD_ENABLE:
                if (event == EVENT.EVENT_CCD_COMPLETE) {
                    if (D) {
                        Logs.d(TAG," **** BleDashcamPeripheral : STATE_UNPAIR_WAIT_CCD_ENABLE , EVENT_CCD_COMPLETE");
                    }
                    setState(STATE.STATE_UNPAIR_WAIT_AUTHENTICATION);
                    // whe notify the socket layer to wait for remote identification
                    socket.open();
                }
                break;

            case STATE_UNPAIR_WAIT_AUTHENTICATION:
                // Both outcomes are checked in sequence; only one can match a given event.
                if (event == EVENT.EVENT_AUTHENTICATION_COMPLETE) {
                    if (D) {
                        Logs.d(TAG," **** BleDashcamPeripheral : STATE_UNPAIR_WAIT_AUTHENTICATION , EVENT_AUTHENTICATION_COMPLETE");
                    }
                    setState(STATE.STATE_UNPAIR_AUTHENTICATED);
                    blePeripheralDidAuthenticate(BleDashcamPeripheral.this);
                }
                if (event == EVENT.EVENT_AUTHENTICATION_FAILS) {
                    if (D) {
                        Logs.d(TAG," **** BleDashcamPeripheral : STATE_UNPAIR_WAIT_AUTHENTICATION , EVENT_AUTHENTICATION_FAILS");
                    }
                    setState(STATE.STATE_UNPAIR_NOT_AUTHENTICATED);
                    blePeripheralDidFailToAuthenticate(BleDashcamPeripheral.this);
                }
                break;

            // The only state that accepts EVENT_PAIR_REQUEST, so pair() does nothing until the
            // unbonded link has authenticated.
            case STATE_UNPAIR_AUTHENTICATED:
                if (event == EVENT.EVENT_PAIR_REQUEST) {

                    if (D) {
                        Logs.d(TAG," **** BleDashcamPeripheral : STATE_UNPAIR_AUTHENTICATED , EVENT_PAIR_REQUEST");
                    }
                    // A strategy for this situation may add bond-related steps; its result does
                    // not change the steps that follow.
                    Strategy executableStrategy = PhoneWithIssueManager.getInstance().getStrategyForPhoneAndSituation(Situation.START_BACKGROUND_PERIPHERAL_SCANNER_FOR_PRIVACY_ISSUE_PHONES, null);
                    Logs.v(TAG, "executableStrategy: " + executableStrategy);

                    /**
                     * OPTIONAL, used in the case that I want to make a specific strategy for Pairing while using the
                     * onPreBond and onPostBond overrides inside the strategy
                     */
                    if (executableStrategy != null) {


                        executableStrategy.applyStrategy();
                    }

                    // Indications on the unbonded 03 characteristic are turned off before
                    // switching to the bonded pair.
                    setState(STATE.STATE_PAIR_WAIT_CCD_DISABLE);
                    disableIndications(SIO_SERVICE_UUID, read, new GattTransactionCallback() {
                        @Override
                        public void onTransactionComplete(TransactionResult result) {
                            if (result.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                                runMainState(EVENT.EVENT_CCD_COMPLETE);
                            } else {
                                disconnect();
                            }
                        }
                    });
                }
                break;

            // Reconnect of an already bonded device: same read and MTU step as pairing, but with
            // pairingPending false, so the indication callback moves on by itself.
            case STATE_PAIR_WAIT_TO_BE_DISCOVERED:
                if (event == EVENT.EVENT_DISCOVER_COMPLETE) {

                    if (D) {
                        Logs.d(TAG," **** BleDashcamPeripheral : STATE_PAIR_WAIT_TO_BE_DISCOVERED , EVENT_DISCOVER_COMPLETE");
                    }
                    // Bonded characteristics; access to them is expected to make the phone start
                    // or use the bond.
                    read = SIO_READ_WHEN_BOBDED_UUID;
                    write = SIO_WRITE_WHEN_BOBDED_UUID;

                    BluetoothGattCharacteristic characteristic = retriveSioCharacteristic(write);
                    if (characteristic != null) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }
                    // Set before the read so the READ_COMPLETE from the callback is accepted.
                    setState(STATE.STATE_PAIR_WAIT_READ_COMPLETE);
                    readCharacteristic(SIO_SERVICE_UUID, read, new GattTransactionCallback() {
                        @Override
                        public void onTransactionComplete(TransactionResult result) {
                            if (result.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                                SioSocket socket = BleDashcamPeripheral.this.getSocket();
                                socket.setMTU(result.getData().length);
                                Logs.i(TAG, "socket_mtu now is: " + result.getData().length);
                                runMainState(EVENT.EVENT_READ_COMPLETE);
                            } else {
                                disconnect();
                            }
                        }
                    });
                }
                break;

            // Shared by reconnecting bonded devices and by the pairing path coming from
            // PAIR_WAIT_CCD_DISABLE.
            case STATE_PAIR_WAIT_READ_COMPLETE:
                if (event == EVENT.EVENT_READ_COMPLETE) {


                    if (D) {
                        Logs.d(TAG," **** BleDashcamPeripheral : STATE_PAIR_WAIT_READ_COMPLETE , EVENT_READ_COMPLETE, pairingAttemptCount: " + pairingAttemptCount);
                    }
                    // The receiver is registered before indications are enabled so no bond-state
                    // broadcast triggered by that access is missed.
                    setState(STATE.STATE_PAIR_WAIT_CCD_ENABLE);

                    // prepare for pairing bouding events
                    AppHolder.getContext().registerReceiver(mBondingBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                    // Cancels the library's high-priority scan before the bonding step.
                    FitbitGatt.getInstance().cancelHighPriorityScan(AppHolder.getContext());


                    // 33000 ms window; if nothing completes, onPairingTimeout decides between
                    // forcing the flow (pre-O) and failing the pairing.
                    pairingTimeout.start(33000L);
                    enableIndications(SIO_SERVICE_UUID, read, 5000, new GattTransactionCallback() {
                        @Override
                        public void onTransactionComplete(TransactionResult result) {
                            if (result.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {

                                // While pairing on Android O and later, success here is not
                                // enough: the move on comes from the bond broadcast, the first
                                // indication or the timeout.
                                if (pairingPending.get()) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                        runMainState(EVENT.EVENT_CCD_COMPLETE);
                                    }
                                } else {
                                    // Without a pending pairing (bonded reconnect) indication
                                    // success moves straight on; a failed enable is left to the 33
                                    // s timeout.
                                    runMainState(EVENT.EVENT_CCD_COMPLETE);
                                }
                            }
                        }
                    });
                }
                break;

            case STATE_PAIR_WAIT_CCD_ENABLE:
                if (event == EVENT.EVENT_CCD_COMPLETE) {
                    if (D) {
                        Logs.d(TAG," **** BleDashcamPeripheral : STATE_PAIR_WAIT_CCD_ENABLE , EVENT_CCD_COMPLETE");
                    }
                    // The state changes before the socket call so authentication results land in
                    // PAIR_WAIT_AUTHENTICATION.
                    setState(STATE.STATE_PAIR_WAIT_AUTHENTICATION);

                    // During pairing the socket that was already opened on the unbonded path is
                    // reopened; a bonded reconnect opens a fresh one.
                    if (pairingPending.get()) {
                        socket.reopen();
                    } else {
                        socket.open();
                    }
                }
                break;

            case STATE_PAIR_WAIT_CCD_DISABLE:
                if (event == EVENT.EVENT_CCD_COMPLETE) {

                    if (D) {
                        Logs.d(TAG," **** BleDashcamPeripheral : STATE_PAIR_WAIT_CCD_DISABLE , EVENT_CCD_COMPLETE");
                    }

                    // From here on all traffic, including sendData, uses the bonded 01/02 pair.
                    read = SIO_READ_WHEN_BOBDED_UUID;
                    write = SIO_WRITE_WHEN_BOBDED_UUID;

                    BluetoothGattCharacteristic characteristic = retriveSioCharacteristic(write);
                    if (characteristic != null) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }

                    // Reuses the READ_COMPLETE step of the bonded reconnect path, which registers
                    // the bond receiver and starts the pairing timer.
                    setState(STATE.STATE_PAIR_WAIT_READ_COMPLETE);
                    readCharacteristic(SIO_SERVICE_UUID, read, new GattTransactionCallback() {
                        @Override
                        public void onTransactionComplete(TransactionResult result) {
                            if (result.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                                SioSocket socket = BleDashcamPeripheral.this.getSocket();
                                socket.setMTU(result.getData().length);
                                Logs.i(TAG, "socket_mtu now is: " + result.getData().length);
                                runMainState(EVENT.EVENT_READ_COMPLETE);
                            } else {
                                disconnect();
                            }
                        }
                    });
                }
                break;

            case STATE_PAIR_WAIT_AUTHENTICATION:
                if (event == EVENT.EVENT_AUTHENTICATION_COMPLETE) {
                    if (D) {
                        Logs.d(TAG," **** BleDashcamPeripheral : STATE_PAIR_WAIT_AUTHENTICATION , EVENT_AUTHENTICATION_COMPLETE");
                    }
                    // A bonded reconnect only authenticates; a pending pairing also reports
                    // blePeripheralDidPaired, which persists the device.
                    setState(STATE.STATE_PAIR_AUTHENTICATED);
                    blePeripheralDidAuthenticate(BleDashcamPeripheral.this);
                    if (pairingPending.get()) {
                        pairingPending.set(false);
                        blePeripheralDidPaired(BleDashcamPeripheral.this);
                    }
                }
                // Failure also fails a pending pairing, and blePeripheralDidFailToPair may then
                // remove the system bond.
                if (event == EVENT.EVENT_AUTHENTICATION_FAILS) {
                    if (D) {
                        Logs.w(TAG," **** BleDashcamPeripheral : STATE_PAIR_WAIT_AUTHENTICATION , EVENT_AUTHENTICATION_FAILS");
                    }
                    setState(STATE.STATE_PAIR_NOT_AUTHENTICATED);
                    blePeripheralDidFailToAuthenticate(BleDashcamPeripheral.this);

                    if (pairingPending.get()) {
                        pairingPending.set(false);
                        blePeripheralDidFailToPair(BleDashcamPeripheral.this);
                    }
                }
                break;
        }
    }


    /**
     * -----------------------------------------------------------------------------------------------------------------------------------------------------
     * BLE Paring
     * -----------------------------------------------------------------------------------------------------------------------------------------------------
     */
    private BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        // Registered in PAIR_WAIT_READ_COMPLETE and unregistered on a successful bond, disconnect
        // or close.
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // ERROR is the default when an extra is missing, which matches none of the cases
            // below.
            final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            final int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

            String action = intent.getAction();
            Logs.i(TAG, "Bond state changed for: " + device.getName() + " new state: " + state + " previous: " + previousState + " action:" + action);
            // Only bond-state changes for this peripheral's own device are acted on; broadcasts
            // for other devices return here.
            if  (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                return;
            }
            if (!device.equals(getBtDevice())) {
                return;
            }

            switch (state) {
                case BluetoothDevice.BOND_NONE:
                    Logs.d(TAG,"BLE Device not bonded  >> " + getName() + " " + getAddress() + "\n\r");
                    // Clears the paired flag on any loss of bond; the toast tells a lost bond
                    // (from BONDED) apart from a failed attempt (from BONDING).
                    _isPaired.set(false);
                    if (previousState == BluetoothDevice.BOND_BONDED) {
                        Logs.makeToast("Bonding lost", 100);
                    } else if (previousState == BluetoothDevice.BOND_BONDING) {
                        Logs.makeToast("Bonding fail!", 100);
                    }
                    break;
                case BluetoothDevice.BOND_BONDING:
                    Logs.i(TAG, "Device start bonding...");
                    break;
                case BluetoothDevice.BOND_BONDED:
                    // Only a fresh bond counts; a BONDED broadcast with any other previous state
                    // is ignored.
                    if (previousState == BluetoothDevice.BOND_BONDING) {
                        Logs.i(TAG, "Device bonded");
                        Logs.makeToast("Device Paired", 100);
                        // Unregistered at once so later broadcasts cannot rerun this step; the
                        // later unregister in disconnect or close then throws and is caught.
                        AppHolder.getContext().unregisterReceiver(mBondingBroadcastReceiver);

                        // Before Android O, indications are re-enabled after a 1000 ms delay on
                        // the main looper, then the flow is forced to authenticated just as in
                        // onPairingTimeout.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                            Handler handler = new Handler(AppHolder.getContext().getMainLooper());
                            handler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            enableIndications(SIO_SERVICE_UUID, read, 5000, new GattTransactionCallback() {
                                                @Override
                                                public void onTransactionComplete(TransactionResult result) {
                                                    if (result.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                                                        if (D) {
                                                            Logs.i(TAG, " Successfully Indication enabled from Broadcast Receiver!!!");
                                                        }
                                                        // CCD_COMPLETE moves PAIR_WAIT_CCD_ENABLE on and
                                                        // reopens the socket; setState then forces
                                                        // PAIR_WAIT_AUTHENTICATION for the next event.
                                                        runMainState(EVENT.EVENT_CCD_COMPLETE);
                                                        setState(STATE.STATE_PAIR_WAIT_AUTHENTICATION);
                                                        // To skip the chiper auth
                                                        runMainState(EVENT.EVENT_AUTHENTICATION_COMPLETE);
                                                    } else {
                                                        if (D) {
                                                            Logs.e(TAG, "Failed to enable Indication from Broadcast Receiver!!!");
                                                        }
                                                        // Failure is reported only if the pairing is still
                                                        // pending, so a timeout that already failed it is
                                                        // not reported twice.
                                                        if (pairingPending.get()) {
                                                            pairingPending.set(false);
                                                            blePeripheralDidFailToPair(BleDashcamPeripheral.this);
                                                        }
                                                    }
                                                }
                                            });

                                        }
                                    },1000);

                        } else {
                            // On Android O and later the bond alone completes the indication step,
                            // and the reopened socket then drives authentication.
                            runMainState(EVENT.EVENT_CCD_COMPLETE);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Stops the pairing timeout and stops listening for bond state changes before disconnecting
     */
    @Override
    public synchronized void disconnect() {
        // The timer is stopped first so onPairingTimeout cannot act on a link that is being torn
        // down.
        pairingTimeout.stop();
        unregisterBondingReceiver();
        super.disconnect();
    }

    /**
     * Stops the pairing timeout and stops listening for bond state changes before closing
     */
    @Override
    public synchronized void close() {
        pairingTimeout.stop();
        unregisterBondingReceiver();
        // close also shuts the socket itself; disconnect leaves that to
        // blePeripheralDidDisconnect.
        socket.close();
        super.close();
    }

    /**
     * Safe to call whether or not the receiver is registered: unregisterReceiver throws
     * IllegalArgumentException for an unknown receiver, and that is swallowed.
     */
    private void unregisterBondingReceiver() {
        try {
            AppHolder.getContext().unregisterReceiver(mBondingBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }




    @Override
    public void pair() {
        Logs.i(TAG, "pair request for: " + getName() + "/ " + getAddress());
        // Requests on a link that is not connected, not discovered or already paired are ignored;
        // so are requests in any state other than UNPAIR_AUTHENTICATED, since only that state
        // handles PAIR_REQUEST.
        if (isConnected() && isDiscovered() && !isPaired()) {
            // Resets the retry counter and marks the pairing as pending before the event, so every
            // later step can tell a pairing from a bonded reconnect.
            pairingAttemptCount = 0;
            pairingPending.set(true);
            runMainState(EVENT.EVENT_PAIR_REQUEST);
        }
    }


    /**
     * Private features
     */


    /**
     * BLE service
     */
    private BluetoothGattService retriveSioService() {
        // Looks up the SIO service through the GATT connection.
        return connection.getRemoteGattService(SIO_SERVICE_UUID);
    }

    /**
     * BLE charactristics
     */

    private BluetoothGattCharacteristic retriveSioCharacteristic(UUID characteristicUUUID) {
        // Always looks inside SIO_SERVICE_UUID; the result is null when the characteristic is not
        // found, and callers check for that.
        return connection.getRemoteGattServiceCharacteristic(SIO_SERVICE_UUID, characteristicUUUID);
    }

    private void dropConnectionRequest() {
        Logs.d(TAG, "dropConnectionRequest()______ for: " + getName() + " " + getAddress());


        // Writes a fixed command to the 05 characteristic to ask the peripheral to drop the link;
        // the outcome is only logged.
        BluetoothGattCharacteristic characteristic = retriveSioCharacteristic(BleDashcamPeripheral.CHAR_DROP_CONNECTION_UUID);
        if (characteristic != null) {

            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // Fixed 4-byte payload sent as given.
            byte[] cmdCloseConnection = { 25, 9, 74, 12 };

            writeCharacteristic(SIO_SERVICE_UUID, BleDashcamPeripheral.CHAR_DROP_CONNECTION_UUID, cmdCloseConnection, new GattTransactionCallback() {
                @Override
                public void onTransactionComplete(TransactionResult result) {
                    if (result.getResultStatus().equals(TransactionResult.TransactionResultStatus.SUCCESS)) {
                        Logs.d(TAG, "Connection drop request SUCCESS!!!");
                    } else {
                        Logs.e(TAG, "Connection drop request FAIL!!!");
                    }
                }
            });
        } else {
            Logs.w(TAG, "FAIL TO FIND DROP CHARACTERISTIC " + BleDashcamPeripheral.CHAR_DROP_CONNECTION_UUID);
        }
    }

    /**
     * Returns the same constant passed to the base constructor.
     */
    @Override
    public int getDeviceType() {
        return deviceType;
    }
}
