/*
 * Stand-in for Google Mobile Ads' RewardedVideoAd: a video loads at once (on the main looper) and,
 * when shown, plays through at once: opened, started, completed, rewarded, closed.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        main.post(() -> {
            loaded = true;
            listener.onRewardedVideoAdLoaded();
        });
    }

    public void show() {
        if (loaded) {
            loaded = false;
            main.post(() -> {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(new RewardItem("hints"));
                listener.onRewardedVideoAdClosed();
            });
        }
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    /** Drops the loaded video; the listener stays. */
    public void destroy(Context context) {
        loaded = false;
    }
}
