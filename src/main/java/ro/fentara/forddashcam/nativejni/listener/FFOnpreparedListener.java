/*
 * Callback interface whose single argument-free method, onPrePared, signals the prepared state.
 */
package ro.fentara.forddashcam.nativejni.listener;

public interface FFOnpreparedListener {
    void onPrePared();
}
