package ro.fentara.forddashcam.utils.ios.ns;

public class NSString {

    /**
     * Formats with java.util.Formatter syntax (%s, %d, ...).
     */
    public static String stringWithFormat(String format, Object... args) {
        return String.format(format, args);
    }
}
