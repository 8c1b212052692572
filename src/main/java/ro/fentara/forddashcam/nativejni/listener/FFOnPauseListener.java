/*
 * Callback interface whose single argument-free method, onPause, signals a pause.
 */
package ro.fentara.forddashcam.nativejni.listener;

public interface FFOnPauseListener {
    void onPause();
}
