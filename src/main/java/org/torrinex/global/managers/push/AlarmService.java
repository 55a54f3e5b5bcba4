/*
 * A started service that shows a notification built from its intent extras as its foreground
 * notification, but only while the app is in the background. In all other cases it stops itself at
 * once. onCreate checks the background state first, and onStartCommand checks it again along with
 * the intent and its extras. The notification is built only when all three checks pass.
 */
package org.torrinex.global.managers.push;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AlarmService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is used only through start
        // commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stops immediately when in the foreground, as onStartCommand shows only when backgrounded.
        if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
            this.stopSelf();
            return;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Crosswords", "onStartCommand  AlarmService start");

        // The intent can be null when the system restarts the service, so it is checked before its
        // extras are read.
        if (intent != null && NotificationUtils.isAppIsInBackground(getApplicationContext())
                && intent.getExtras() != null) {

            Log.e("Crosswords", "onStartCommand  AlarmService " +
                    intent.getExtras().getString(NotificationsConfig.EXTRA_NOTIFICATION_MESSAGE, "unknown") +
                    " "+ intent.getExtras().getInt(NotificationsConfig.NOTIFICATION_ID_KEY, 0));

            // Unlike in AlarmReceiver, a missing id extra falls back to 0 here, matching the
            // default in the log line above.
            Notification notification = LocalNotificationsManager.getSharedInstance().showNotificationMessage (
                    this,
                    intent.getStringExtra(NotificationsConfig.EXTRA_NOTIFICATION_MESSAGE),
                    null,
                    intent.getStringExtra(NotificationsConfig.EXTRA_NOTIFICATION_TITLE),
                    null,
                    intent.getIntExtra(NotificationsConfig.NOTIFICATION_ID_KEY, 0));

            if (notification != null) {
                // The foreground id is fixed at 1 whatever the id extra holds, so each new start
                // replaces the same foreground notification.
                startForeground(1, notification);
            } else {
                this.stopSelf();
            }

            return super.onStartCommand(intent, flags, startId);
        }

        // Reached for a null intent, a foreground app or missing extras: nothing to show.
        stopForeground(true);
        this.stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
