// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The one GATT client connection FitbitGatt keeps per device address (it outlives Bluetooth
 * off/on). Transactions run one at a time in the order they were handed to runTx. The
 * BluetoothGattCallback events are moved to the main thread, given to the running transaction
 * and, where they concern everyone, to the ConnectionEventListeners.
 */
public class GattConnection {
    private final FitbitGatt fitbitGatt;
    private final FitbitBluetoothDevice device;
    final Handler handler;
    private volatile BluetoothGatt gatt;
    private volatile GattState gattState = GattState.DISCONNECTED;
    // whether Android last reported the link up (the state may say DISCONNECTING meanwhile)
    private volatile boolean linkUp = false;
    private final CopyOnWriteArraySet<ConnectionEventListener> listeners = new CopyOnWriteArraySet<>();
    // touched on the main thread only
    private final ArrayDeque<Queued> queue = new ArrayDeque<>();
    private GattTransaction running;

    private static final class Queued {
        final GattTransaction tx;
        final GattTransactionCallback callback;

        Queued(GattTransaction tx, GattTransactionCallback callback) {
            this.tx = tx;
            this.callback = callback;
        }
    }

    GattConnection(FitbitGatt fitbitGatt, FitbitBluetoothDevice device) {
        this.fitbitGatt = fitbitGatt;
        this.device = device;
        this.handler = fitbitGatt.handler;
    }

    public FitbitBluetoothDevice getDevice() {
        return device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public GattState getGattState() {
        return gattState;
    }

    public boolean isConnected() {
        return gattState == GattState.CONNECTED;
    }

    public void registerConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    public void unregisterConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    public BluetoothGattService getRemoteGattService(UUID serviceUuid) {
        BluetoothGatt current = gatt;
        return current == null ? null : current.getService(serviceUuid);
    }

    public BluetoothGattCharacteristic getRemoteGattServiceCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = getRemoteGattService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    /**
     * Queues the transaction behind the ones already handed in; callback gets its result on the
     * main thread.
     */
    public void runTx(final GattTransaction tx, final GattTransactionCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                queue.add(new Queued(tx, callback));
                runNext();
            }
        });
    }

    private void runNext() {
        if (running != null || queue.isEmpty()) {
            return;
        }
        final Queued next = queue.poll();
        running = next.tx;
        next.tx.run(new GattTransactionCallback() {
            @Override
            public void onTransactionComplete(TransactionResult result) {
                running = null;
                next.callback.onTransactionComplete(result);
                runNext();
            }
        });
    }

    /**
     * Opens a new direct LE connection attempt (any earlier BluetoothGatt is closed); false when
     * Android refused it. The outcome arrives as a connection state change.
     */
    public boolean connect() {
        if (gatt != null) {
            gatt.close();
        }
        gattState = GattState.CONNECTING;
        BluetoothDevice btDevice = device.getBtDevice();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = btDevice.connectGatt(fitbitGatt.getAppContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = btDevice.connectGatt(fitbitGatt.getAppContext(), false, gattCallback);
        }
        if (gatt == null) {
            gattState = GattState.DISCONNECTED;
            return false;
        }
        return true;
    }

    /**
     * Asks Android to drop the link; the outcome arrives as a connection state change.
     */
    public void disconnect() {
        BluetoothGatt current = gatt;
        if (current != null) {
            gattState = GattState.DISCONNECTING;
            current.disconnect();
        }
    }

    /**
     * Releases the BluetoothGatt; the connection stays known and can connect again.
     */
    public void close() {
        BluetoothGatt current = gatt;
        gatt = null;
        gattState = GattState.DISCONNECTED;
        linkUp = false;
        if (current != null) {
            current.close();
        }
    }

    private TransactionResult.Builder event(String name, int status) {
        return new TransactionResult.Builder()
                .transactionName(name)
                .resultStatus(status == BluetoothGatt.GATT_SUCCESS
                        ? TransactionResult.TransactionResultStatus.SUCCESS : TransactionResult.TransactionResultStatus.FAILURE)
                .resultState(gattState)
                .responseStatus(status);
    }

    private void connectionStateChanged(int status, int newState) {
        boolean wasUp = linkUp;
        linkUp = newState == BluetoothProfile.STATE_CONNECTED;
        gattState = linkUp ? GattState.CONNECTED : GattState.DISCONNECTED;
        if (running != null) {
            running.eventTarget().onConnectionStateChange(status, newState);
        }
        TransactionResult result = event("onClientConnectionStateChanged", status).build();
        for (ConnectionEventListener listener : listeners) {
            listener.onClientConnectionStateChanged(result, this);
        }
        if (wasUp && !linkUp) {
            fitbitGatt.peripheralDisconnected(this);
        }
    }

    private void servicesDiscovered(int status) {
        if (running != null) {
            running.eventTarget().onServicesDiscovered(status);
        }
        TransactionResult result = event("onServicesDiscovered", status).build();
        for (ConnectionEventListener listener : listeners) {
            listener.onServicesDiscovered(result, this);
        }
    }

    private void characteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        TransactionResult result = event("onClientCharacteristicChanged", BluetoothGatt.GATT_SUCCESS)
                .characteristicUuid(characteristic.getUuid())
                .data(value)
                .build();
        for (ConnectionEventListener listener : listeners) {
            listener.onClientCharacteristicChanged(result, this);
        }
    }

    private void mtuChanged(int mtu, int status) {
        if (running != null) {
            running.eventTarget().onMtuChanged(mtu, status);
        }
        TransactionResult result = event("onMtuChanged", status).mtu(mtu).build();
        for (ConnectionEventListener listener : listeners) {
            listener.onMtuChanged(result, this);
        }
    }

    private void phyChanged(int status) {
        TransactionResult result = event("onPhyChanged", status).build();
        for (ConnectionEventListener listener : listeners) {
            listener.onPhyChanged(result, this);
        }
    }

    private static byte[] copy(byte[] value) {
        return value == null ? null : value.clone();
    }

    /**
     * Android calls these on its own threads: each event is moved to the main thread, and values
     * are copied before the characteristic can change again. Events of a BluetoothGatt that was
     * replaced are dropped.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        private void post(final BluetoothGatt from, final Runnable event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (from == gatt) {
                        event.run();
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    connectionStateChanged(status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    servicesDiscovered(status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(g, characteristic, copy(characteristic.getValue()), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, byte[] value, final int status) {
            final byte[] data = copy(value);
            post(g, new Runnable() {
                @Override
                public void run() {
                    if (running != null) {
                        running.eventTarget().onCharacteristicRead(characteristic, data, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    if (running != null) {
                        running.eventTarget().onCharacteristicWrite(characteristic, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, copy(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, byte[] value) {
            final byte[] data = copy(value);
            post(g, new Runnable() {
                @Override
                public void run() {
                    characteristicChanged(characteristic, data);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    if (running != null) {
                        running.eventTarget().onDescriptorWrite(descriptor, status);
                    }
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, final int rssi, final int status) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        device.rssiRead(rssi);
                    }
                    if (running != null) {
                        running.eventTarget().onReadRemoteRssi(rssi, status);
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, final int mtu, final int status) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    mtuChanged(mtu, status);
                }
            });
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, final int status) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    phyChanged(status);
                }
            });
        }
    };

    @Override
    public String toString() {
        return "GattConnection{" + device.getName() + ", " + device.getAddress() + ", state: " + gattState + "}";
    }
}
