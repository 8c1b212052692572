/*
 * Starts the head-unit connection at most once per service instance, however many start commands
 * arrive, and tries again on the next start command if the manager fails to start. The HMI
 * listener is registered only after a successful start and after the controller exists. onDestroy
 * disposes whatever was built.
 */
package ro.fentara.forddashcam.sdl_velrario;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velrario.managers.CompletionListener;
import com.velrario.managers.SdlManager;
import com.velrario.protocol.enums.FunctionID;
import com.velrario.proxy.RPCNotification;
import com.velrario.proxy.rpc.OnHMIStatus;
import com.velrario.proxy.rpc.listeners.OnRPCNotificationListener;

import ro.fentara.forddashcam.app.Logs;
import ro.fentara.forddashcam.models.language.Language;

/**
 * Connects the app to the car's head unit: builds the SdlManager and, once it has started, sets
 * the head unit's language, creates the SDLDashcamController and hands it each HMI level.
 */
public class SDLService extends Service {

    private static final String TAG = "SDLService";

    private SdlManager sdlManager;
    private SDLDashcamController controller;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A manager that is running or still starting is reused; SDLReceiver starts this service
        // on each head-unit connection.
        if (sdlManager == null) {
            sdlManager = new SdlManager();
            sdlManager.start(new CompletionListener() {
                @Override
                public void onComplete(boolean success) {
                    Logs.v(TAG, "SdlManager started: " + success);
                    if (success) {
                        Language.getInstance().setSdlLanguage(sdlManager.getHmiLanguage());
                        controller = new SDLDashcamController(sdlManager);
                        sdlManager.addOnRPCNotificationListener(FunctionID.ON_HMI_STATUS, new OnRPCNotificationListener() {
                            @Override
                            public void onNotified(RPCNotification notification) {
                                // The level name is rewritten to the controller's enum name, so
                                // HMI_FULL becomes HMI_LEVEL_FULL; valueOf needs a constant with
                                // exactly that name.
                                controller.setHmiLevel(SDLDashcamController.HMI_LEVEL.valueOf(
                                        ((OnHMIStatus) notification).getHmiLevel().name().replace("HMI_", "HMI_LEVEL_")));
                            }
                        });
                    } else {
                        sdlManager.dispose();
                        // Cleared so the next start command builds a new manager instead of
                        // keeping the failed one.
                        sdlManager = null;
                    }
                }
            });
        }
        // Sticky, so the system restarts the service after killing it; the intent, which is then
        // null, is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (controller != null) {
            controller.uninitController();
        }
        if (sdlManager != null) {
            sdlManager.dispose();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
