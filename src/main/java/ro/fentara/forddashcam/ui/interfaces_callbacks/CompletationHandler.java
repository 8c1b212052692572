package ro.fentara.forddashcam.ui.interfaces_callbacks;

/**
 * Called once when an asynchronous task ends, with its result or error (null when there is
 * none).
 */
public interface CompletationHandler<T> {
    void onTaskCompleted(T data);
}
