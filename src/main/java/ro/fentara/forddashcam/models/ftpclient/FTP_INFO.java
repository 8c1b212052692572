/*
 * Three result kinds that Ftp_Handler.onResult receives as its first argument.
 */
package ro.fentara.forddashcam.models.ftpclient;

public enum FTP_INFO {
    FTP_PROGRESS,
    FTP_COMPLETE,
    FTP_ERROR;
}
