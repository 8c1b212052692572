package ro.fentara.forddashcam.utils.app_utils;

/**
 * Common base of the static helper classes.
 */
public abstract class Utils {
}
