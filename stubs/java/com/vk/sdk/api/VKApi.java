/*
 * Stand-in for VKApi of the VK Android SDK: the API methods the app calls (users.get).
 */
package com.vk.sdk.api;

public class VKApi {
    public static Users users() {
        return new Users();
    }

    public static class Users {
        public VKRequest get(VKParameters parameters) {
            return new VKRequest("users.get", parameters);
        }
    }
}
