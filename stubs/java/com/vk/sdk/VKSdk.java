/*
 * Stand-in for VKSdk of the VK Android SDK (sign-in to VK). Nothing outside the app is contacted:
 * login() asks the host for an activity result with VK_SDK_REQUEST_CODE, and onActivityResult
 * turns RESULT_OK into an access token that the stand-in makes and keeps in the app's preferences
 * (RESULT_CANCELED gives VKError.VK_CANCELED).
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VKSdk {
    public static final int VK_SDK_REQUEST_CODE = 0x564B;
    /** Action of the login intent; no activity has to exist for it, the answer is the activity result. */
    public static final String ACTION_LOGIN = "com.vk.sdk.action.LOGIN";
    public static final String EXTRA_SCOPE = "scope";
    /** The id of the one account the stand-in signs in. */
    static final String USER_ID = "1";

    static VKAccessToken token;
    static final List<VKAccessTokenTracker> trackers = new ArrayList<>();
    private static SharedPreferences preferences;

    public static void initialize(Context context) {
        preferences = context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE);
        String accessToken = preferences.getString("access_token", null);
        token = accessToken == null ? null : new VKAccessToken(accessToken, preferences.getString("user_id", null));
    }

    public static void login(Activity activity, String... scope) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putExtra(EXTRA_SCOPE, scope), VK_SDK_REQUEST_CODE);
    }

    public static boolean isLoggedIn() {
        return token != null;
    }

    public static void logout() {
        setToken(null);
    }

    /**
     * Returns false for a request code that is not the login's.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE) {
            return false;
        }

        if (resultCode == Activity.RESULT_OK) {
            setToken(new VKAccessToken(UUID.randomUUID().toString(), USER_ID));
            callback.onResult(token);
        } else {
            callback.onError(new VKError(resultCode == Activity.RESULT_CANCELED ? VKError.VK_CANCELED : VKError.VK_API_ERROR));
        }

        return true;
    }

    private static void setToken(VKAccessToken newToken) {
        VKAccessToken oldToken = token;
        token = newToken;

        SharedPreferences.Editor editor = preferences.edit().clear();
        if (newToken != null) {
            editor.putString("access_token", newToken.accessToken).putString("user_id", newToken.userId);
        }
        editor.apply();

        for (VKAccessTokenTracker tracker : trackers) {
            tracker.onVKAccessTokenChanged(oldToken, newToken);
        }
    }
}
