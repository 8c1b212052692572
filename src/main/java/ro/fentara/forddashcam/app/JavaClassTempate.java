/*
 * Empty class holding only a debug flag and log tag.
 */
package ro.fentara.forddashcam.app;

public class JavaClassTempate {

    private static final boolean D = true;
    private static final String TAG = "JavaClassTempate";


}
