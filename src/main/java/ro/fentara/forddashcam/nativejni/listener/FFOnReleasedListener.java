/*
 * Callback interface for release; onReleased gets one boolean, isUserClickExitApp, from the
 * caller.
 */
package ro.fentara.forddashcam.nativejni.listener;

public interface FFOnReleasedListener {
    void onReleased(boolean isUserClickExitApp);
}
