/*
 * Holds the local user record and an optional social login record. init restores both from
 * preferences, and after each change they are written back as JSON on a background task. Hint
 * credits and spending go through changeUserHintsCount: it updates the count, posts
 * HintsUpdateEvent and saves. In the background it then queues a hint entry in preferences and
 * flushes the queue to the server, putting the batch back if the request fails. Login links a
 * social account only when the server maps it to the loaded local user. The game queries combine
 * purchased ids, current and previous daily ids, premium ids and a fixed free set.
 */
package org.torrinex.global.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.events.utils.EventsSender;
import org.torrinex.global.managers.network.NetworkManager;
import org.torrinex.global.managers.network.social.SocialNetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.LoginResponseModel;
import org.torrinex.global.models.network.UserModel;
import org.torrinex.global.models.network.UserStatResponseModel;
import org.torrinex.global.models.network.social.SocialUserModel;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.CustomApplication;

public class UserManager implements EventsSender {

    private static UserManager sharedInstance = null;
    /**
     * Local record with hint count, game ids and premium data. Null until it is restored or
     * received, and most queries return a default when it is null.
     */
    private UserModel mUserModel = null;
    /**
     * When set, its database user id takes precedence in getUserId.
     */
    private SocialUserModel mSocialUserModel = null;
    private int mHintsCount = 2;

    private UserManager() {
    }

    public static UserManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new UserManager();
        }
        return sharedInstance;
    }

    /**
     * Subscribes to reward and network events, then loads both records from preferences.
     */
    public void init(Context context) {
        EventBus.getDefault().register(this);
        restoreUser(context);
    }

    @Override
    public String eventSenderName() {
        return getClass().getSimpleName();
    }

    @Override
    public Context eventContext() {
        return CustomApplication.getInstance();
    }

    public SocialUserModel getSocialUser() {
        return mSocialUserModel;
    }

    /**
     * -1 means no user is loaded, which keeps it distinct from a real count of zero.
     */
    public int getUserHintsCount() {
        return mUserModel == null ? -1 : mUserModel.hintsCount;
    }

    /**
     * Does nothing when no user is loaded. The analytics data captures the count before and after;
     * with 5 hints and quantity -1 it records hints_were 5 and hints_now 4. The count, the bus
     * event and the save request happen on the calling thread, while the hint stat and the
     * analytics event run on a background task.
     */
    public void changeUserHintsCount(final int quantity, final String event) {
        if (mUserModel != null) {
            HashMap<String, String> eventData = new HashMap<>();
            eventData.put("hints_change", String.valueOf(quantity));
            eventData.put("hints_were", String.valueOf(getUserHintsCount()));
            eventData.put("hints_now", String.valueOf(getUserHintsCount() + quantity));
            mUserModel.hintsCount = getUserHintsCount() + quantity;
            EventBus.getDefault().post(new HintsUpdateEvent());
            saveUser(CustomApplication.getInstance());
            AsyncTask.execute(() -> {
                sendHintStat(event, quantity);
                EventManager.getInstance().sendCustomEvent(this, event, eventData, null, false);
            });
        }
    }

    /**
     * Prefers the social database id, then the local id, and otherwise returns null.
     */
    public String getUserId() {
        return mSocialUserModel != null ? mSocialUserModel.getDbUserId() : mUserModel != null ? mUserModel.id : null;
    }

    public boolean isPremium() {
        return mUserModel != null ? mUserModel.isPremium() : false;
    }

    /**
     * Non-premium users get "-"; otherwise the end date is formatted day-month-year in the device
     * locale.
     */
    public String getPremiumEndDate() {
        return !isPremium() ? "-" : new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(mUserModel.getPremiumEnd());
    }

    public int getUserNum() {
        return mUserModel != null ? mUserModel.number : 0;
    }

    /**
     * A null user logs out: the local record is dropped, the initialised flag is cleared, a
     * progress restore is flagged, and GameManager re-initialises the user.
     */
    public void setSocialUser(SocialUserModel userModel, Activity activity) {
        mSocialUserModel = userModel;
        if (mSocialUserModel == null) {
            mUserModel = null;
            PreferencesManager.getSharedInstance().setBoolPref(activity, "USER_INITTED_KEY", false);
            PreferencesManager.getSharedInstance().setBoolPref(activity, "NEED_RESTORE_PROGRESS", true);
            GameManager.getSharedInstance().initUser(activity);
        } else {
            // This branch reads mUserModel.id, so a local user must already be loaded. Progress is
            // restored only when the social account maps to a different database user.
            if (!mUserModel.id.equals(userModel.getDbUserId())) {
                GameManager.getSharedInstance().restoreProgress(activity);
            }
        }
        // Both branches post the update and save, so listeners and storage see the new social
        // state.
        EventBus.getDefault().post(new UserUpdateEvent());
        saveUser(CustomApplication.getInstance());
    }

    public void addHints(final int count, final String event) {
        changeUserHintsCount(count, event);
    }

    public void useHint() {
        changeUserHintsCount(-1, "hint_use");
    }

    public void addWinningHints(final int count, boolean isDouble) {
        changeUserHintsCount(count, isDouble ? "game_win_double" : "game_win");
    }

    public void addVideoRewardHints(int hints, String event) {
        changeUserHintsCount(hints, event);
    }

    public void addKeywordHints() {
        changeUserHintsCount(SettingsManager.getSharedInstance().getGameSettings().getKeywordPrize(), "hint_keyword");
    }

    public void payHints(int count) {
        changeUserHintsCount(-count, "hint_add_game");
    }

    public void payHintsTrivia(int count) {
        changeUserHintsCount(-count, "hint_use_trivia");
    }

    /**
     * The task reads the fields when it runs, not when it is queued, so it stores the latest
     * state. A null record removes its key instead of writing it.
     */
    private void saveUser(Context context) {
        AsyncTask.execute(() -> {
            SharedPreferences.Editor preferences = PreferencesManager.getSharedInstance().getSharedPreference(context).edit();
            if (mSocialUserModel != null) {
                preferences.putString("USER_SOCIAL_KEY", new Gson().toJson(mSocialUserModel));
            } else {
                preferences.remove("USER_SOCIAL_KEY");
            }
            if (mUserModel != null) {
                preferences.putString("USER_KEY", new Gson().toJson(mUserModel));
            } else {
                preferences.remove("USER_KEY");
            }
            preferences.apply();
        });
    }

    /**
     * A missing local user is recorded by setting USER_INITTED_KEY to false.
     */
    private void restoreUser(Context context) {
        mSocialUserModel = (SocialUserModel) PreferencesManager.getSharedInstance().getSerializablePref(context, "USER_SOCIAL_KEY", SocialUserModel.class);
        mUserModel = (UserModel) PreferencesManager.getSharedInstance().getSerializablePref(context, "USER_KEY", UserModel.class);
        if (mUserModel == null) {
            PreferencesManager.getSharedInstance().setBoolPref(context, "USER_INITTED_KEY", false);
        }
    }

    /**
     * With a stored user only the id is taken from the server, and the server count is added on
     * top. A stored 4 with a server 6 gives 10 and logs an "init" change of 6.
     */
    public void setInitData(Context context, UserModel userModel) {
        if (userModel != null) {
            int hints = userModel.hintsCount;
            if (mUserModel == null) {
                // With no stored user the server model is kept, starting from no hints, so the
                // credit below gives its count once.
                mUserModel = userModel;
                mUserModel.hintsCount = 0;
            } else {
                mUserModel.id = userModel.id;
            }
            changeUserHintsCount(hints, "init");
        }
    }

    /**
     * Replaces the whole model, hint count included, without logging a hint change, unlike
     * setInitData.
     */
    public void updateUserData(Context context, UserModel userModel) {
        if (userModel != null) {
            mUserModel = userModel;
            EventBus.getDefault().post(new UserUpdateEvent());
            saveUser(context);
        }
    }

    public void addDailyBonus(int amount, boolean isDouble) {
        changeUserHintsCount(amount, isDouble ? "daily_double" : "daily");
    }

    public void addPurchasedHints(int hintsOffered) {
        changeUserHintsCount(hintsOffered, "hint_purchase");
    }

    /**
     * Retry trigger: queues a zero-change network_renew entry and flushes it along with anything
     * left from failed sends.
     */
    public void sendHintStat() {
        sendHintStat("network_renew", 0);
    }

    /**
     * A null event skips queuing and only flushes. The queue is cleared before the request, so
     * entries added meanwhile are not sent twice. The batch is sent with the current count and
     * re-added on failure.
     */
    public void sendHintStat(String event, int change) {
        Context context = CustomApplication.getInstance();
        if (event != null)
            PreferencesManager.getSharedInstance().addHintEvent(context, event, change);
        List<PreferencesManager.HintEvent> events = PreferencesManager.getSharedInstance().getHintEvents(context);
        if (events != null && events.size() >= 1) {
            PreferencesManager.getSharedInstance().clearHintEvents(context);
            NetworkManager.getSharedInstance().sendHintsStats(context, events, getUserHintsCount(), new NetworkManager.NetworkRequestObserver<UserStatResponseModel>(UserStatResponseModel.class) {
                @Override
                public void onComplete(UserStatResponseModel responseModel) {
                    super.onComplete(responseModel);
                }

                @Override
                public void onFail(Error error) {
                    super.onFail(error);
                    PreferencesManager.getSharedInstance().addHintEvents(context, events);
                }
            });
        }
    }

    public void logout(AppCompatActivity activity) {
        SocialNetworkManager.getSharedInstance().logout(activity);
        setSocialUser(null, activity);
    }

    /**
     * A null social user only dismisses the dialog, with no request made.
     */
    public void loginUser(SocialUserModel socialUserModel, ProgressDialog dialog) {
        if (socialUserModel == null) {
            Utils.dismissDialog(dialog);
        } else {
            NetworkManager.getSharedInstance().loginUser(CustomApplication.getInstance(), socialUserModel, new NetworkManager.NetworkRequestObserver<LoginResponseModel>(LoginResponseModel.class) {
                @Override
                public void onComplete(LoginResponseModel responseObject) {
                    super.onComplete(responseObject);
                    // Links only when the login maps to the loaded local user. A different
                    // database user is reported with loggedIn left false, and nothing is stored.
                    if (mUserModel != null && responseObject.socialUser != null) {
                        if (mUserModel.id.equals(responseObject.socialUser.getDbUserId())) {
                            // A null activity works here because the ids are equal, so
                            // setSocialUser skips restoreProgress, its only use of the activity on
                            // this branch.
                            setSocialUser(responseObject.socialUser, null);
                            EventBus.getDefault().post(new SocialUserUpdateEvent(responseObject.socialUser).setLoggedIn(true));
                            // A login bonus is granted only when settings make it positive, and is
                            // logged as hint_login.
                            if (SettingsManager.getSharedInstance().getLoginBonus() > 0) {
                                addHints(SettingsManager.getSharedInstance().getLoginBonus(), "hint_login");
                            }
                        } else {
                            EventBus.getDefault().post(new SocialUserUpdateEvent(responseObject.socialUser));
                        }
                    }
                }

                @Override
                public void onFinal() {
                    // Dismisses the dialog after every outcome of the request.
                    Utils.dismissDialog(dialog);
                }
            });
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdsManager.RewardEvent event) {
        // Only rewarded videos credit hints here.
        if (event.getType() == AdsManager.AdType.AD_TYPE_REWARDED_VIDEO) {
            if (event.getReward().getHints() > 0) {
                addVideoRewardHints(event.getReward().getHints(), event.getReward().getEvent());
                // Zeroing the reward's hints means a redelivery of the same sticky event credits
                // nothing again.
                event.getReward().setHints(0);
            }
        }
        // The sticky event stays on the bus until the reward reports complete.
        if (event.getReward().isComplete()) {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Utils.NetworkChangeEvent event) {
        if (event.isAvailable()) {
            sendHintStat();
        }
    }

    public UserModel.DailyModel getUserDaily() {
        return mUserModel == null ? null : mUserModel.getDaily();
    }

    /**
     * Previous daily games, which isGameActive treats as inactive.
     */
    public Set<String> getInactiveGames() {
        Set<String> ids = new HashSet<>();
        if (mUserModel != null && mUserModel.getDaily() != null) {
            ids.addAll(mUserModel.getDaily().getPrevGamesIds());
        }
        return ids;
    }

    /**
     * Purchased ids, current daily ids and the fixed free set, excluding previous daily ids. With
     * no user even the free set is left out, so the result is empty.
     */
    public Set<String> getActiveGames() {
        Set<String> ids = new HashSet<>();
        if (mUserModel != null) {
            if (mUserModel.getGamesIds() != null) {
                ids.addAll(mUserModel.getGamesIds());
            }
            if (mUserModel.getDaily() != null && mUserModel.getDaily().getCurrent() != null) {
                ids.addAll(mUserModel.getDaily().getCurrent().getGamesIds());
            }
            ids.addAll(startFreeGames());
        }
        return ids;
    }

    /**
     * Like getActiveGames, but it also includes previous daily ids and adds the free set only when
     * addFree is true.
     */
    public Set<String> getUserGames(boolean addFree) {
        Set<String> ids = new HashSet<>();
        if (mUserModel != null) {
            if (mUserModel.getGamesIds() != null) {
                ids.addAll(mUserModel.getGamesIds());
            }
            if (mUserModel.getDaily() != null) {
                ids.addAll(mUserModel.getDaily().getPrevGamesIds());
                if (mUserModel.getDaily().getCurrent() != null) {
                    ids.addAll(mUserModel.getDaily().getCurrent().getGamesIds());
                }
            }
            if (addFree) {
                ids.addAll(startFreeGames());
            }
        }
        return ids;
    }

    /**
     * Builds a new set on each call, so callers may change the result.
     */
    private Set<String> startFreeGames() {
        Set<String> ids = new HashSet<>();
        ids.add("109");
        ids.add("107");
        ids.add("46");
        ids.add("47");
        ids.add("48");
        ids.add("49");
        ids.add("1");
        ids.add("2");
        ids.add("3");
        ids.add("4");
        return ids;
    }

    /**
     * A previous daily id returns false even for premium users. Otherwise the game is active when
     * the user is premium or the id is not in the premium list. With no user loaded the result is
     * true.
     */
    public boolean isGameActive(String id) {
        if (mUserModel != null) {
            if (mUserModel.getDaily() != null) {
                for (String prevId : mUserModel.getDaily().getPrevGamesIds()) {
                    if (id.equals(prevId)) {
                        return false;
                    }
                }
            }
            return isPremium() || !isGamePremium(id);
        }
        return true;
    }

    /**
     * True when the id is in the user's premium id list; false with no user.
     */
    public boolean isGamePremium(String id) {
        if (mUserModel != null) {
            for (String purchasedId : mUserModel.getPremiumIds()) {
                if (id.equals(purchasedId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for ids in the current daily game list.
     */
    public boolean isGameFree(String id) {
        if (mUserModel != null && mUserModel.getDaily() != null && mUserModel.getDaily().getCurrent() != null) {
            for (String dailyId : mUserModel.getDaily().getCurrent().getGamesIds()) {
                if (id.equals(dailyId)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Posted after a login response. loggedIn is true only when the social account was linked to
     * the local user.
     */
    public class SocialUserUpdateEvent {

        boolean loggedIn = false;

        SocialUserModel userModel;

        public SocialUserUpdateEvent(SocialUserModel userModel) {
            this.userModel = userModel;
        }

        /**
         * Returns this, so the flag can be set in the same expression as construction.
         */
        public SocialUserUpdateEvent setLoggedIn(boolean loggedIn) {
            this.loggedIn = loggedIn;
            return this;
        }

        public boolean isLoggedIn() {
            return loggedIn;
        }

        public SocialUserModel getUserModel() {
            return userModel;
        }
    }

    /**
     * Data-free marker posted after the social or full user record changes.
     */
    public class UserUpdateEvent {

    }

    /**
     * Data-free marker posted after a hint change; readers query getUserHintsCount.
     */
    public class HintsUpdateEvent {

    }
}
