package ro.fentara.forddashcam.utils.conversion;

/**
 * The same conversions under the utils package name.
 */
public class DataConversion extends ro.fentara.forddashcam.conversions.DataConversion {
}
