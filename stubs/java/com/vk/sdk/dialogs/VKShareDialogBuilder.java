/*
 * Stand-in for VKShareDialogBuilder of the VK Android SDK: show() answers on the main looper from
 * the stand-in's state. Signed in through the VKSdk stand-in, the post goes on the stand-in's wall
 * (VKShareDialog) and the listener hears onVkShareComplete; otherwise onVkShareError.
 */
package com.vk.sdk.dialogs;

import android.app.FragmentManager;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialogBuilder {
    String text;
    VKUploadImage[] images;
    String linkTitle;
    String linkUrl;
    private VKShareDialog.VKShareDialogListener listener;

    public VKShareDialogBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public VKShareDialogBuilder setAttachmentImages(VKUploadImage[] images) {
        this.images = images;
        return this;
    }

    public VKShareDialogBuilder setAttachmentLink(String linkTitle, String linkUrl) {
        this.linkTitle = linkTitle;
        this.linkUrl = linkUrl;
        return this;
    }

    public VKShareDialogBuilder setShareDialogListener(VKShareDialog.VKShareDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(FragmentManager manager, String tag) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!VKSdk.isLoggedIn()) {
                listener.onVkShareError(new VKError(VKError.VK_API_ERROR));
                return;
            }

            VKShareDialog.wall.add(this);
            listener.onVkShareComplete(VKShareDialog.wall.size());
        });
    }
}
