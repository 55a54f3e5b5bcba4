/*
 * Stand-in for Facebook Login and the share dialog of the Facebook Android SDK: a plain sign-in of
 * one account. Nothing outside the app is contacted: logIn() asks the host for an activity result
 * with the request code, and onActivityResult turns RESULT_OK into an access token that the stand-in
 * makes and keeps in the app's preferences (RESULT_CANCELED gives onCancel). The profile and the
 * shares answer from that state. The account is this install's own (an id made once). Each instance
 * is one network's sign-in; PlusSignIn is this one with Google's values.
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
    public static final String EXTRA_PERMISSIONS = "permissions";

    private final int requestCode;
    /** Action of the login intent; no activity has to exist for it, the answer is the activity result. */
    private final String action;
    private final String preferencesName;
    private final String name, email, pictureUrl;
    /** The posts shared while signed in; a post's id is its place in the list, from 1. */
    final List<String> posts = new ArrayList<>();
    private SharedPreferences preferences;

    public FacebookLogin() {
        this(0x4642, "com.facebook.login.action.LOGIN", "facebook_login", "Мария Смирнова", "maria@example.com", "https://backend.example/images/avatar_fb.png");
    }

    protected FacebookLogin(int requestCode, String action, String preferencesName, String name, String email, String pictureUrl) {
        this.requestCode = requestCode;
        this.action = action;
        this.preferencesName = preferencesName;
        this.name = name;
        this.email = email;
        this.pictureUrl = pictureUrl;
    }

    public interface Callback<T> {
        void onSuccess(T result);

        void onCancel();

        void onError(String error);
    }

    /** The signed-in account; its picture is served by the backend stand-in. */
    public static class Profile {
        public final String id, name, email, pictureUrl;

        Profile(String id, String name, String email, String pictureUrl) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.pictureUrl = pictureUrl;
        }
    }

    public void initialize(Context context) {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public void logIn(Activity activity, String... permissions) {
        activity.startActivityForResult(new Intent(action).putExtra(EXTRA_PERMISSIONS, permissions), requestCode);
    }

    /**
     * Gives the new access token. Returns false for a request code that is not the login's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, Callback<String> callback) {
        if (requestCode != this.requestCode) {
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

    public boolean isLoggedIn() {
        return preferences.getString("access_token", null) != null;
    }

    /**
     * The signed-in account's profile, or null.
     */
    public Profile getProfile() {
        if (!isLoggedIn()) {
            return null;
        }

        String id = preferences.getString("account_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("account_id", id).apply();
        }
        return new Profile(id, name, email, pictureUrl);
    }

    public void logOut() {
        preferences.edit().remove("access_token").apply();
    }

    /**
     * Answers on the main looper with the post's id, or an error when nobody is signed in.
     */
    public void share(String text, String link, Callback<String> callback) {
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
