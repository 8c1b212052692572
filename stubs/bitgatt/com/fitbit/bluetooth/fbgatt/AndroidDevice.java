// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt;

import android.os.Build;

/**
 * A description of a phone by its android.os.Build values. Fields left unset match any phone, so
 * a partial description names a family of phones (see StrategyProvider).
 */
public class AndroidDevice {
    private final String device;
    private final String deviceModel;
    private final Integer apiLevel;
    private final String board;
    private final String bootloader;
    private final String brand;
    private final String display;
    private final String fingerprint;
    private final String hardware;
    private final String host;
    private final String id;
    private final String manufacturerName;
    private final String product;
    private final String radioVersion;
    private final String type;

    private AndroidDevice(Builder builder) {
        device = builder.device;
        deviceModel = builder.deviceModel;
        apiLevel = builder.apiLevel;
        board = builder.board;
        bootloader = builder.bootloader;
        brand = builder.brand;
        display = builder.display;
        fingerprint = builder.fingerprint;
        hardware = builder.hardware;
        host = builder.host;
        id = builder.id;
        manufacturerName = builder.manufacturerName;
        product = builder.product;
        radioVersion = builder.radioVersion;
        type = builder.type;
    }

    /**
     * The phone this runs on.
     */
    static AndroidDevice thisPhone() {
        return new Builder()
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
    }

    /**
     * Whether every field set in this description equals the phone's.
     */
    boolean describes(AndroidDevice phone) {
        return fits(device, phone.device)
                && fits(deviceModel, phone.deviceModel)
                && fits(apiLevel, phone.apiLevel)
                && fits(board, phone.board)
                && fits(bootloader, phone.bootloader)
                && fits(brand, phone.brand)
                && fits(display, phone.display)
                && fits(fingerprint, phone.fingerprint)
                && fits(hardware, phone.hardware)
                && fits(host, phone.host)
                && fits(id, phone.id)
                && fits(manufacturerName, phone.manufacturerName)
                && fits(product, phone.product)
                && fits(radioVersion, phone.radioVersion)
                && fits(type, phone.type);
    }

    private static boolean fits(Object wanted, Object actual) {
        return wanted == null || wanted.equals(actual);
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getHardware() {
        return hardware;
    }

    @Override
    public String toString() {
        return "AndroidDevice{manufacturer: " + manufacturerName + ", brand: " + brand
                + ", model: " + deviceModel + ", device: " + device + ", product: " + product
                + ", hardware: " + hardware + ", board: " + board + ", apiLevel: " + apiLevel
                + ", id: " + id + ", display: " + display + ", type: " + type
                + ", bootloader: " + bootloader + ", radioVersion: " + radioVersion
                + ", host: " + host + ", fingerprint: " + fingerprint + "}";
    }

    public static class Builder {
        private String device;
        private String deviceModel;
        private Integer apiLevel;
        private String board;
        private String bootloader;
        private String brand;
        private String display;
        private String fingerprint;
        private String hardware;
        private String host;
        private String id;
        private String manufacturerName;
        private String product;
        private String radioVersion;
        private String type;

        public Builder device(String device) {
            this.device = device;
            return this;
        }

        public Builder deviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
            return this;
        }

        public Builder apiLevel(int apiLevel) {
            this.apiLevel = apiLevel;
            return this;
        }

        public Builder board(String board) {
            this.board = board;
            return this;
        }

        public Builder bootloader(String bootloader) {
            this.bootloader = bootloader;
            return this;
        }

        public Builder brand(String brand) {
            this.brand = brand;
            return this;
        }

        public Builder display(String display) {
            this.display = display;
            return this;
        }

        public Builder fingerprint(String fingerprint) {
            this.fingerprint = fingerprint;
            return this;
        }

        public Builder hardware(String hardware) {
            this.hardware = hardware;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder manufacturerName(String manufacturerName) {
            this.manufacturerName = manufacturerName;
            return this;
        }

        public Builder product(String product) {
            this.product = product;
            return this;
        }

        public Builder radioVersion(String radioVersion) {
            this.radioVersion = radioVersion;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public AndroidDevice build() {
            return new AndroidDevice(this);
        }
    }
}
