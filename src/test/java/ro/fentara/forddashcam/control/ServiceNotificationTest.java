/*
 * Opens the app on a booted host and fires the only action of the service's notification. It
 * checks that this is the stop action and that sending it stops the foreground service, stops the
 * service itself and clears every notification.
 */
package ro.fentara.forddashcam.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.fentara.forddashcam.AndroidHost;
import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.User;

/** The background service's notification in the status bar. */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationTest {

    @Test
    public void theStopActionOfTheServicesNotificationStopsTheService() throws PendingIntent.CanceledException {
        AndroidHost.boot();
        User.opensTheApp();
        NotificationManager manager = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(1, notification.actions.length);
        assertEquals(AndroidHost.app().getString(R.string.notification_stop_action_text), notification.actions[0].title.toString());

        // Sending the PendingIntent stands in for a tap. The 100 ms that follow let the service
        // handle it before the checks.
        notification.actions[0].actionIntent.send();
        AndroidHost.run(100);

        assertTrue(shadowOf(AndroidHost.service.get()).isForegroundStopped());
        assertTrue(shadowOf(AndroidHost.service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
