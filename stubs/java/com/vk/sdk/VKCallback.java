/*
 * Stand-in for VKCallback of the VK Android SDK: the answer to a sign-in.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<RESULT> {
    void onResult(RESULT res);

    void onError(VKError error);
}
