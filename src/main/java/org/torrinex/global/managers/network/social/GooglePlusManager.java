package org.torrinex.global.managers.network.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.plus.PlusSignIn;

import org.greenrobot.eventbus.EventBus;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.events.utils.EventsSender;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.social.SocialUserModel;
import org.torrinex.skanwords.CustomApplication;

public class GooglePlusManager implements ISocialNetworkManager, EventsSender {
    /**
     * Holds whichever callback was set last, by either authorize or shareText, and this is what
     * onActivityResult passes to the login.
     */
    PlusSignIn.Callback<String> callback;

    @Override
    public String getId() {
        return "gp";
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
        PlusSignIn.initialize(context);
    }

    @Override
    public void authorize(AppCompatActivity context) {
        callback = new PlusSignIn.Callback<String>() {
            @Override
            public void onSuccess(String accessToken) {
                PlusSignIn.Profile profile = PlusSignIn.getProfile();
                SocialUserModel model = new SocialUserModel(profile.name, getId(), profile.email);
                model.setId(profile.id);
                model.setAvatarUrl(profile.pictureUrl);

                EventBus.getDefault().postSticky(new SocialNetworkManager.SocialUserModelChangeEvent(model, true));
            }

            @Override
            public void onCancel() {
                EventBus.getDefault().postSticky(new SocialNetworkManager.SocialUserModelChangeEvent(null, false).setCancelled(true));
            }

            @Override
            public void onError(String error) {
                EventBus.getDefault().postSticky(new SocialNetworkManager.SocialUserModelChangeEvent(null, false));
            }
        };

        // The login result arrives through onActivityResult.
        PlusSignIn.logIn(context, "profile", "email");
    }

    @Override
    public void logout(AppCompatActivity context) {
        PlusSignIn.logOut();
    }

    @Override
    public boolean needLoader() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PlusSignIn.onActivityResult(requestCode, resultCode, data, callback);
    }

    @Override
    public void shareAppLink(Activity activity, final boolean withBonus) {
        PlusSignIn.share(SettingsManager.getSharedInstance().getShareText(), SettingsManager.getSharedInstance().getShareableUrl(getId()), new PlusSignIn.Callback<String>() {
            @Override
            public void onSuccess(String postId) {
                EventBus.getDefault().postSticky(new SocialNetworkManager.ShareEvent(true, getId(), withBonus));
            }

            @Override
            public void onCancel() {
                EventBus.getDefault().postSticky(new SocialNetworkManager.ShareEvent(false, getId(), withBonus));
            }

            @Override
            public void onError(String error) {
                // Ignore error
            }
        });
    }

    @Override
    public void shareText(final Activity activity, final String text) {
        // When logged out, logs in first; the callback then calls shareText again.
        if (!PlusSignIn.isLoggedIn()) {
            callback = new PlusSignIn.Callback<String>() {
                @Override
                public void onSuccess(String accessToken) {
                    EventManager.getInstance().sendCustomEvent(GooglePlusManager.this, "share_text_login_done");
                    shareText(activity, text);
                }

                @Override
                public void onCancel() {
                    EventManager.getInstance().sendCustomEvent(GooglePlusManager.this, "share_text_login_cancel");
                }

                @Override
                public void onError(String error) {
                    EventBus.getDefault().postSticky(new SocialNetworkManager.ShareQuestionEvent(false));
                    EventManager.getInstance().sendCustomEvent(GooglePlusManager.this, "share_text_login_error");
                }
            };

            PlusSignIn.logIn(activity, "profile", "email");
        } else {
            PlusSignIn.share(text, SettingsManager.getSharedInstance().getShareUrl(), new PlusSignIn.Callback<String>() {
                @Override
                public void onSuccess(String postId) {
                    EventBus.getDefault().postSticky(new SocialNetworkManager.ShareQuestionEvent(true));
                    EventManager.getInstance().sendCustomEvent(GooglePlusManager.this, "share_text_done");
                }

                @Override
                public void onCancel() {
                    EventManager.getInstance().sendCustomEvent(GooglePlusManager.this, "share_text_cancel");
                }

                @Override
                public void onError(String error) {
                    EventBus.getDefault().postSticky(new SocialNetworkManager.ShareQuestionEvent(false));
                    EventManager.getInstance().sendCustomEvent(GooglePlusManager.this, "share_text_error");
                }
            });
        }
    }
}
