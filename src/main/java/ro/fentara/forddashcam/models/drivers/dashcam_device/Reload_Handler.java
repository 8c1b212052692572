/*
 * Callback interface that receives a single result string through onResult.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

public interface Reload_Handler {

    void onResult(String result);

}
