/*
 * Stand-in for VKList of the VK Android SDK: a list of API models.
 */
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKList<T> extends ArrayList<T> {
}
