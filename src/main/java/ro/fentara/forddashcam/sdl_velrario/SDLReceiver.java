package ro.fentara.forddashcam.sdl_velrario;

import android.content.Context;
import android.content.Intent;

import com.velrario.transport.SdlBroadcastReceiver;

/**
 * Woken when the car's head unit connects: starts the head-unit service.
 */
public class SDLReceiver extends SdlBroadcastReceiver {

    @Override
    public void onSdlEnabled(Context context, Intent intent) {
        context.startService(new Intent(context, SDLService.class));
    }
}
