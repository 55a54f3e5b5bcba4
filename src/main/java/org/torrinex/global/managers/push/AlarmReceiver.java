/*
 * Posts an alarm-scheduled notification when the broadcast from
 * LocalNotificationsManager.showLocalNotificationMessage arrives, but only while the app is in the
 * background. The message, title and id come from extras that the scheduling call set, and
 * LocalNotificationsManager builds the Notification.
 */
package org.torrinex.global.managers.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // With the app in the foreground the alarm is dropped and not rescheduled.
        if (!NotificationUtils.isAppIsInBackground(context)) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing id extra falls back to 1, and notify below uses the same fallback so both
        // calls agree.
        Notification notification = LocalNotificationsManager.getSharedInstance().showNotificationMessage (
                        context,
                        intent.getStringExtra(NotificationsConfig.EXTRA_NOTIFICATION_MESSAGE),
                        null,
                        intent.getStringExtra(NotificationsConfig.EXTRA_NOTIFICATION_TITLE),
                        null,
                        intent.getIntExtra(NotificationsConfig.NOTIFICATION_ID_KEY, 1));

        if (notification != null && notificationManager != null) {
            Log.e("Crosswords", "startForeground  AlarmService ");
            notificationManager.notify(intent.getIntExtra(NotificationsConfig.NOTIFICATION_ID_KEY, 1), notification);
        }

    }
}
