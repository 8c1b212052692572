package ro.fentara.forddashcam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ro.fentara.forddashcam.models.drivers.ble.ble_persistance.BlePersistence;
import ro.fentara.forddashcam.models.drivers.ble.profiler.ble_manager.BleDashCamManager;
import ro.fentara.forddashcam.models.drivers.dashcam_device.DashcamMediaFile;
import ro.fentara.forddashcam.sdl_velrario.SDLService;
import ro.fentara.forddashcam.service.DashCamBleService;

/**
 * Plays the part of the Android system for the app under Robolectric: grants the permissions the
 * user would grant, creates DashCamBleService as the system does on the app's first start or bind,
 * delivers the intents the app starts it with, and follows the activities the app starts, keeping
 * them in a back stack: the screen a new one covers is paused and stopped, a finished one is
 * destroyed and the one below comes back.
 */
public final class AndroidHost {

    public static ServiceController<DashCamBleService> service;
    public static ServiceController<SDLService> sdlService;
    private static int startId = 0;
    /** The started activities, bottom first. */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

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
        // the copies on the phone that the app has listed so far: a new process has none yet
        DashcamMediaFile.setDashcamFilesCache(new ArrayList<>());
        startId = 0;
        sdlService = null;
        stack.clear();
        // BlePersistence keeps its list once read: a new process reads it anew from the preferences.
        try {
            Field devices = BlePersistence.class.getDeclaredField("_mutableDevices");
            devices.setAccessible(true);
            devices.set(BlePersistence.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // a phone with Bluetooth LE, switched on
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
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
            settle();
        }
        deliverServiceStarts();
        ShadowLooper.idleMainLooper();
        settle();
    }

    /** Destroys the activities that finished; when the top one did, the one below comes back. */
    private static void settle() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                boolean top = i == stack.size() - 1;
                stack.remove(i);
                if (top) {
                    controller.pause();
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                }
                controller.stop().destroy();
            }
        }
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

    /** Starts the app from the launcher with this activity. */
    public static <T extends Activity> T launch(Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        stack.add(controller);
        surfacesCreated(controller.get().getWindow().getDecorView());
        run(0);
        return controller.get();
    }

    /**
     * Creates, starts and resumes the next activity the app started, as the system would: the one
     * it covers is paused and then stopped (destroyed when it finished). CLEAR_TOP with SINGLE_TOP
     * brings back the instance in the stack, after destroying the ones above it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> expected) {
        run(0);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        for (int i = 0; (intent.getFlags() & flags) == flags && i < stack.size(); i++) {
            if (expected.isInstance(stack.get(i).get())) {
                ActivityController<T> found = (ActivityController<T>) stack.get(i);
                boolean covered = i < stack.size() - 1;
                while (stack.size() > i + 1) {
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                }
                if (covered) {
                    found.newIntent(intent).restart().resume();
                } else {
                    found.pause().newIntent(intent).resume();
                }
                run(0);
                return found.get();
            }
        }
        ActivityController<? extends Activity> covered = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (covered != null) {
            covered.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        stack.add(controller);
        surfacesCreated(controller.get().getWindow().getDecorView());
        if (covered != null) {
            covered.stop();
            if (covered.get().isFinishing()) {
                stack.remove(covered);
                covered.destroy();
            }
        }
        run(0);
        return controller.get();
    }

    /**
     * Android creates the surface of each SurfaceView once its window is laid out and shown, and
     * tells the holder's callbacks; Robolectric's SurfaceView has a fake holder that keeps them.
     */
    private static void surfacesCreated(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfacesCreated(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The user switches Bluetooth off or on. Android broadcasts each state change of the adapter,
     * and going off ends every LE scan that runs.
     */
    public static void bluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (!on && scanner != null) {
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                if (scan.scanCallback() != null) {
                    scanner.stopScan(scan.scanCallback());
                } else {
                    scanner.stopScan(scan.pendingIntent());
                }
            }
        }
        adapterState(on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF,
                on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON);
        adapterState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF,
                on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF);
    }

    private static void adapterState(int state, int previous) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
        run(0);
    }

    /**
     * The app's process ends and the app starts anew (as after a reboot) with what it stored: the
     * screens and the service end, and the process's Bluetooth clients are released, here through
     * the manager's own shutDown. Then boot() as for a first start.
     */
    public static void restart() {
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        service.destroy();
        if (sdlService != null) {
            sdlService.destroy();
        }
        BleDashCamManager.getInstance().shutDown();
        boot();
    }
}
