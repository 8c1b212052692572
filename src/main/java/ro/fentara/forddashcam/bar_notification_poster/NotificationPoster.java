package ro.fentara.forddashcam.bar_notification_poster;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import ro.fentara.forddashcam.R;
import ro.fentara.forddashcam.app.AppHolder;
import ro.fentara.forddashcam.ui.activities.about.AboutActivity;

/**
 * Class used for building and updating the status bar notification
 *
 */
public class NotificationPoster {
    /**
     * Debugging constant used to activate/deactivate debugging logs
     */
    private Boolean D = true;

    /**
     * Get notification bar constant
     * Used for post notification in bar.
     */
    public final static int NOTIF_ID = R.string.bar_notification_label;

    /**
     * Action string for intents started by a tap on the notification.
     */
    public final static String NOTIFICATON_TOUCH_INTENT = "ro.fentara.forddashcam.bar_notification_poster.intent";

    /**
     * Constant used for starting service as foreground
     */
    public final static int START_FOREGROUND_ID = 18;

    /**
     * Constant used for logging
     */
    private static final String TAG = "NotificationPoster";

    /**
     * NotificationManager used for posting and cancelling notifications
     */
    private final NotificationManager nm;

    /**
     * Constant used to identify service that posted
     * the notification.
     */
    String NOTIFICATION_CHANNEL_ID = "ro.fentara.forddashcam";

    /**
     * Constant used to identify in application notification channels
     * the notification.
     */
    String channelName = "DashCam Service";

    /**
     * Class member for building notifications
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Remote Views used for creating notification
     */
    private RemoteViews mRemoteViews;

    /**
     * Notification used for posting
     */
    private Notification mNotification;

    /**
     * Created eagerly when the class is first used. The constructor reads AppHolder, so AppHolder
     * must be ready before sharedInstance() is first called.
     */
    private static final NotificationPoster INSTANCE = new NotificationPoster();

    private Activity activity;

    /**
     * Private constructor.
     */
    private NotificationPoster(){
        // Uses the application context, so the singleton holds no activity.
        nm = (NotificationManager) AppHolder.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        setUpNotification();
    }

    /**
     * Singleton implementation
     *
     * @return one instance of the class
     */
    public static NotificationPoster sharedInstance(){
        return INSTANCE;
    }

    /**
     * Get notification using NotificationCompat.Builder class
     * Build proper notification depending on user's API level.
     */
    private void setUpNotification() {

        // Builds one of four variants by SDK level. Below JELLY_BEAN it uses custom content, N and
        // N_MR1 get a title, text and BigTextStyle, JELLY_BEAN to M get no title, and O and later
        // first register a channel.
        Context context = AppHolder.getContext();

        //notification sound
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        Intent notifIntent = new Intent(context, AboutActivity.class);
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The string resource ID doubles as the request code. FLAG_UPDATE_CURRENT makes a rebuild
        // replace the extras of the PendingIntent already held under that code.
        PendingIntent pendingNotifIntent = PendingIntent.getActivity(
                context, R.string.app_name, notifIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String ticker = context.getString(R.string.ticker_text);

        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {

            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);
            notificationBuilder.setSmallIcon(R.drawable.icn_29)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(pendingNotifIntent)

                    .setContent(mRemoteViews)

                    .setTicker(ticker)
                    .setVibrate(new long[] { 0, 100, 200 })
                    .setLights(0xFFFF0000, 300, 300)
                    .setSound(alarmSound);
            // getNotification is the older name for build.
            mNotification = notificationBuilder.getNotification();

            // FLAG_ONLY_ALERT_ONCE keeps sound and vibration to the first post; later re-posts
            // under the same ID stay silent.
            mNotification.flags = mNotification.flags | Notification.FLAG_ONLY_ALERT_ONCE
                    | Notification.FLAG_AUTO_CANCEL;
        }
        else if (sdk == Build.VERSION_CODES.N || sdk == Build.VERSION_CODES.N_MR1 ) {
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);
            notificationBuilder.setSmallIcon(R.drawable.icn_29)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(pendingNotifIntent)

                    .setContentTitle(AppHolder.getContext().getString(R.string.product_name))
                    .setContentText(AppHolder.getContext().getString(R.string.dashcam_not_connected))
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setTicker(ticker)
                    .setVibrate(new long[] { 0, 100, 200 })
                    .setLights(0xFFFF0000, 300, 300)
                    .setSound(alarmSound);
            mNotification = notificationBuilder.build();

            mNotification.flags = mNotification.flags | Notification.FLAG_ONLY_ALERT_ONCE
                    | Notification.FLAG_AUTO_CANCEL;

        }
        else {
            if (sdk < Build.VERSION_CODES.N ) {
                notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setPriority(Notification.PRIORITY_MIN);
                notificationBuilder.setSmallIcon(R.drawable.icn_29)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContentIntent(pendingNotifIntent)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setTicker(ticker)
                        .setVibrate(new long[] { 0, 100, 200 })
                        .setLights(0xFFFF0000, 300, 300)
                        .setSound(alarmSound);
                mNotification = notificationBuilder.build();
            }else if (sdk >= Build.VERSION_CODES.O){

                // IMPORTANCE_LOW governs display on O and later, whatever priority the builder is
                // given below.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);

                // The builder must carry the same channel ID that was just registered, or the
                // notification has no channel.
                notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
                notificationBuilder.setPriority(Notification.PRIORITY_MIN);

                mNotification = notificationBuilder.setOngoing(true)
                        .setAutoCancel(false)
                        .setSmallIcon(R.drawable.icn_29)
                        .setContentTitle(AppHolder.getContext().getString(R.string.product_name))
                        .setTicker(ticker)
                        .setContentIntent(pendingNotifIntent)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
            }
        }

    }

    /**
     * Get notification to be used when starting the service.
     * Will be used as foreground when starting.
     *
     * @return created notification
     */
    public Notification showNotificationAtServiceStart(){
        // Only returns the current notification; it is not posted here.
        return mNotification;
    }

    /**
     * Method used for rebuilding the notification with a specific message.
     *
     * @param notificationMessage
     */
    public void updateAndShowMessage(String notificationMessage){

        // This rebuilds mNotification with the message and posts it under NOTIF_ID. The sdk >= N
        // test comes first, so from JELLY_BEAN to M the third branch sets the message.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {

            notificationBuilder.setContentText(notificationMessage);

            mNotification = notificationBuilder.build();
            mNotification.flags = mNotification.flags | Notification.FLAG_ONLY_ALERT_ONCE
                    | Notification.FLAG_AUTO_CANCEL;

        } else if (sdk >= Build.VERSION_CODES.N) {
            notificationBuilder.setContentText(notificationMessage);

            mNotification = notificationBuilder.build();
            mNotification.flags = mNotification.flags | Notification.FLAG_ONLY_ALERT_ONCE
                    | Notification.FLAG_AUTO_CANCEL;

        } else if (sdk < Build.VERSION_CODES.N) {
            notificationBuilder.setContentText(notificationMessage);
            mNotification = notificationBuilder.build();
            mNotification.flags = mNotification.flags | Notification.FLAG_ONLY_ALERT_ONCE
                    | Notification.FLAG_AUTO_CANCEL;
        } else if (sdk >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentText(notificationMessage);

            mNotification = notificationBuilder.build();
            mNotification.flags = mNotification.flags | Notification.FLAG_ONLY_ALERT_ONCE
                    | Notification.FLAG_AUTO_CANCEL;

        }
        nm.notify(NOTIF_ID, mNotification);
    }

    /**
     * Method used for updating the notification with a specific progress value
     * and for notifying the NotificationManager with this new update.
     *
     * @param value
     * actual percentage value
     */
    public void updateAndShowProgress(int value){

        // From JELLY_BEAN onward the builder keeps the progress value, so it stays on later rebuilds.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int sdk = Build.VERSION.SDK_INT;

        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {

            mNotification = notificationBuilder.build();
            mNotification.flags = mNotification.flags | Notification.FLAG_ONLY_ALERT_ONCE
                    | Notification.FLAG_AUTO_CANCEL;

        } else if (sdk >= Build.VERSION_CODES.N) {

            // The maximum is 100 and the bar is determinate, so value is a percentage. For
            // example, 40 draws a bar 40% full.
            notificationBuilder.setProgress(100, value, false);

            mNotification = notificationBuilder.build();
            mNotification.flags = mNotification.flags | Notification.FLAG_ONLY_ALERT_ONCE
                    | Notification.FLAG_AUTO_CANCEL;

        } else if (sdk < Build.VERSION_CODES.N) {

            notificationBuilder.setProgress(100, value, false);
            mNotification = notificationBuilder.build();
            mNotification.flags = mNotification.flags | Notification.FLAG_ONLY_ALERT_ONCE
                    | Notification.FLAG_AUTO_CANCEL;
        }
        // Posts under NOTIF_ID, a string resource ID used as the notification ID; each call
        // replaces the previous post with that ID.
        nm.notify(NOTIF_ID, mNotification);
    }

    public void hideNotification(){
        // Cancels the notice that updateAndShowProgress posts under NOTIF_ID.
        nm.cancel(NOTIF_ID);
    }

}
