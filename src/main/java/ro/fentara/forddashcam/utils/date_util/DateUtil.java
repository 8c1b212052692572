package ro.fentara.forddashcam.utils.date_util;

public class DateUtil {

    /**
     * Whole seconds from the first millisecond timestamp to the second one; positive when the
     * second is later.
     */
    public static long secondsDiff(long fromMillis, long toMillis) {
        return (toMillis - fromMillis) / 1000;
    }
}
