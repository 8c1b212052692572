// Stand-in for the dashcam's Bluetooth LE side (a device; not rebuilt: a plain stand-in that lets
// the app's code run), on Robolectric's Bluetooth shadows. It advertises, serves the GATT service,
// bonds, carries the framing both ways, runs the device side of the handshake and hands the
// phone's packets to Dashcam, which answers them from its own state.
package standin.dashcam;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ro.fentara.forddashcam.models.drivers.crypto.Authenticator;

/**
 * The dashcam's radio. Robolectric's shadows are the phone's Bluetooth stack; this plays the air
 * and the device: its advertisements reach the phone's running scans, a GATT client the phone
 * opens to it gets connected (when the dashcam is on), and the client's callback passes through
 * here, so that reads, writes and descriptor writes reach the dashcam and its indications reach
 * the phone. One link at a time, as the dashcam takes one phone. Timing runs on the main looper.
 */
public class DashcamBle implements Dashcam.Link {

    private static final UUID SERVICE = UUID.fromString("00E3969E-0386-7BBB-764E-8EF388DDEDE0");
    /** Dashcam to phone once bonded: read, indicate. */
    private static final UUID BONDED_TO_PHONE = UUID.fromString("01E3969E-0386-7BBB-764E-8EF388DDEDE0");
    /** Phone to dashcam once bonded: write with response, encrypted. */
    private static final UUID BONDED_FROM_PHONE = UUID.fromString("02E3969E-0386-7BBB-764E-8EF388DDEDE0");
    /** Dashcam to phone before bonding: read, indicate. */
    private static final UUID TO_PHONE = UUID.fromString("03E3969E-0386-7BBB-764E-8EF388DDEDE0");
    /** Phone to dashcam before bonding: write with response. */
    private static final UUID FROM_PHONE = UUID.fromString("04E3969E-0386-7BBB-764E-8EF388DDEDE0");
    /** A write here drops the link. */
    private static final UUID DROP_CONNECTION = UUID.fromString("05E3969E-0386-7BBB-764E-8EF388DDEDE0");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int COMPANY_ID = 0xBEAF;
    /**
     * Bytes per indication: the dashcam's receive buffer, which is also the length of the value the
     * phone reads from 01 and 03 (and so the size of the phone's writes).
     */
    private static final int CHUNK = 20;
    private static final long ADVERTISING_INTERVAL_MILLIS = 500;
    private static final long CONNECT_MILLIS = 50;
    private static final long BONDING_MILLIS = 1000;
    private static final Type PACKET = new TypeToken<Map<String, String>>() {
    }.getType();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Dashcam dashcam;
    /** The phone's handle on this dashcam (Android keeps one per address). */
    private final BluetoothDevice device;
    private final String name;
    private final long identifier;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /** Advertising and taking connections: powered on and not restarting. */
    private boolean radioOn;
    private boolean pairingMode;
    private boolean wrongAuth;
    private int rssi = -55;
    /** The phone's latest GATT client of this dashcam, connected or waiting to be. */
    private Air client;
    private boolean linkUp;
    private final Set<UUID> indicating = new HashSet<>();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;
    private boolean escaped;

    public DashcamBle(Dashcam dashcam, String address) {
        this.dashcam = dashcam;
        name = dashcam.name;
        // bits 1.. of the advertised identifier: the last two bytes of the address
        identifier = Long.parseLong(address.replace(":", "").substring(8), 16) << 1;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::clientOpened);
        service.addCharacteristic(toPhone(BONDED_TO_PHONE, BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED));
        service.addCharacteristic(new BluetoothGattCharacteristic(BONDED_FROM_PHONE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED));
        service.addCharacteristic(toPhone(TO_PHONE, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(FROM_PHONE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(DROP_CONNECTION,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        dashcam.setLink(this);
    }

    private static BluetoothGattCharacteristic toPhone(UUID uuid, int configurationWritePermission) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(new byte[CHUNK]);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | configurationWritePermission));
        return characteristic;
    }

    /** Starts advertising (with the pairing bit when asked) and takes the phone's connection. */
    public void powerOn(boolean pairingMode) {
        this.pairingMode = pairingMode;
        comeUp();
    }

    /** Stops advertising and drops the link. */
    public void powerOff() {
        dropLink();
        radioOn = false;
        handler.removeCallbacksAndMessages(null);
    }

    /** Whether the phone holds a bond with the dashcam. */
    public boolean bonded() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public boolean connected() {
        return linkUp && !shadowOf(client.gatt).isClosed() && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /** Makes the dashcam answer the phone's challenge with a wrong MAC. */
    public void answerAuthWrongly(boolean wrong) {
        wrongAuth = wrong;
    }

    /** The signal strength the phone measures, e.g. as the car moves away. */
    public void rssi(int dBm) {
        rssi = dBm;
        if (client != null) {
            shadowOf(client.gatt).setRssi(dBm);
        }
    }

    // ------------------------------------------------------------------ Dashcam.Link

    /** One packet to the phone: framed, in indications of CHUNK bytes; lost when nobody listens. */
    @Override
    public void send(Map<String, String> packet) {
        UUID to = bonded() && indicating.contains(BONDED_TO_PHONE) ? BONDED_TO_PHONE
                : indicating.contains(TO_PHONE) ? TO_PHONE : null;
        if (to == null || !connected()) {
            return;
        }
        byte[] framed = framed(GSON.toJson(packet).getBytes(StandardCharsets.UTF_8));
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(to);
        for (int start = 0; start < framed.length; start += CHUNK) {
            client.phone.onCharacteristicChanged(client.gatt, characteristic,
                    Arrays.copyOfRange(framed, start, Math.min(framed.length, start + CHUNK)));
        }
    }

    @Override
    public void restart(long downMillis) {
        dropLink();
        radioOn = false;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::comeUp, downMillis);
    }

    // ------------------------------------------------------------------ radio

    private void comeUp() {
        radioOn = true;
        handler.removeCallbacks(advertising);
        advertising.run();
        if (client != null && !linkUp) {
            connectSoon(client);
        }
    }

    /** While no phone is connected the dashcam advertises; a link the phone let go is noticed here. */
    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            if (linkUp && !connected()) {
                linkDown();
            }
            if (!linkUp) {
                advertise();
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MILLIS);
        }
    };

    /** One advertisement, heard by every scan the phone runs whose filters it passes. */
    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (!adapter.isEnabled() || scanner == null) {
            return;
        }
        // a legacy, connectable advertisement
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            if (scan.scanCallback() != null && passes(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean passes(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Advertising data and scan response: flags, the service, the identifier with bit 0 for pairing mode, the name. */
    private byte[] advertisement() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ByteBuffer id = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        id.putInt((int) (identifier | (pairingMode ? 1 : 0)));
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        out.write(7);
        out.write(0xFF);
        out.write(COMPANY_ID & 0xFF);
        out.write(COMPANY_ID >> 8);
        out.write(id.array(), 0, 4);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /** The phone opened a GATT client to this dashcam (BluetoothDevice.connectGatt). */
    private void clientOpened(BluetoothGatt gatt) {
        Air air = new Air(gatt, shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(air);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(BONDED_TO_PHONE));
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(TO_PHONE));
        shadowOf(gatt).setRssi(rssi);
        client = air;
        linkUp = false;
        if (radioOn) {
            connectSoon(air);
        }
    }

    private void connectSoon(final Air air) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (radioOn && air == client && !linkUp && !shadowOf(air.gatt).isClosed() && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    shadowOf(air.gatt).notifyConnection(device.getAddress());
                }
            }
        }, CONNECT_MILLIS);
    }

    /** The dashcam ends the link. */
    private void dropLink() {
        if (connected()) {
            shadowOf(client.gatt).notifyDisconnection(device.getAddress());
        } else if (linkUp) {
            linkDown();
        }
    }

    private void linkDown() {
        linkUp = false;
        indicating.clear();
        inFrame = false;
    }

    /** Runs once the link is encrypted: at once when bonded, else after bonding with the phone. */
    private void encrypted(Runnable then) {
        if (bonded()) {
            then.run();
            return;
        }
        bondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        handler.postDelayed(() -> {
            shadowOf(device).setCreatedBond(true);
            phoneBonds().add(device);
            bondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            pairingMode = false;
            then.run();
        }, BONDING_MILLIS);
    }

    /** The bond as the phone's stack keeps it, told to the app by broadcast. */
    private void bondState(int state, int previous) {
        shadowOf(device).setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    // ------------------------------------------------------------------ data

    private static byte[] framed(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('$');
        for (byte b : payload) {
            if (b == '$' || b == '#' || b == '&') {
                out.write('&');
            }
            out.write(b);
        }
        out.write('#');
        return out.toByteArray();
    }

    /** Bytes the phone wrote: '$' JSON '#' with '&' before a '$', '#' or '&' inside. */
    private void received(byte[] data) {
        for (byte b : data) {
            if (!inFrame) {
                inFrame = b == '$';
                frame.reset();
            } else if (escaped) {
                frame.write(b);
                escaped = false;
            } else if (b == '&') {
                escaped = true;
            } else if (b == '#') {
                inFrame = false;
                packet(GSON.fromJson(new String(frame.toByteArray(), StandardCharsets.UTF_8), PACKET));
            } else if (b == '$') {
                frame.reset();
            } else {
                frame.write(b);
            }
        }
    }

    /** The handshake is the radio's; every other packet goes to the dashcam. */
    private void packet(Map<String, String> packet) {
        if ("B".equals(packet.get("h"))) {
            byte[] answer = mac(hex(packet.get("v")));
            if (wrongAuth) {
                answer[0] ^= 1;
            }
            Map<String, String> reply = new HashMap<>();
            reply.put("h", "b");
            reply.put("v", hex(answer));
            send(reply);
        } else {
            dashcam.handle(packet);
        }
    }

    private static byte[] mac(byte[] challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Authenticator.DASHCAM_KEY, "HmacSHA256"));
            return mac.doFinal(challenge);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }

    /**
     * Between Robolectric's BluetoothGatt and the app's callback: what the shadow reports passes
     * through here, so the dashcam sees the phone's writes and descriptor writes and answers them.
     * Events of a client that is no longer the link are not delivered.
     */
    private final class Air extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback phone;

        Air(BluetoothGatt gatt, BluetoothGattCallback phone) {
            this.gatt = gatt;
            this.phone = phone;
        }

        private boolean live() {
            return this == client && linkUp;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (this != client) {
                return;
            }
            linkDown();
            linkUp = newState == BluetoothProfile.STATE_CONNECTED;
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (live()) {
                phone.onServicesDiscovered(g, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (live()) {
                phone.onMtuChanged(g, mtu, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (live()) {
                phone.onReadRemoteRssi(g, rssi, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (live()) {
                phone.onCharacteristicRead(g, characteristic, value, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, int status) {
            if (!live()) {
                return;
            }
            final byte[] data = characteristic.getValue().clone();
            if (needsEncryption(characteristic.getPermissions())) {
                encrypted(() -> {
                    phone.onCharacteristicWrite(g, characteristic, status);
                    written(characteristic.getUuid(), data);
                });
            } else {
                phone.onCharacteristicWrite(g, characteristic, status);
                written(characteristic.getUuid(), data);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, int status) {
            if (!live()) {
                return;
            }
            final boolean on = (descriptor.getValue()[0] & 0x03) != 0;
            final UUID characteristic = descriptor.getCharacteristic().getUuid();
            Runnable accept = () -> {
                if (on) {
                    indicating.add(characteristic);
                } else {
                    indicating.remove(characteristic);
                }
                phone.onDescriptorWrite(g, descriptor, status);
            };
            if (needsEncryption(descriptor.getPermissions())) {
                encrypted(accept);
            } else {
                accept.run();
            }
        }
    }

    private static boolean needsEncryption(int permissions) {
        return (permissions & (BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED
                | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM)) != 0;
    }

    /** A write the dashcam acknowledged; it reads it right after. */
    private void written(UUID characteristic, final byte[] data) {
        if (characteristic.equals(DROP_CONNECTION)) {
            handler.post(this::dropLink);
        } else {
            handler.post(() -> received(data));
        }
    }

    // ------------------------------------------------------------------ the phone's bond list

    private static PhoneBonds phoneBonds;

    /** The phone's bonded devices, installed once on this test's adapter. */
    private static PhoneBonds phoneBonds() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (phoneBonds == null || phoneBonds.adapter != adapter) {
            phoneBonds = new PhoneBonds(adapter);
            phoneBonds.devices.addAll(adapter.getBondedDevices());
            shadowOf(adapter).setBondedDevices(phoneBonds);
        }
        return phoneBonds;
    }

    /**
     * The phone's list of bonded devices as Android keeps it: the devices it holds a bond with, so
     * a bond the app removes (BluetoothDevice.removeBond) leaves the list as well.
     */
    private static final class PhoneBonds extends AbstractSet<BluetoothDevice> {
        final BluetoothAdapter adapter;
        final Set<BluetoothDevice> devices = new LinkedHashSet<>();

        PhoneBonds(BluetoothAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean add(BluetoothDevice device) {
            return devices.add(device);
        }

        private List<BluetoothDevice> bonded() {
            List<BluetoothDevice> bonded = new ArrayList<>();
            for (BluetoothDevice device : devices) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    bonded.add(device);
                }
            }
            return bonded;
        }

        @Override
        public Iterator<BluetoothDevice> iterator() {
            return bonded().iterator();
        }

        @Override
        public int size() {
            return bonded().size();
        }
    }
}
