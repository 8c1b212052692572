package ro.fentara.forddashcam.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;

import java.util.Random;

import com.fo.ion.ble_library.events.Event;

import ro.fentara.forddashcam.BuildConfig;
import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.service.Command_Service;
import timber.log.Timber;

/**
 * The application. Holds the application context for the static callers, tracks the current
 * activity and posts DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND / _BACKGROUND when the first activity
 * starts and the last one stops.
 */
public class AppHolder extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppHolder";

    private static AppHolder instance;
    private static final Random random = new Random();

    /**
     * When true, sartStopBleReadRSSI on the service starts and stops the RSSI reads of every
     * paired peripheral; on from the start, so the paired list follows the signal strength.
     */
    public boolean updateRSSID = true;

    private Activity currentActivity;
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        // Set first: static initialisers of other classes read the context.
        instance = this;
        super.onCreate();
        Timber.plant(BuildConfig.DEBUG ? new Timber.DebugTree() : new ReleaseTree());
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static AppHolder getInstance() {
        return instance;
    }

    /**
     * A random positive number, never 0 (notification ids, request codes).
     */
    public static int getRandomNumber() {
        return random.nextInt(Integer.MAX_VALUE - 1) + 1;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Starts DashCamBleService with the START command; it then runs in the foreground.
     */
    public void startService() {
        Intent intent = new AppIntentBuilder(this)
                .setCommand(Command_Service.Command.START)
                .build();
        ContextCompat.startForegroundService(this, intent);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        if (startedActivities++ == 0) {
            Logs.v(TAG, "app did enter in foreground");
            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND));
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            Logs.v(TAG, "app did enter in background");
            EventBus.getDefault().post(new Event(eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_BACKGROUND));
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
