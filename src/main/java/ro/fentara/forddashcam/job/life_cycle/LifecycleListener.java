package ro.fentara.forddashcam.job.life_cycle;

/**
 * Implemented by objects that need to react when a lifecycle provider stops.
 */
public interface LifecycleListener {
    /**
     * Called when the provider is stopped.
     */
    void onProviderStopped();
}
