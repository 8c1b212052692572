/*
 * Callback interface that reports a load, passing one path string to onLoad.
 */
package ro.fentara.forddashcam.nativejni.listener;

public interface FFOnLoadListener {
    void onLoad(String path);
}
