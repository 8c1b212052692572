package ro.fentara.forddashcam.ui.adapters;

/**
 * Fields are package-private with no getters, so only code in this package can read them.
 */
public class DeviceItem {
    String deviceName;
    String deviceDescription;
    int deviceSignal;
    boolean isPaired;

    public DeviceItem(String name, String desc, int signal, boolean isPaired) {
        this.deviceName = name;
        this.deviceDescription = desc;
        this.deviceSignal = signal;
        this.isPaired = isPaired;
    }
}
