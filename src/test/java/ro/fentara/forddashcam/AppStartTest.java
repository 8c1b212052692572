/*
 * Checks the app's start, its permission paths and its foreground and background events, each test
 * first calling AndroidHost.boot. Splash activities here are built directly with Robolectric, not
 * through AndroidHost.launch, so they stay outside AndroidHost's back stack and follow never
 * pauses or stops them. follow still picks up the PairedDashCamActivity the splash starts after
 * 3.5 s of looper time. The permission tests deny what boot granted and deliver the user's answers
 * by calling onRequestPermissionsResult themselves, because the shadow activity only records
 * requests. Recorder collects the app events posted on the default EventBus.
 */
package ro.fentara.forddashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.fo.ion.ble_library.events.Event;
import com.fo.ion.ble_library.events.EventType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.fentara.forddashcam.protocol.events.eEVENTS_APP;
import ro.fentara.forddashcam.ui.activities.about.AboutActivity;
import ro.fentara.forddashcam.ui.activities.ble_pair_info.BlePairInfoActivity;

import ro.fentara.forddashcam.ui.activities.paired_dashcam.PairedDashCamActivity;
import ro.fentara.forddashcam.ui.activities.splash.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensThePairedListAndTheServiceRunsInTheForeground() {
        AndroidHost.boot();
        Robolectric.buildActivity(SplashActivity.class).setup();
        AndroidHost.run(3500);
        PairedDashCamActivity paired = AndroidHost.follow(PairedDashCamActivity.class);

        assertNotNull(paired.findViewById(R.id.lvPairedDashcams));
        assertFalse(shadowOf(AndroidHost.service.get()).isForegroundStopped());
        // Every notification the app posted is counted, so any notification besides one would fail
        // the size check below.
        NotificationManager nm = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        paired.getIbBarAddNewDevice().performClick();
        AndroidHost.follow(BlePairInfoActivity.class);
        // The paired screen is already covered by BlePairInfoActivity when its about button is
        // clicked; follow only checks by class that AboutActivity is started next.
        paired.getIbBarAbout().performClick();
        AndroidHost.follow(AboutActivity.class);
    }

    @Test
    public void withLocationRefusedTheSplashStillMovesOnToThePairedList() {
        AndroidHost.boot();
        // Location was granted by boot, so it has to be denied afterwards for the splash to
        // request it during setup.
        shadowOf(AndroidHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // A refusal is delivered by hand; the test then expects the splash to move on regardless.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The 3.5 s cover the splash delay whatever the answer; follow fails if the paired list
        // never starts.
        AndroidHost.run(3500);
        AndroidHost.follow(PairedDashCamActivity.class);
    }

    @Test
    public void withBothPermissionRequestsInterruptedTheSplashStillMovesOnToThePairedList() {
        AndroidHost.boot();
        shadowOf(AndroidHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // an interrupted request comes back with empty arrays
        int location = shadowOf(splash).getLastRequestedPermission().requestCode;
        // Answering the location request, even with empty arrays, must make the splash ask for
        // storage next, as the last recorded request shows.
        splash.onRequestPermissionsResult(location, new String[0], new int[0]);
        ShadowActivity.PermissionsRequest storage = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

        splash.onRequestPermissionsResult(storage.requestCode, new String[0], new int[0]);
        AndroidHost.run(3500);
        AndroidHost.follow(PairedDashCamActivity.class);
    }

    @Test
    public void theRationalesStayUntilTheUserLetsTheSplashAskAgain() {
        AndroidHost.boot();
        shadowOf(AndroidHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // both were refused once before, without "don't ask again"
        shadowOf(AndroidHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(AndroidHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            // Each permission flagged for a rationale gets a dialog before the request; back must
            // leave it showing, so only a button answer moves on.
            Dialog rationale = ShadowDialog.getLatestDialog();
            rationale.onBackPressed();
            assertTrue(rationale.isShowing());
            // After the negative answer the splash must have requested this permission, so that
            // button is the one that lets it ask again.
            User.answers(DialogInterface.BUTTON_NEGATIVE);
            ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
            assertEquals(permission, asked.requestedPermissions[0]);
            // Refusing location leads to the storage rationale, which the loop's second pass takes
            // as the latest dialog.
            splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
        }
        AndroidHost.run(3500);
        AndroidHost.follow(PairedDashCamActivity.class);
    }

    @Test
    public void theAppPostsForegroundAndBackgroundAsItsScreensStartAndStop() {
        AndroidHost.boot();
        Recorder listener = new Recorder();
        EventBus.getDefault().register(listener);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The only screen is paused and stopped without being destroyed; the list must then hold
        // the foreground event from its start followed by the background event.
        splash.pause().stop();
        // Unregistering before the comparison keeps any later events out of the recorded list.
        EventBus.getDefault().unregister(listener);
        assertEquals(Arrays.asList(eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_FOREGROUND,
                eEVENTS_APP.DASHCAM_EVT_APP_DID_ENTER_IN_BACKGROUND), listener.seen);
    }

    /**
     * EventBus only finds public methods annotated with Subscribe; the events are kept in the
     * order they were posted.
     */
    public static class Recorder {
        final List<EventType> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(Event event) {
            // Events whose type is not eEVENTS_APP are dropped, so the comparison sees only the
            // app's own events.
            if (event.eventType instanceof eEVENTS_APP) {
                seen.add(event.eventType);
            }
        }
    }
}
