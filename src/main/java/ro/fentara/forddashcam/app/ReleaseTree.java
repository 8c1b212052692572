package ro.fentara.forddashcam.app;

import timber.log.Timber;

/**
 * Planting this tree produces no output at any priority, including errors that carry a Throwable.
 */
public class ReleaseTree extends Timber.Tree {

    // Release builds discard all log output
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
    }
}
