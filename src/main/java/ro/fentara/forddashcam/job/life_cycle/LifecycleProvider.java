/*
 * Lets listeners register for and unregister from provider lifecycle events.
 */
package ro.fentara.forddashcam.job.life_cycle;

public interface LifecycleProvider {

    void addLifecycleListener(LifecycleListener listener);
    void removeLifecycleListener(LifecycleListener listener);
}
