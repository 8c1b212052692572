/*
 * Callback that receives whether external storage is available and whether it is writeable.
 */
package ro.fentara.forddashcam.utils.file_util;

public interface ExternalStorageStateHandler {
    public void handleExternalStorageState(boolean mExternalStorageAvailable, boolean mExternalStorageWriteable);
}
