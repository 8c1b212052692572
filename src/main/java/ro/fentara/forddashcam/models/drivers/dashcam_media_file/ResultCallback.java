/*
 * Callback told when a task completes, receiving an Exception argument.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_media_file;

public interface ResultCallback {
    void onTaskCompleted(Exception e);
}
