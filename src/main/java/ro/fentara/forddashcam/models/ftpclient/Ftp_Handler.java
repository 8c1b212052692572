/*
 * Single-method listener that receives an FTP_INFO kind plus an untyped payload object.
 */
package ro.fentara.forddashcam.models.ftpclient;

public interface Ftp_Handler {
    public void onResult(FTP_INFO resId, Object data );
}
