/*
 * Stand-in for VKShareDialog of the VK Android SDK (posting to the user's VK wall). No dialog is
 * shown and no VK server is contacted: the posts made through VKShareDialogBuilder are kept here,
 * on the stand-in's wall.
 */
package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.List;

public class VKShareDialog {
    /** The posts made while signed in; a post's id is its place on the wall, from 1. */
    static final List<VKShareDialogBuilder> wall = new ArrayList<>();

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();

        void onVkShareError(VKError error);
    }
}
