/*
 * Stand-in for Facebook Login and the share dialog of the Facebook Android SDK: a plain sign-in of
 * one account. Nothing outside the app is contacted: logIn() asks the host for an activity result
 * with REQUEST_CODE, and onActivityResult turns RESULT_OK into an access token that the stand-in
 * makes and keeps in the app's preferences (RESULT_CANCELED gives onCancel). The profile and the
 * shares answer from that state. The account is this install's own (an id made once).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FacebookLogin {
    public static final int REQUEST_CODE = 0x4642;
    /** Action of the login intent; no activity has to exist for it, the answer is the activity result. */
    public static final String ACTION_LOGIN = "com.facebook.login.action.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";

    /** The posts shared while signed in; a post's id is its place in the list, from 1. */
    static final List<String> posts = new ArrayList<>();
    private static SharedPreferences preferences;

    public interface Callback<T> {
        void onSuccess(T result);

        void onCancel();

        void onError(String error);
    }

    /** The signed-in account; its picture is served by the backend stand-in. */
    public static class Profile {
        public final String id;
        public final String name = "Мария Смирнова";
        public final String email = "maria@example.com";
        public final String pictureUrl = "https://backend.example/images/avatar_fb.png";

        Profile(String id) {
            this.id = id;
        }
    }

    public static void initialize(Context context) {
        preferences = context.getSharedPreferences("facebook_login", Context.MODE_PRIVATE);
    }

    public static void logIn(Activity activity, String... permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putExtra(EXTRA_PERMISSIONS, permissions), REQUEST_CODE);
    }

    /**
     * Gives the new access token. Returns false for a request code that is not the login's.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, Callback<String> callback) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }

        if (resultCode == Activity.RESULT_OK) {
            String accessToken = UUID.randomUUID().toString();
            preferences.edit().putString("access_token", accessToken).apply();
            callback.onSuccess(accessToken);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError("login failed");
        }

        return true;
    }

    public static boolean isLoggedIn() {
        return preferences.getString("access_token", null) != null;
    }

    /**
     * The signed-in account's profile, or null.
     */
    public static Profile getProfile() {
        if (!isLoggedIn()) {
            return null;
        }

        String id = preferences.getString("account_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("account_id", id).apply();
        }
        return new Profile(id);
    }

    public static void logOut() {
        preferences.edit().remove("access_token").apply();
    }

    /**
     * Answers on the main looper with the post's id, or an error when nobody is signed in.
     */
    public static void share(String text, String link, Callback<String> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isLoggedIn()) {
                callback.onError("not logged in");
                return;
            }

            posts.add(text + " " + link);
            callback.onSuccess(String.valueOf(posts.size()));
        });
    }
}
