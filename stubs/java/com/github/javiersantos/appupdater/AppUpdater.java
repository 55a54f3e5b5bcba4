// Stand-in for AppUpdater (com.github.javiersantos.appupdater): takes its dialog settings and finds no update, so it shows nothing.
package com.github.javiersantos.appupdater;

import android.content.Context;

public class AppUpdater {
    public AppUpdater(Context context) {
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
    }
}
