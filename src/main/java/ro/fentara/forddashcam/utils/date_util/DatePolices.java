/*
 * Shared singleton holding date defaults: a zero no-time marker and the JVM's default time zone
 * and locale, read once at class load.
 */
package ro.fentara.forddashcam.utils.date_util;

import java.util.Locale;
import java.util.TimeZone;

public class DatePolices {

    private static final DatePolices ourInstance = new DatePolices();

    public static DatePolices getInstance() {
        return ourInstance;
    }

    private DatePolices() {
    }

    public final long NO_TIME = 0L;

    public TimeZone timezone = TimeZone.getDefault();
    public Locale locale = Locale.getDefault();

}
