/*
 * Holds the shared keys, action names and ids that the push and local notification classes pass
 * between each other.
 */
package org.torrinex.global.managers.push;

public class NotificationsConfig {
    // global topic to receive app wide push notifications
    public static final String TOPIC_GLOBAL = "global";

    // broadcast receiver intent filters
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String PUSH_NOTIFICATION = "pushNotification";

    // id to handle the notification in the notification tray
    public static final int NOTIFICATION_ID = 100;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;

    /**
     * Key under which the notification id travels in alarm intents and in each notification's
     * activity intent.
     */
    public static final String NOTIFICATION_ID_KEY = "NOTIFICATION_ID";

    public static final String SHARED_PREF = "org.torrinex.crosses.notifications";
    public static final String FCM_TOKEN_KEY = "FCM_TOKEN_KEY";
    /**
     * Boolean key in the USER_PREFERENCES file that records whether the stored token reached the
     * server.
     */
    public static final String FCM_TOKEN_SENT_KEY = "FCM_TOKEN_SENT_KEY_2";

    /**
     * Extras carried from showLocalNotificationMessage to AlarmReceiver.
     */
    public static final String EXTRA_NOTIFICATION_MESSAGE = "EXTRA_NOTIFICATION_MESSAGE";
    public static final String EXTRA_NOTIFICATION_TITLE = "EXTRA_NOTIFICATION_TITLE";
    public static final String EXTRA_NOTIFICATION_IMAGE_URL = "EXTRA_NOTIFICATION_IMAGE_URL";

    /**
     * Action and extra of the broadcast that carries a refreshed token to TokenBroadcastReceiver.
     */
    public static final String FCM_TOKEN_RECEIVED = "FCM_TOKEN_RECEIVED";
    public static final String FCM_TOKEN_EXTRA = "FCM_TOKEN_EXTRA";
}
