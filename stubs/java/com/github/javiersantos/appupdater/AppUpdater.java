// Stand-in for AppUpdater (com.github.javiersantos.appupdater): takes its dialog settings, counts each check it starts in its own preferences ("AppUpdater", "checks") and finds no update, so it shows nothing.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.SharedPreferences;

public class AppUpdater {
    private final Context context;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public AppUpdater setButtonUpdate(int textResource) {
        return this;
    }

    public AppUpdater setButtonDismiss(int textResource) {
        return this;
    }

    public AppUpdater showEvery(int times) {
        return this;
    }

    public AppUpdater setTitleOnUpdateAvailable(int textResource) {
        return this;
    }

    public AppUpdater setContentOnUpdateAvailable(int textResource) {
        return this;
    }

    public void start() {
        SharedPreferences preferences = context.getSharedPreferences("AppUpdater", Context.MODE_PRIVATE);
        preferences.edit().putInt("checks", preferences.getInt("checks", 0) + 1).apply();
    }
}
