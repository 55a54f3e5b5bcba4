/*
 * Wraps the VK SDK for sign-in, logout and sharing, reporting outcomes as sticky EventBus events
 * defined in SocialNetworkManager. authorize and shareText each store a callback in the same
 * field, and onActivityResult hands the SDK whichever was stored last, so starting a text share
 * replaces a pending login callback. After login, authorize loads the user's profile with its
 * 200-pixel photo and posts a SocialUserModelChangeEvent. shareAppLink posts ShareEvent, while
 * shareText posts ShareQuestionEvent and logs custom events through EventManager; init runs the
 * SDK setup once per instance.
 */
package org.torrinex.global.managers.network.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.app.AppCompatActivity;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import org.greenrobot.eventbus.EventBus;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.events.utils.EventsSender;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.social.SocialUserModel;
import org.torrinex.skanwords.CustomApplication;
import org.torrinex.skanwords.R;

public class VKManager implements ISocialNetworkManager, EventsSender {
    /**
     * Null until authorize or shareText runs; the latest one decides how a login result is
     * handled.
     */
    VKCallback<VKAccessToken> callback;
    /**
     * Per instance; SocialNetworkManager caches one VKManager, so SDK setup and tracking start
     * once.
     */
    boolean initted = false;
    /**
     * Started in init; its change handler is empty, so token changes trigger nothing here.
     */
    VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
        }
    };

    @Override
    public String getId() {
        // Matches the "vk" key in SocialNetworkManager.getManager and becomes the ShareEvent id,
        // so share times are stored under "share_time_vk".
        return "vk";
    }

    @Override
    public String eventSenderName() {
        return getClass().getSimpleName();
    }

    @Override
    public Context eventContext() {
        return CustomApplication.getInstance();
    }

    @Override
    public void init(Context context) {
        if (initted) {
            return;
        }

        VKSdk.initialize(context);
        vkAccessTokenTracker.startTracking();
        initted = true;
    }

    @Override
    public void authorize(final AppCompatActivity context) {
        callback = new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // User passed Authorization
                VKApi.users().get(VKParameters.from("fields", "photo_200")).executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        // The request names no user ids, so VK returns the signed-in user as the
                        // single entry.
                        VKApiUser user = ((VKList<VKApiUser>) response.parsedModel).get(0);
                        SocialUserModel model = new SocialUserModel(user.toString(), "vk", null);
                        // The numeric id becomes a string by concatenation, e.g. 42 gives "42".
                        model.setId(user.getId() + "");

                        // TODO: Maybe download this image and cache?
                        model.setAvatarUrl(user.photo_200);

                        EventBus.getDefault().postSticky(new SocialNetworkManager.SocialUserModelChangeEvent(model, true));
                    }
                });
            }

            // Failure posts a null model with success false, flagged cancelled only for
            // VK_CANCELED.
            @Override
            public void onError(VKError error) {
                // User didn't pass Authorization

                //noinspection ThrowableResultOfMethodCallIgnored
                EventBus.getDefault().postSticky(new SocialNetworkManager.SocialUserModelChangeEvent(null, false).setCancelled(error.errorCode == VKError.VK_CANCELED));
            }
        };

        // When already logged in, the profile is fetched at once; onResult ignores its token, so
        // passing null works.
        if (VKSdk.isLoggedIn()) {
            callback.onResult(null);
        } else {
            // Opens VK login; its result returns through onActivityResult, which hands it to the
            // callback above.
            VKSdk.login(context, "wall", "photos");
        }
    }

    @Override
    public void logout(AppCompatActivity context) {
        VKSdk.logout();
    }

    @Override
    public boolean needLoader() {
        // SocialNetworkManager shows no progress dialog for VK sign-in.
        return false;
    }

    /**
     * Handed the callback stored last, whether from authorize or shareText.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass result to VK
        VKSdk.onActivityResult(requestCode, resultCode, data, callback);
    }

    @Override
    public void shareAppLink(final Activity activity, final boolean withBonus) {
        VKShareDialogBuilder builder = new VKShareDialogBuilder();

        //noinspection ConstantConditions
        builder.setText(SettingsManager.getSharedInstance().getShareText());
        // The app icon is decoded on every share and attached as a PNG.
        builder.setAttachmentImages(new VKUploadImage[]{
                new VKUploadImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.app_icon), VKImageParameters.pngImage())
        });
        // The link comes from the "vk" shareable URL; text sharing uses getShareUrl instead.
        builder.setAttachmentLink(SettingsManager.getSharedInstance().getShareTitle(), SettingsManager.getSharedInstance().getShareableUrl("vk"));

        builder.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
            // Completion and cancellation both post a ShareEvent carrying withBonus; only
            // completion makes SocialNetworkManager store a share time.
            @Override
            public void onVkShareComplete(int postId) {
                // Notify all that we are done
                EventBus.getDefault().postSticky(new SocialNetworkManager.ShareEvent(true, getId(), withBonus));
            }

            @Override
            public void onVkShareCancel() {
                // Cancelled. Notify all that sharing is not complete
                EventBus.getDefault().postSticky(new SocialNetworkManager.ShareEvent(false, getId(), withBonus));
            }

            // An error posts no event, so subscribers receive no ShareEvent for it.
            @Override
            public void onVkShareError(VKError error) {
                // Ignore error
            }
        });

        builder.show(activity.getFragmentManager(), "VK_SHARE_DIALOG");
    }

    // region Share text

    @Override
    public void shareText(final Activity activity, final String text) {
        // When not logged in, the stored callback calls shareText again after login; by then the
        // SDK reports logged in, so the dialog branch runs.
        if (!VKSdk.isLoggedIn()) {
            callback = new VKCallback<VKAccessToken>() {
                @Override
                public void onResult(VKAccessToken res) {
                    EventManager.getInstance().sendCustomEvent(VKManager.this, "share_text_login_done");
                    shareText(activity, text);
                }

                // Cancellation only logs; other errors also post a failed ShareQuestionEvent.
                @Override
                public void onError(VKError error) {
                    // User didn't pass Authorization

                    if(error.errorCode == VKError.VK_CANCELED)
                        EventManager.getInstance().sendCustomEvent(VKManager.this, "share_text_login_cancel");
                    else{
                        EventBus.getDefault().postSticky(new SocialNetworkManager.ShareQuestionEvent(false));
                        EventManager.getInstance().sendCustomEvent(VKManager.this, "share_text_login_error");
                    }
                }
            };

            // The result arrives through SocialNetworkManager.onActivityResult, which reaches this
            // manager as the awaiting one set by shareText.
            VKSdk.login(activity, "wall", "photos");
        } else {
            VKShareDialogBuilder builder = new VKShareDialogBuilder();

            builder.setText(text);
            builder.setAttachmentImages(new VKUploadImage[]{
                    new VKUploadImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.app_icon), VKImageParameters.pngImage())
            });
            //noinspection ConstantConditions
            builder.setAttachmentLink(SettingsManager.getSharedInstance().getShareTitle(), SettingsManager.getSharedInstance().getShareUrl());

            builder.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                @Override
                public void onVkShareComplete(int postId) {
                    EventBus.getDefault().postSticky(new SocialNetworkManager.ShareQuestionEvent(true));
                    EventManager.getInstance().sendCustomEvent(VKManager.this, "share_text_done");
                }

                // Cancellation posts no ShareQuestionEvent, unlike completion and error.
                @Override
                public void onVkShareCancel() {
                    EventManager.getInstance().sendCustomEvent(VKManager.this, "share_text_cancel");
                }

                @Override
                public void onVkShareError(VKError error) {
                    EventBus.getDefault().postSticky(new SocialNetworkManager.ShareQuestionEvent(false));
                    EventManager.getInstance().sendCustomEvent(VKManager.this, "share_text_error");
                }
            });

            builder.show(activity.getFragmentManager(), "VK_SHARE_DIALOG");
        }
    }

    // endregion
}
