/*
 * Stores a token from CrossFirebaseInstanceIdService's broadcast in USER_PREFERENCES and resets
 * the sent flag to false, so sendStoredToken sends it again until a send completes.
 */
package org.torrinex.global.managers.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class TokenBroadcastReceiver extends BroadcastReceiver {
    public TokenBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit();
        editor.putString(NotificationsConfig.FCM_TOKEN_KEY, intent.getExtras().getString(NotificationsConfig.FCM_TOKEN_EXTRA));
        editor.putBoolean(NotificationsConfig.FCM_TOKEN_SENT_KEY, false);
        editor.apply();
    }
}
