/*
 * Stand-in for VKApiUser of the VK Android SDK: a user as users.get returns it.
 */
package com.vk.sdk.api.model;

public class VKApiUser {
    public int id;
    public String first_name;
    public String last_name;
    public String photo_200;

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return first_name + " " + last_name;
    }
}
