/*
 * showNotificationMessage ensures the single channel exists on Android O and later, wraps the
 * caller's intent in a PendingIntent, fills a NotificationCompat builder and optionally adds a
 * downloaded big picture before building. isAppIsInBackground is a separate static check over the
 * running processes. The instance holds only the context it was given.
 */
package org.torrinex.global.managers.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.torrinex.skanwords.R;

/**
 * Builds notifications for pushes and local alarms; the callers post them themselves.
 */
public class NotificationUtils {

    /**
     * Every notification uses this one channel id.
     */
    private static final String CHANNEL_ID = "default";

    private final Context mContext;

    public NotificationUtils(Context context) {
        mContext = context;
    }

    /**
     * Tapping the notification starts the intent. A numeric timeStamp is taken as epoch
     * milliseconds. With an imageUrl the picture is downloaded here, on the caller's thread, and
     * shown expanded. An empty message gives no notification (null).
     */
    public Notification showNotificationMessage(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        if (TextUtils.isEmpty(message))
            return null;

        // Recreating a channel with an existing id does not add a second channel, so this runs on
        // every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The request code is the intent's notification id extra, or 0. With FLAG_UPDATE_CURRENT,
        // a matching intent with the same request code reuses one PendingIntent and takes the
        // newest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
                intent.getIntExtra(NotificationsConfig.NOTIFICATION_ID_KEY, 0), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Only all-digit strings above zero are used; "12.5", "-5" or "0" leave the builder's
        // default time.
        if (timeStamp != null && timeStamp.matches("\\d+") && Long.parseLong(timeStamp) > 0) {
            builder.setWhen(Long.parseLong(timeStamp));
        }

        if (imageUrl != null) {
            Bitmap bitmap = getBitmapFromURL(imageUrl);
            if (bitmap != null) {
                // A failed download or an undecodable image gives null, and the notification stays
                // plain text.
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(message));
            }
        }

        return builder.build();
    }

    /**
     * Any failure, from a bad URL to a network error, gives null; the stream is closed and the
     * connection disconnected on both paths.
     */
    private Bitmap getBitmapFromURL(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True unless this app's process is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null process list counts as background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only foreground processes are checked, and each must list this package to count.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
