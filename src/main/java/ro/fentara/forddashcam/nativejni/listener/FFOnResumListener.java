/*
 * Callback interface whose single argument-free method, onResume, signals a resume.
 */
package ro.fentara.forddashcam.nativejni.listener;

public interface FFOnResumListener {
    void onResume();
}
