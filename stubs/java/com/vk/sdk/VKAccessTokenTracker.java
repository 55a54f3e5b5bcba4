/*
 * Stand-in for VKAccessTokenTracker of the VK Android SDK: told by the VKSdk stand-in when the
 * token changes (sign-in, sign-out).
 */
package com.vk.sdk;

public abstract class VKAccessTokenTracker {
    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        VKSdk.trackers.add(this);
    }
}
