package ro.fentara.forddashcam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ro.fentara.forddashcam.sdl_velrario.SDLService;
import ro.fentara.forddashcam.service.DashCamBleService;

/**
 * Plays the part of the Android system for the app under Robolectric: grants the permissions the
 * user would grant, creates DashCamBleService as the system does on the app's first start or bind,
 * delivers the intents the app starts it with, and follows the activities the app starts.
 */
public final class AndroidHost {

    public static ServiceController<DashCamBleService> service;
    public static ServiceController<SDLService> sdlService;
    private static int startId = 0;

    private AndroidHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Singletons that live as long as the process. Robolectric keeps one class loader for the
     * tests of a JVM, so each test starts them anew, as a new process of the app would.
     */
    private static final String[][] SINGLETONS = {
            {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
            {"ro.fentara.forddashcam.models.drivers.ble.profiler.ble_manager.BleDashCamManager", "ourInstance"},
            {"com.fitbit.bluetooth.fbgatt.FitbitGatt", "ourInstance"},
            {"com.fo.ion.ble_library.drivers.ble.phone_strategy.strategy_manager.PhoneWithIssueManager", "ourInstance"},
            {"ro.fentara.forddashcam.models.ftpclient.FtpClient", "instance"},
            {"ro.fentara.forddashcam.preferences.PrefsHelper", "sInstance"},
            {"ro.fentara.forddashcam.models.language.Language", "sInstance"},
            {"com.velrario.managers.SdlManager", "current"},
    };

    /** Bluetooth on, permissions granted, the service ready to be started and bound. */
    public static void boot() {
        for (String[] singleton : SINGLETONS) {
            try {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        startId = 0;
        sdlService = null;
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.buildService(DashCamBleService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), DashCamBleService.class), service.get().onBind(null));
    }

    /** Runs the main looper for the given time, delivering the service starts on the way. */
    public static void run(long millis) {
        long step = Math.min(100, Math.max(millis, 1));
        for (long t = 0; t < millis || t == 0; t += step) {
            deliverServiceStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
        deliverServiceStarts();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper in real time until the condition holds, for work that the app hands to
     * its own threads (FTP, native player, PDF renderer); fails after timeoutMillis.
     */
    public static void await(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run(10);
        }
    }

    public static void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (DashCamBleService.class.getName().equals(name)) {
                service.get().onStartCommand(intent, 0, ++startId);
            } else if (SDLService.class.getName().equals(name)) {
                if (sdlService == null) {
                    sdlService = Robolectric.buildService(SDLService.class, intent).create();
                }
                sdlService.get().onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Creates, starts and resumes the next activity the app started, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> expected) {
        run(0);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        run(0);
        return activity;
    }
}
