/*
 * Callback interface that receives an error as an integer code plus a text message.
 */
package ro.fentara.forddashcam.nativejni.listener;

public interface FFOnErrorListener {
    void onError(int code, String msg);
}
