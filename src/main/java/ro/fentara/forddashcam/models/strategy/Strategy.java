/*
 * Single-method command interface whose implementers act on an untyped Object argument.
 */
package ro.fentara.forddashcam.models.strategy;

public interface Strategy  {
    void execute(Object mObject);

}
