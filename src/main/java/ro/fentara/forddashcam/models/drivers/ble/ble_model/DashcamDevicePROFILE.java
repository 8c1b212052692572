/*
 * Collects the BLE identifiers used for the dashcam: a service UUID, four characteristic UUIDs
 * kept both as strings and as parsed UUID objects, a scan filter array and a type number.
 */
package ro.fentara.forddashcam.models.drivers.ble.ble_model;

import java.util.UUID;

public class DashcamDevicePROFILE {
    /**
     *  services
     */
    public static final String DASHCAM_SERVICE_UUID = "00E3969E-0386-7BBB-764E-8EF388DDEDE0";
    /**
     *  characteristics
     */
    public static final String SIO_READ_WHEN_BOBDED_UUID = "01E3969E-0386-7BBB-764E-8EF388DDEDE0";
    public static final String SIO_WRITE_WHEN_BOBDED_UUID= "02E3969E-0386-7BBB-764E-8EF388DDEDE0";
    public static final String SIO_READ_UUID  = "03E3969E-0386-7BBB-764E-8EF388DDEDE0";
    public static final String SIO_WRITE_UUID = "04E3969E-0386-7BBB-764E-8EF388DDEDE0";

    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, written to a
     * characteristic to turn on its notifications or indications.
     */
    public static final UUID  UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR  = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_DASHCAM_SERVICE_UUID  = UUID.fromString(DASHCAM_SERVICE_UUID);
    public static final UUID UUID_SIO_READ_WHEN_BOBDED_UUID  = UUID.fromString(SIO_READ_WHEN_BOBDED_UUID);
    public static final UUID UUID_SIO_WRITE_WHEN_BOBDED_UUID = UUID.fromString(SIO_WRITE_WHEN_BOBDED_UUID);

    public static final UUID UUID_SIO_READ_UUID = UUID.fromString(SIO_READ_UUID);

    public static final UUID UUID_SIO_WRITE_UUID = UUID.fromString(SIO_WRITE_UUID);


    /**
     * Holds only the service UUID string, for filtering scans.
     */
    public static final String[] filterDashcamServices= new String[]{DASHCAM_SERVICE_UUID};
    public static final int DASHCAM_TYPE = 88;
}
