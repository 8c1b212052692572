/*
 * Callback that receives a progress value as an Integer percentage.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_media_file;

public interface ProgressCallback {
    void onProgress(Integer percentage);
}
