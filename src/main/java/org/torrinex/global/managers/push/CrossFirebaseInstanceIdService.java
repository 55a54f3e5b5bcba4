package org.torrinex.global.managers.push;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.torrinex.global.managers.network.NetworkManager;
import org.torrinex.global.models.network.BaseResponseModel;

/**
 * Republishes each refreshed FCM token locally and to the server.
 */
public class CrossFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseInstanceId";

    public CrossFirebaseInstanceIdService() {
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // Broadcast carries the token under FCM_TOKEN_EXTRA for TokenBroadcastReceiver to store
        // with the sent flag cleared.
        Intent intent = new Intent();
        intent.setAction(NotificationsConfig.FCM_TOKEN_RECEIVED);
        intent.putExtra(NotificationsConfig.FCM_TOKEN_EXTRA, refreshedToken);
        sendBroadcast(intent);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {

        // Both outcomes are ignored, so nothing here records a successful send.
        NetworkManager.getSharedInstance().sendFCMToken(this, token, new NetworkManager.NetworkRequestObserver<BaseResponseModel>() {
            @Override
            public void onComplete(BaseResponseModel response) {
            }

            @Override
            public void onFail(Error error) {
            }
        } );
    }
}
