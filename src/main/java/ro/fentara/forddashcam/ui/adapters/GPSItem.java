/*
 * Plain mutable holder for one GPSAdapter row: its label, its SNR value in dB and its completeness
 * flag.
 */
package ro.fentara.forddashcam.ui.adapters;

public class GPSItem {

    public String title;
    public int detail;
    public boolean complete;

    public GPSItem(int detail, String title, boolean complete) {
        this.title = title;
        this.detail = detail;
        this.complete = complete;
    }
}
