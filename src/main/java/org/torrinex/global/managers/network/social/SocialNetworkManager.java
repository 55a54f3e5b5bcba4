/*
 * Routes social sign-in, logout, link sharing and text sharing to per-network managers picked by a
 * short id ("gp", "fb", "vk"). The managers are created lazily and cached in one shared instance.
 * authorize chooses the current manager and may show a progress dialog. The sign-in outcome comes
 * back as a sticky SocialUserModelChangeEvent on the EventBus, handled on the main thread by
 * logging the user in through UserManager or by dismissing the dialog. Completed ShareEvents store
 * a per-network time in seconds in "USER_PREFERENCES", which getLastShareTime reads back; init
 * must run first because it registers for these events.
 */
package org.torrinex.global.managers.network.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.events.utils.EventsSender;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.social.SocialUserModel;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.CustomApplication;
import org.torrinex.skanwords.R;

//Top level manager for social networks
public class SocialNetworkManager implements EventsSender {
    /**
     * Created on the first getSharedInstance call, with no locking around the null check.
     */
    private static SocialNetworkManager staticInstance = null;
    /**
     * Set only when the chosen manager needs a loader. It is passed to UserManager.loginUser when
     * a login is handled, or dismissed and cleared on a failed event that carries a model.
     */
    private ProgressDialog mAuthDialog = null;
    /**
     * Set by authorize or restored in init from the stored social user; while null, logout does
     * nothing and shareLink without a known id shares nothing.
     */
    private ISocialNetworkManager mCurrentManager;

    public static SocialNetworkManager getSharedInstance() {
        if (staticInstance == null) {
            staticInstance = new SocialNetworkManager();
        }

        return staticInstance;
    }

    public void init(Context context) {
        //The vk manager is always inited, even without a logged in social user
        getManager("vk").init(context);

        // A stored social user selects and initializes its network's manager, so logout and
        // activity results reach it without a fresh authorize.
        if (UserManager.getSharedInstance().getSocialUser() != null) {
            mCurrentManager = getManager(UserManager.getSharedInstance().getSocialUser().getNetworkId());
            mCurrentManager.init(context);
        }

        // Registration also delivers any sticky events posted before it, so a result posted
        // earlier is still handled.
        EventBus.getDefault().register(this);
    }

    public void authorize(AppCompatActivity context, String socialNetwork) {
        if (context == null || socialNetwork == null) return;

        // An unknown id yields null, which replaces any previous current manager and skips the
        // rest.
        mCurrentManager = getManager(socialNetwork);

        if (mCurrentManager != null) {
            mCurrentManager.init(context);
            mCurrentManager.authorize(context);
            // VKManager answers false, so a vk sign-in shows no dialog and the field is cleared
            // rather than keeping a dialog from an earlier attempt.
            if (mCurrentManager.needLoader()) {
                mAuthDialog = Utils.showProgressDialog(context, context.getString(R.string.authentication_alert));
            } else {
                mAuthDialog = null;
            }
        }
    }

    public void logout(AppCompatActivity activity) {
        if (mCurrentManager != null) {
            mCurrentManager.logout(activity);
        }
    }

    /**
     * Both the current manager and the manager waiting on a text share receive the result, each
     * once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCurrentManager != null) {
            mCurrentManager.onActivityResult(requestCode, resultCode, data);
        }

        // awaitingManager is not cleared here, so after a text share it keeps receiving later
        // results unless it is also the current manager.
        if (awaitingManager != null && awaitingManager != mCurrentManager) {
            awaitingManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private FacebookManager fbManager = null;
    private VKManager vkManager = null;
    private GooglePlusManager gpManager = null;
    private ISocialNetworkManager awaitingManager = null;

    /**
     * Returns the cached manager for the id, creating it on first request; other ids give null,
     * and a null id throws NullPointerException from the string switch.
     */
    private ISocialNetworkManager getManager(String id) {
        switch (id) {
            case "gp": {
                if (gpManager == null) {
                    gpManager = new GooglePlusManager();
                }

                return gpManager;
            }
            case "fb": {
                if (fbManager == null) {
                    fbManager = new FacebookManager();
                }

                return fbManager;
            }
            case "vk": {
                if (vkManager == null) {
                    vkManager = new VKManager();
                }

                return vkManager;
            }
        }

        return null;
    }

    /**
     * Seconds recorded by the ShareEvent handler for this network, or 0 if no completed share was
     * stored.
     */
    public long getLastShareTime(String networkId) {
        return CustomApplication.getInstance().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getLong("share_time_" + networkId, 0);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SocialUserModelChangeEvent event) {
        // Removing the sticky event keeps a later registration from handling the same login result
        // again.
        EventBus.getDefault().removeStickyEvent(event);

        // VKManager reports a failed sign-in with a null model, so that case also reaches
        // loginUser; the else branch only runs for a failed event that carries a model.
        if (event.isSuccess() || event.getUserModel() == null) {
            UserManager.getSharedInstance().loginUser(event.getUserModel(), mAuthDialog);

        } else {
            if (mAuthDialog != null) {
                Utils.dismissDialog(mAuthDialog);
                mAuthDialog = null;
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShareEvent event) {
        // This handler never removes the sticky ShareEvent, so a later registration would receive
        // it again. The time is kept under the id of the network the share went through.
        if (event.isComplete()) {
            //Logging the timestamp of latest successful share for the user
            SharedPreferences.Editor editor = CustomApplication.getInstance()
                    .getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit();

            // Milliseconds are divided down to whole seconds, e.g. 1234567 ms is stored as 1234.
            editor.putLong("share_time_" + event.getId(), (new Date()).getTime() / 1000);

            editor.apply();
        }
    }

    /**
     * Sign-in outcome posted sticky by a network manager; cancelled marks that the user backed out
     * rather than an error.
     */
    public static class SocialUserModelChangeEvent {
        private SocialUserModel userModel;
        private boolean success;
        private boolean cancelled;

        SocialUserModelChangeEvent(SocialUserModel userModel, boolean success) {
            this.userModel = userModel;
            this.success = success;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        /**
         * Returns this so it can be chained onto the constructor inside a post call.
         */
        SocialUserModelChangeEvent setCancelled(boolean isCancelled) {
            cancelled = isCancelled;

            return this;
        }

        SocialUserModel getUserModel() {
            return this.userModel;
        }

        public boolean isSuccess() {
            return this.success;
        }
    }

    // region Share answer

    public static class ShareEvent {
        /**
         * Carries the sharing-active flag given to shareAppLink; the handler in this class does
         * not read it.
         */
        private final boolean withBonus;
        boolean complete;
        String id;

        ShareEvent(boolean complete, String id, boolean withBonus) {
            this.complete = complete;
            this.id = id;
            this.withBonus = withBonus;
        }

        public String getId() {
            return id;
        }

        public boolean isComplete() {
            return complete;
        }

        public boolean isWithBonus() {
            return withBonus;
        }
    }

    // endregion

    // region Share question text

    public void shareLink(Activity activity) {
        // A null id makes the two-argument overload share through the current manager.
        shareLink(activity, null);
    }

    public void shareText(Activity activity, String smId, String shareText) {
        // Remembered so onActivityResult can pass the network's login result to this manager even
        // when it is not the current one.
        awaitingManager = getManager(smId);
        getManager(smId).init(activity);
        getManager(smId).shareText(activity, shareText);
    }

    @SuppressWarnings("WeakerAccess")
    public static class ShareQuestionEvent {
        boolean complete;

        ShareQuestionEvent(boolean complete) {
            this.complete = complete;
        }

        public boolean isComplete() {
            return complete;
        }
    }

    // endregion

    // region Event sender

    @Override
    public String eventSenderName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public Context eventContext() {
        return CustomApplication.getInstance();
    }

    /**
     * A null or unknown id falls back to the current manager and logs "share_link_<id>"; e.g. id
     * "xx" with vk current shares via vk and sends "share_link_vk". A known id shares directly
     * without that event.
     */
    public void shareLink(Activity activity, String smId) {
        if (smId == null || getManager(smId) == null) {
            if (mCurrentManager != null) {
                mCurrentManager.shareAppLink(activity, SettingsManager.getSharedInstance().isSharingActive(true));
                EventManager.getInstance().sendCustomEvent(this, "share_link_" + mCurrentManager.getId(), null);
            }
        } else {
            getManager(smId).init(activity);
            getManager(smId).shareAppLink(activity, SettingsManager.getSharedInstance().isSharingActive(true));
        }
    }

    // endregion
}
