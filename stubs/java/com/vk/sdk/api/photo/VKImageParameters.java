/*
 * Stand-in for VKImageParameters of the VK Android SDK: how an attached image is encoded.
 */
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKImageParameters {
    public final Bitmap.CompressFormat format;

    private VKImageParameters(Bitmap.CompressFormat format) {
        this.format = format;
    }

    public static VKImageParameters pngImage() {
        return new VKImageParameters(Bitmap.CompressFormat.PNG);
    }
}
