/*
 * Declares four callbacks, each taking an untyped Object result that implementers must cast
 * themselves.
 */
package ro.fentara.forddashcam.models.ftpclient;

public interface FtpCLientCallback{
    void listResourcesCallback(Object  mObject);
    void putFileCallback(Object  mObject);
    void getFileCallback(Object  mObject);
    void createFolderCallback(Object  mObject);
}
