/*
 * Declares a public class with an empty body, holding no fields or methods.
 */
package ro.fentara.forddashcam.ui.activities.remote_control_view;

public class RemoteControlViewActivity {

}
