/*
 * Puts a Service into the foreground with an ongoing notification that carries a stop button. Two
 * nested builders cover Android versions: O first registers a low-importance channel and builds
 * with the platform Notification.Builder, while PreO uses the compat builder with no channel. Both
 * call startForeground with the same id, so a later call replaces the earlier notice. The stop
 * action is a PendingIntent that sends command 0 back to the service through AppIntentBuilder.
 */
package ro.fentara.forddashcam.bar_notification_poster;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.app.AppIntentBuilder;

public class HandleNotifications {

    /**
     * Chosen once when the class loads, so it stays the same for the whole process and both
     * builders post under it.
     */
    public static final int ONGOING_NOTIFICATION_ID = AppHolder.getRandomNumber();
    public static final int SMALL_ICON = R.drawable.ic_dvr_02_3;
    public static final int STOP_ACTION_ICON = R.drawable.ic_app_stare_wh1;

    private static PendingIntent getStopServicePI(Service service){

        // command 0 stops the service
        Intent intent = new AppIntentBuilder(service)
                .setCommand(0)
                .build();

        // A fresh random request code keeps this PendingIntent from matching others built for the
        // same service intent; flags 0 means a match would be returned as it is.
        return PendingIntent.getService(service, AppHolder.getRandomNumber(), intent, 0);
    }

    private static PendingIntent getLaunchActivityPI(Service service){

        // getCurrentActivity() must not return null here, or getClass() throws; the intent reopens
        // that activity's class.
        Intent intent = new Intent(service, AppHolder.getInstance().getCurrentActivity().getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent instead of keeping
        // the old ones.
        return PendingIntent.getActivity(service, AppHolder.getRandomNumber(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static String getNotificationTitle(Service service){
        return service.getString(R.string.notification_text_title);
    }

    private static String getNotificationStopActionText(Service service){
        return service.getString(R.string.notification_stop_action_text);
    }

    private static String getNotificationContent(Service service){

        final String content = "";

        return content;
    }

    public static class O {

        /**
         * A fixed id, so repeated createChannel calls on later starts target the same channel
         * instead of adding new ones.
         */
        public static final String CHANNEL_ID = String.valueOf(188967);

        public static void createNotification(Service service){

            // The channel is created before building, because on O and later a notification must
            // name a channel that already exists.
            final String myChannelId = createChannel(service);
            final Notification notification = buildNotification(service, myChannelId);

            service.startForeground(ONGOING_NOTIFICATION_ID, notification);
        }

        private static Notification buildNotification(Service service, String myChannelId){

            // The stop action fires getStopServicePI's intent, so tapping it delivers command 0 to
            // the service.
            PendingIntent launchActivityPendingIntent = getStopServicePI(service);
            Notification.Action stopAction = new Notification.Action.Builder(
                    STOP_ACTION_ICON,
                    getNotificationStopActionText(service),
                    launchActivityPendingIntent).build();
            // On O and later the channel's IMPORTANCE_LOW decides how this shows; setPriority only
            // matters on older releases.
            return new Notification.Builder(service, myChannelId)
                    .setContentTitle(getNotificationTitle(service))
                    .setContentText(getNotificationContent(service))
                    .setSmallIcon(SMALL_ICON)
                    .setContentIntent(null) //Nothing happens when tap is done
                    .addAction(stopAction)
                    .setStyle(new Notification.BigTextStyle())
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
        }

        private static String createChannel(Service service) {

            NotificationManager notificationManager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            String name = "DashCam BLE Service";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_LOW);

            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

            return CHANNEL_ID;
        }
    }

    /**
     * Deprecation warnings are suppressed because the single-argument NotificationCompat.Builder
     * constructor is deprecated.
     */
    @SuppressWarnings("deprecation")
    public static class PreO{

        public static void createNotification(Service service){

            PendingIntent launchActivityPendingIntent = getStopServicePI(service);
            NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(STOP_ACTION_ICON, getNotificationStopActionText(service), launchActivityPendingIntent).build();

            // PRIORITY_MIN keeps this notice low in the shade on releases before O, where no
            // channel exists.
            Notification notification = new NotificationCompat.Builder(service)
                    .setContentTitle(getNotificationTitle(service))
                    .setContentText(getNotificationContent(service))
                    .setSmallIcon(SMALL_ICON)
                    .setContentIntent(null) //Nothing happens when tap is done
                    .addAction(stopAction)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            service.startForeground(ONGOING_NOTIFICATION_ID, notification);
        }
    }

}
