/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves: the
 * receiver that a head-unit connection wakes. The app subclasses it, declares it in its manifest
 * and starts its head-unit service in onSdlEnabled. headUnitConnected plays the head unit
 * connecting to the phone.
 */
package com.velrario.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrario.managers.SdlManager;

public abstract class SdlBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_SDL_ENABLED = "com.velrario.action.SDL_ENABLED";

    /**
     * The head unit, speaking the given language (e.g. "EN-US"), connects to the phone.
     */
    public static void headUnitConnected(Context context, String language) {
        SdlManager.setHeadUnitLanguage(language);
        context.sendBroadcast(new Intent(ACTION_SDL_ENABLED).setPackage(context.getPackageName()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SDL_ENABLED.equals(intent.getAction())) {
            onSdlEnabled(context, intent);
        }
    }

    public abstract void onSdlEnabled(Context context, Intent intent);
}
