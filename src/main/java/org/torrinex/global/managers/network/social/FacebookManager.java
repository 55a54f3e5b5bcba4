/*
 * Wraps one login object behind ISocialNetworkManager: authorize and shareText start a login,
 * store the matching callback in the shared callback field, and rely on the host activity
 * forwarding onActivityResult so the login can deliver the result to that callback. Outcomes go
 * out as sticky EventBus events, and share flows also log named custom events through EventManager
 * with this object as sender. Because both login paths write the same field, only the most recent
 * login request receives its result.
 */
package org.torrinex.global.managers.network.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.facebook.login.FacebookLogin;

import org.greenrobot.eventbus.EventBus;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.events.utils.EventsSender;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.social.SocialUserModel;
import org.torrinex.skanwords.CustomApplication;

/**
 * Sign-in and sharing through FacebookLogin; GooglePlusManager is this flow with
 * PlusSignIn, its own id and permissions.
 */
public class FacebookManager implements ISocialNetworkManager, EventsSender {
    /**
     * All sign-in, profile, share and logout calls go through this object; the subclass supplies
     * its own.
     */
    private final FacebookLogin login;
    /**
     * Network id: it is put into SocialUserModel, into ShareEvent and used to pick the shareable
     * URL.
     */
    private final String id;
    /**
     * Passed unchanged to every logIn call.
     */
    private final String[] permissions;

    /**
     * Holds whichever callback was set last, by either authorize or shareText, and this is what
     * onActivityResult passes to the login.
     */
    FacebookLogin.Callback<String> callback;

    public FacebookManager() {
        this(new FacebookLogin(), "fb", "public_profile", "email");
    }

    /**
     * Package-private, so only classes in this package can substitute the login, id and
     * permissions.
     */
    FacebookManager(FacebookLogin login, String id, String... permissions) {
        this.login = login;
        this.id = id;
        this.permissions = permissions;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String eventSenderName() {
        // Uses the runtime class, so a subclass sends events under its own name.
        return getClass().getSimpleName();
    }

    @Override
    public Context eventContext() {
        // Returns the application instance, not the activity passed to the share calls.
        return CustomApplication.getInstance();
    }

    @Override
    public void init(Context context) {
        login.initialize(context);
    }

    @Override
    public void authorize(AppCompatActivity context) {
        // Replaces any callback set earlier, including one pending from shareText.
        callback = new FacebookLogin.Callback<String>() {
            @Override
            public void onSuccess(String accessToken) {
                // The user model is built from the login's stored profile at success time.
                FacebookLogin.Profile profile = login.getProfile();
                SocialUserModel model = new SocialUserModel(profile.name, getId(), profile.email);
                model.setId(profile.id);
                model.setAvatarUrl(profile.pictureUrl);

                // Sticky, so a subscriber that registers after the result still receives it; the
                // true flag marks a signed-in user.
                EventBus.getDefault().postSticky(new SocialNetworkManager.SocialUserModelChangeEvent(model, true));
            }

            @Override
            public void onCancel() {
                // Cancel and error both post a null model; only setCancelled(true) lets
                // subscribers tell them apart.
                EventBus.getDefault().postSticky(new SocialNetworkManager.SocialUserModelChangeEvent(null, false).setCancelled(true));
            }

            @Override
            public void onError(String error) {
                EventBus.getDefault().postSticky(new SocialNetworkManager.SocialUserModelChangeEvent(null, false));
            }
        };

        // The login result arrives through onActivityResult.
        login.logIn(context, permissions);
    }

    @Override
    public void logout(AppCompatActivity context) {
        login.logOut();
    }

    @Override
    public boolean needLoader() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        login.onActivityResult(requestCode, resultCode, data, callback);
    }

    @Override
    public void shareAppLink(Activity activity, final boolean withBonus) {
        // The link comes from SettingsManager keyed by this network's id.
        login.share(SettingsManager.getSharedInstance().getShareText(), SettingsManager.getSharedInstance().getShareableUrl(getId()), new FacebookLogin.Callback<String>() {
            @Override
            public void onSuccess(String postId) {
                // withBonus is carried into the event unchanged, both on success and on cancel.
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
        if (!login.isLoggedIn()) {
            // On login success this calls shareText again, which then takes the share branch when
            // isLoggedIn reports true.
            callback = new FacebookLogin.Callback<String>() {
                @Override
                public void onSuccess(String accessToken) {
                    EventManager.getInstance().sendCustomEvent(FacebookManager.this, "share_text_login_done");
                    shareText(activity, text);
                }

                @Override
                public void onCancel() {
                    // A cancelled login is only logged; no ShareQuestionEvent is posted, unlike on
                    // error.
                    EventManager.getInstance().sendCustomEvent(FacebookManager.this, "share_text_login_cancel");
                }

                @Override
                public void onError(String error) {
                    EventBus.getDefault().postSticky(new SocialNetworkManager.ShareQuestionEvent(false));
                    EventManager.getInstance().sendCustomEvent(FacebookManager.this, "share_text_login_error");
                }
            };

            login.logIn(activity, permissions);
        } else {
            // This path uses SettingsManager's general share URL, not the id-keyed one from
            // shareAppLink.
            login.share(text, SettingsManager.getSharedInstance().getShareUrl(), new FacebookLogin.Callback<String>() {
                @Override
                public void onSuccess(String postId) {
                    EventBus.getDefault().postSticky(new SocialNetworkManager.ShareQuestionEvent(true));
                    EventManager.getInstance().sendCustomEvent(FacebookManager.this, "share_text_done");
                }

                @Override
                public void onCancel() {
                    // A cancelled share is only logged, while success and error also post a
                    // ShareQuestionEvent.
                    EventManager.getInstance().sendCustomEvent(FacebookManager.this, "share_text_cancel");
                }

                @Override
                public void onError(String error) {
                    EventBus.getDefault().postSticky(new SocialNetworkManager.ShareQuestionEvent(false));
                    EventManager.getInstance().sendCustomEvent(FacebookManager.this, "share_text_error");
                }
            });
        }
    }
}
