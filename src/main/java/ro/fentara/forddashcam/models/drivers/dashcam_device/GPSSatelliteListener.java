/*
 * Callback a GPSSatellite uses to report each update or expiry.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

public interface GPSSatelliteListener {
    void paramsDidChange(GPSSatellite oSatellite);
}
