/*
 * Declares source-only int constants naming a command: START is 1, STOP is 0 and INVALID is -1.
 */
package ro.fentara.forddashcam.service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class Command_Service {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Command {
        int INVALID = -1;
        int START = 1;
        int STOP = 0;
    }
}
