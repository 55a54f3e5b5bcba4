/*
 * Turns Firebase data messages into tray notifications. onMessageReceived wraps the data map in a
 * JSONObject. handleDataMessage reads the optional title, message, image, timestamp, id and
 * payload fields from it, builds the notification through LocalNotificationsManager and posts it
 * under the parsed id. A message with an empty data map is ignored. Parse and conversion errors
 * are logged, not thrown, so a bad message simply produces no notification.
 */
package org.torrinex.global.managers.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class CrossFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = CrossFirebaseMessagingService.class.getSimpleName();

    public CrossFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only data entries are handled, and a message without any does nothing here.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());

            try {
                // Each data value becomes a JSON string; "payload" is parsed from its string below.
                JSONObject json = new JSONObject(remoteMessage.getData());
                handleDataMessage(json);
            } catch (Exception e) {
                Log.e(TAG, "Exception parse data: " + e.getMessage());
            }
        }
    }

    private void handleDataMessage(JSONObject data) {

        Log.e(TAG, "push json: " + data.toString());

        try {

            // Missing title, message and image stay null and are passed on as null, while
            // timestamp and id default to the string "0".
            String title = null;
            if (data.has("title")) {
                title = data.getString("title");
            }

            String message = null;
            if (data.has("message")) {
                message = data.getString("message");
            }

            String imageUrl = null;
            if (data.has("image")) {
                imageUrl = data.getString("image");
            }

            String timestamp;
            if (data.has("timestamp")) {
                timestamp = data.getString("timestamp");
            } else {
                timestamp = "0";
            }

            String idString;
            if (data.has("id")) {
                idString = data.getString("id");
            } else {
                idString = "0";
            }

            // The payload value arrives as a string that must itself hold a JSON object, or a
            // JSONException ends handling before any notification is built. The parsed payload is
            // only logged.
            JSONObject payload = null;
            if (data.has("payload")) {
                payload = new JSONObject(data.getString("payload"));
            }

            Log.e(TAG, "title: " + title);
            Log.e(TAG, "message: " + message);
            if (payload != null) {
                Log.e(TAG, "payload: " + payload.toString());
            }
            Log.e(TAG, "imageUrl: " + imageUrl);
            Log.e(TAG, "timestamp: " + timestamp);

            // The id is parsed with Integer.parseInt, so a value such as "abc" throws
            // NumberFormatException, which is caught by the generic handler below. A missing id
            // gives 0. The same id is used for notify, so a later message with that id replaces
            // the earlier notification.
            Notification notification = LocalNotificationsManager.getSharedInstance().showNotificationMessage (this, message, imageUrl, title, timestamp, Integer.parseInt(idString));

            NotificationManager notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);

            if (notification != null && notificationManager != null) {
                notificationManager.notify(Integer.parseInt(idString), notification);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }
}
