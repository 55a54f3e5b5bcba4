/*
 * Receives refreshed Firebase instance-ID tokens and hands each one to two places.
 * TokenBroadcastReceiver stores it in the USER_PREFERENCES file and marks it unsent, and the token
 * also goes straight to the server through NetworkManager. The sent flag in that preferences file
 * is the shared state. It becomes true only when a server call completes, and sendStoredToken
 * reads it to send again a token that has not yet reached the server.
 */
package org.torrinex.global.managers.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.torrinex.global.managers.network.NetworkManager;
import org.torrinex.global.models.network.BaseResponseModel;

public class CrossFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseInstanceId";

    public CrossFirebaseInstanceIdService() {
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // setClass makes the broadcast explicit, so only TokenBroadcastReceiver receives the
        // token.
        Intent intent = new Intent();
        intent.setAction(NotificationsConfig.FCM_TOKEN_RECEIVED);
        intent.setClass(this, TokenBroadcastReceiver.class);
        intent.putExtra(NotificationsConfig.FCM_TOKEN_EXTRA, refreshedToken);
        sendBroadcast(intent);

        sendRegistrationToServer(this, refreshedToken);
    }

    /**
     * Sends the stored token again while it is marked unsent.
     */
    public static void sendStoredToken(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
        // Nothing is sent when the flag is already true or no token is stored. The flag defaults
        // to false, so a stored token without a flag counts as unsent.
        if (!preferences.getBoolean(NotificationsConfig.FCM_TOKEN_SENT_KEY, false) && preferences.getString(NotificationsConfig.FCM_TOKEN_KEY, null) != null) {
            sendRegistrationToServer(context, preferences.getString(NotificationsConfig.FCM_TOKEN_KEY, null));
        }
    }

    private static void sendRegistrationToServer(Context context, String token) {

        // A complete send marks the stored token sent; a failed one leaves it for sendStoredToken.
        NetworkManager.getSharedInstance().sendFCMToken(context, token, new NetworkManager.NetworkRequestObserver<BaseResponseModel>() {
            @Override
            public void onComplete(BaseResponseModel response) {
                context.getApplicationContext().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit().putBoolean(NotificationsConfig.FCM_TOKEN_SENT_KEY, true).apply();
            }

            @Override
            public void onFail(Error error) {
            }
        } );
    }
}
