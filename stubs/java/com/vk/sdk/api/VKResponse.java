/*
 * Stand-in for VKResponse of the VK Android SDK: the answer to a VKRequest.
 */
package com.vk.sdk.api;

public class VKResponse {
    public Object parsedModel;
}
