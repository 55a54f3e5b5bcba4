/*
 * Stand-in for VKAccessToken of the VK Android SDK: the token that the VKSdk stand-in makes at
 * sign-in.
 */
package com.vk.sdk;

public class VKAccessToken {
    public final String accessToken;
    public final String userId;

    VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    /**
     * The token of the signed-in account, or null.
     */
    public static VKAccessToken currentToken() {
        return VKSdk.token;
    }
}
