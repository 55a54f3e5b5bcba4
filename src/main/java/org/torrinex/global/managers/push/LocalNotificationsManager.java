/*
 * Builds notifications that open MainActivity, and schedules or cancels alarm-driven local
 * notifications. showNotificationMessage puts the message and id into an activity intent and
 * passes it, with the other fields, to a new NotificationUtils. The receivers and services in this
 * package call it to get the Notification they post. showLocalNotificationMessage sets a one-shot
 * alarm whose broadcast goes to AlarmReceiver, and cancelLocalNotification rebuilds a matching
 * PendingIntent by request code to remove that alarm.
 */
package org.torrinex.global.managers.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.torrinex.global.activities.MainActivity;

public class LocalNotificationsManager {

    /**
     * Same value as NotificationsConfig.NOTIFICATION_ID, so a notification posted under either id
     * replaces one posted under the other.
     */
    public static final int NOTIFICATION_ID_DAILY_BONUS = 100;

    private static LocalNotificationsManager sharedInstance = null;

    private LocalNotificationsManager() {

    }

    public static LocalNotificationsManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new LocalNotificationsManager();
        }
        return  sharedInstance;
    }

    /**
     * Replaced by a new NotificationUtils on every build, so it holds only the helper for the
     * latest context.
     */
    private NotificationUtils notificationUtils;

    public Notification showNotificationMessage (Context context, String message, String imageUrl, String title, String timestamp, int id) {

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("message", message);
        resultIntent.putExtra(NotificationsConfig.NOTIFICATION_ID_KEY, id);

        return showNotificationMessageWithBigImage(context, title, message, timestamp, resultIntent, imageUrl);
    }

    private Notification showNotificationMessageWithBigImage(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl) {
        notificationUtils = new NotificationUtils(context);
        // NEW_TASK is needed to start an activity from a service or receiver context. Adding
        // CLEAR_TASK makes a tap replace any existing task with a fresh MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return notificationUtils.showNotificationMessage(title, message, timeStamp, intent, imageUrl);
    }

    /**
     * time is wall-clock milliseconds for RTC_WAKEUP; the id is the request code, so scheduling
     * the same id again reuses that PendingIntent slot with the new extras.
     */
    public void showLocalNotificationMessage (Context applicationContext, Long time, String message, String title, int id){
        AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(applicationContext, AlarmReceiver.class);
        intent.putExtra(NotificationsConfig.EXTRA_NOTIFICATION_MESSAGE, message);
        intent.putExtra(NotificationsConfig.EXTRA_NOTIFICATION_TITLE, title);
        intent.putExtra(NotificationsConfig.NOTIFICATION_ID_KEY, id);

        // FLAG_ONE_SHOT lets the PendingIntent fire once. FLAG_UPDATE_CURRENT puts the new extras
        // into an existing PendingIntent with this id. FLAG_IMMUTABLE keeps other apps from
        // changing the extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, id, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (alarmManager != null) {
            // RTC_WAKEUP wakes the device at the given wall-clock time, though the system may
            // deliver the alarm somewhat later.
            alarmManager.set (AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    public void cancelLocalNotification (Context applicationContext, int id) {
        AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(applicationContext, AlarmReceiver.class);
        // Intents are matched by component and request code, with extras ignored, so this bare
        // intent finds the alarm scheduled under the same id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, id, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling both the PendingIntent and the alarm removes the pending broadcast as well as
        // its schedule.
        pendingIntent.cancel();

        alarmManager.cancel(pendingIntent);
    }

}
