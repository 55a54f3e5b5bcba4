/*
 * Stand-in for VKSdk of the VK Android SDK (sign-in to VK). Nothing outside the app is contacted:
 * login() asks the host for an activity result with VK_SDK_REQUEST_CODE, and onActivityResult
 * turns RESULT_OK into an access token that the stand-in makes and keeps in the app's preferences
 * (RESULT_CANCELED gives VKError.VK_CANCELED). The account is this install's own (an id made once),
 * or the one the result names in EXTRA_USER_ID.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class VKSdk {
    public static final int VK_SDK_REQUEST_CODE = 0x564B;
    /** Action of the login intent; no activity has to exist for it, the answer is the activity result. */
    public static final String ACTION_LOGIN = "com.vk.sdk.action.LOGIN";
    public static final String EXTRA_SCOPE = "scope";
    /** Optional extra of the login result: the id of the account that signed in. */
    public static final String EXTRA_USER_ID = "user_id";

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
            String userId = data != null && data.hasExtra(EXTRA_USER_ID) ? data.getStringExtra(EXTRA_USER_ID) : accountId();
            setToken(new VKAccessToken(UUID.randomUUID().toString(), userId));
            callback.onResult(token);
        } else {
            callback.onError(new VKError(resultCode == Activity.RESULT_CANCELED ? VKError.VK_CANCELED : VKError.VK_API_ERROR));
        }

        return true;
    }

    /** This install's account id, made once (a positive number, as VK ids are). */
    private static String accountId() {
        String id = preferences.getString("account_id", null);
        if (id == null) {
            id = String.valueOf(1 + new Random().nextInt(Integer.MAX_VALUE - 1));
            preferences.edit().putString("account_id", id).apply();
        }
        return id;
    }

    private static void setToken(VKAccessToken newToken) {
        VKAccessToken oldToken = token;
        token = newToken;

        SharedPreferences.Editor editor = preferences.edit().remove("access_token").remove("user_id");
        if (newToken != null) {
            editor.putString("access_token", newToken.accessToken).putString("user_id", newToken.userId);
        }
        editor.apply();

        for (VKAccessTokenTracker tracker : trackers) {
            tracker.onVKAccessTokenChanged(oldToken, newToken);
        }
    }
}
