package ro.fentara.forddashcam.app;

import android.content.Context;
import android.content.Intent;

import ro.fentara.forddashcam.service.Command_Service;
import ro.fentara.forddashcam.service.DashCamBleService;

/**
 * Builds the Intent that hands a Command_Service.Command to DashCamBleService.
 */
public class AppIntentBuilder {

    /**
     * The int extra holding the command; the service reads it in onStartCommand.
     */
    public static final String EXTRA_COMMAND = "ro.fentara.forddashcam.extra.COMMAND";

    private final Context context;
    private int command = Command_Service.Command.INVALID;

    public AppIntentBuilder(Context context) {
        this.context = context;
    }

    public AppIntentBuilder setCommand(@Command_Service.Command int command) {
        this.command = command;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, DashCamBleService.class);
        intent.putExtra(EXTRA_COMMAND, command);
        return intent;
    }
}
