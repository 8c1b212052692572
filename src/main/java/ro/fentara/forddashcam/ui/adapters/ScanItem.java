/*
 * Holds one scan entry's name, description, signal value and paired flag, set only by the
 * constructor and read directly by code in this package.
 */
package ro.fentara.forddashcam.ui.adapters;

public class ScanItem {
    String scanName;
    String scanDescription;
    int scanSignal;
    boolean scanPaired;

    public ScanItem(String name, String desc, int signal, boolean isPaired) {
        this.scanName = name;
        this.scanDescription = desc;
        this.scanSignal = signal;
        this.scanPaired = isPaired;
    }
}
