// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt;

import java.util.UUID;

/**
 * What a transaction or a connection event ended with: the status, the state reached, the
 * Android GATT status and the data that came with it (characteristic or descriptor value, rssi,
 * mtu).
 */
public class TransactionResult {

    public enum TransactionResultStatus {
        SUCCESS,
        FAILURE,
        /**
         * The transaction did not get its answer in time.
         */
        TIMEOUT,
        /**
         * The connection was not in a state in which the transaction can run (e.g. not connected).
         */
        INVALID_STATE
    }

    private final String transactionName;
    private final TransactionResultStatus resultStatus;
    private final GattState resultState;
    private final int responseStatus;
    private final UUID characteristicUuid;
    private final byte[] data;
    private final int rssi;
    private final int mtu;

    private TransactionResult(Builder builder) {
        transactionName = builder.transactionName;
        resultStatus = builder.resultStatus;
        resultState = builder.resultState;
        responseStatus = builder.responseStatus;
        characteristicUuid = builder.characteristicUuid;
        data = builder.data;
        rssi = builder.rssi;
        mtu = builder.mtu;
    }

    public TransactionResultStatus getResultStatus() {
        return resultStatus;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    public byte[] getData() {
        return data;
    }

    public int getRssi() {
        return rssi;
    }

    public int getMtu() {
        return mtu;
    }

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                hex.append(String.format("%02X", b));
            }
        }
        return "TransactionResult{" + transactionName + ", status: " + resultStatus
                + ", state: " + resultState + ", gattStatus: " + responseStatus
                + ", characteristic: " + characteristicUuid
                + ", data: " + (data == null ? "null" : hex) + ", rssi: " + rssi + ", mtu: " + mtu + "}";
    }

    public static class Builder {
        private String transactionName;
        TransactionResultStatus resultStatus;
        private GattState resultState;
        private int responseStatus;
        private UUID characteristicUuid;
        private byte[] data;
        private int rssi;
        private int mtu;

        public Builder transactionName(String transactionName) {
            this.transactionName = transactionName;
            return this;
        }

        public Builder resultStatus(TransactionResultStatus resultStatus) {
            this.resultStatus = resultStatus;
            return this;
        }

        public Builder resultState(GattState resultState) {
            this.resultState = resultState;
            return this;
        }

        /**
         * The BluetoothGatt status of the answer (BluetoothGatt.GATT_SUCCESS, ...).
         */
        public Builder responseStatus(int responseStatus) {
            this.responseStatus = responseStatus;
            return this;
        }

        public Builder characteristicUuid(UUID characteristicUuid) {
            this.characteristicUuid = characteristicUuid;
            return this;
        }

        public Builder data(byte[] data) {
            this.data = data;
            return this;
        }

        public Builder rssi(int rssi) {
            this.rssi = rssi;
            return this;
        }

        public Builder mtu(int mtu) {
            this.mtu = mtu;
            return this;
        }

        public TransactionResult build() {
            return new TransactionResult(this);
        }
    }
}
