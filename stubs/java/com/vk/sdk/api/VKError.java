/*
 * Stand-in for VKError of the VK Android SDK.
 */
package com.vk.sdk.api;

public class VKError {
    /** The call failed: not signed in, or a method the stand-in does not answer. */
    public static final int VK_API_ERROR = -101;
    /** The user cancelled. */
    public static final int VK_CANCELED = -102;

    public final int errorCode;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
