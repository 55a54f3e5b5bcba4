/*
 * Keeps the app-wide settings in one lazily created singleton: a remote settings model fetched
 * over the network and a local settings model, both stored as Gson JSON in one SharedPreferences
 * file. init restores both from storage and falls back to built-in JSON chosen by locale, while
 * updateSettings replaces the remote model after each successful fetch and saves it. Each time the
 * remote model is set, the ads and shop managers get their sections, the daily bonus notification
 * is scheduled or cancelled, and an UpdateSettingsEvent is posted on the default EventBus. Several
 * getters dereference the remote model without a null check, so init must run before they are
 * used.
 */
package org.torrinex.global.managers.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.torrinex.global.managers.AdsDialogsManager;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.PreferencesManager;
import org.torrinex.global.managers.ShopManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.network.NetworkManager;
import org.torrinex.global.managers.network.social.SocialNetworkManager;
import org.torrinex.global.managers.push.CrossFirebaseInstanceIdService;
import org.torrinex.global.managers.push.LocalNotificationsManager;
import org.torrinex.global.models.network.settings.AdEventModel;
import org.torrinex.global.models.network.settings.DailyBonusSettings;
import org.torrinex.global.models.network.settings.GameSettingsModel;
import org.torrinex.global.models.network.settings.GameTypeResponseModel;
import org.torrinex.global.models.network.settings.SettingsResponseModel;
import org.torrinex.global.models.network.settings.ShareableModel;
import org.torrinex.global.models.network.settings.TriviaSettingsModel;
import org.torrinex.global.utils.Utils;

public class SettingsManager {
    /**
     * Created on the first getSharedInstance call and kept for the life of the process.
     */
    private static SettingsManager staticInstance = null;
    private Type setType = new TypeToken<HashSet<String>>() {
    }.getType();
    /**
     * Remote settings. It stays null until restoreSettings or a fetch assigns it, and many getters
     * return fixed defaults while it is null.
     */
    private SettingsResponseModel mSettingsModel = null;
    /**
     * Local settings, restored from SETTINGS_LOCAL_KEY, or SettingsLocalModel.getDefault() when
     * nothing has been saved yet.
     */
    private SettingsLocalModel mSettingsLocalModel = null;
    /**
     * Class handed to Gson when parsing the stored or built-in settings JSON.
     */
    private Class<SettingsResponseModel> settingsModelType = SettingsResponseModel.class;
    /**
     * Starts at 0 and only takes non-negative values through setRetryTime.
     */
    private int retryTime = 0;

    private SettingsManager() {
    }

    public static SettingsManager getSharedInstance() {
        if (staticInstance == null) {
            staticInstance = new SettingsManager();
        }
        return staticInstance;
    }

    /**
     * Only restores what is stored. Nothing is fetched here; checkSettings or updateSettings start
     * a network refresh.
     */
    public void init(Context context) {
        restoreSettings(context);
    }

    /**
     * Linear scan that returns the first game type whose typeCode matches. It returns null when
     * there is no model, no list or no match.
     */
    public GameTypeResponseModel getGameType(int type) {
        if (mSettingsModel != null && mSettingsModel.gameTypes != null) {
            for (GameTypeResponseModel gtm : mSettingsModel.gameTypes) {
                if (gtm.typeCode == type) {
                    return gtm;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * True only when some entry with this code also has main set. If codes are duplicated, any
     * matching main entry counts.
     */
    public boolean isGameTypeMain(int type) {
        if (mSettingsModel == null || mSettingsModel.gameTypes == null) return false;
        for (GameTypeResponseModel gtm : mSettingsModel.gameTypes) {
            if (gtm.typeCode == type && gtm.main) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches only when the current model carries no user, so a model saved from a fetch that
     * included a user skips the request.
     */
    public void checkSettings(Context context) {
        if (!hasRemoteSettings()) {
            updateSettings(context);
        }
    }

    private boolean hasRemoteSettings() {
        return mSettingsModel.getUser() != null;
    }

    public void updateSettings(final Context context) {
        updateSettings(context, true);
    }

    public void updateSettings(final Context context, final boolean updateUser) {
        // Until the user is initialised in preferences, no request is made and no callback runs.
        if (!PreferencesManager.getSharedInstance().isUserInitted(context)) return;
        NetworkManager.getSharedInstance().getSettings(context, new NetworkManager.NetworkRequestObserver<SettingsResponseModel>(SettingsResponseModel.class) {
            @Override
            public void onComplete(SettingsResponseModel responseModel) {
                // The flag is set only when daily bonus settings exist and both extra and auto are
                // true. It is never cleared here.
                if (responseModel.getDailyBonusSettings() != null && responseModel.getDailyBonusSettings().isExtra() && responseModel.getDailyBonusSettings().isAuto()) {
                    PreferencesManager.getSharedInstance().setBoolPref(context, "DAILY_BONUS_RICHED", true);
                }
                // With updateUser false, the locally held user data is kept and only the settings
                // are replaced.
                if (updateUser) {
                    UserManager.getSharedInstance().updateUserData(context, responseModel.getUser());
                }
                // setSettingsModel has to come before saveSettings, because saveSettings
                // serializes the field that setSettingsModel assigns.
                setSettingsModel(context, responseModel);
                saveSettings(context);
                AdsDialogsManager.getSharedInstance().update(context);
                CrossFirebaseInstanceIdService.sendStoredToken(context);
            }
        });
    }

    /**
     * True once the remote model has a game settings section.
     */
    public boolean hasSettings() {
        return mSettingsModel.getGameSettings() != null;
    }

    /**
     * Falls back to 9 with no model. The built-in defaults give 5 for English and 6 otherwise.
     */
    public int getRateSessionsCount() {
        if (mSettingsModel != null)
            return mSettingsModel.getRateSessionsCount();
        return 9;
    }

    public float getMinStarsCountForRate() {
        return 4.0f;
    }

    private void saveSettings(Context context) {
        // The same file and keys are read back in restoreSettings, so renaming any of them loses
        // the saved settings.
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit();
        editor.putString("SETTINGS_KEY", new Gson().toJson(mSettingsModel));
        editor.putString("SETTINGS_LOCAL_KEY", new Gson().toJson(mSettingsLocalModel));
        editor.apply();
    }

    /**
     * The local model is read first. When it is absent, the daily bonus check inside
     * setSettingsModel sees a null local model and cancels the notification.
     * setLocalNotificationsEnabled(true) below then schedules it again.
     */
    private void restoreSettings(Context context) {
        String modelsJson = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getString("SETTINGS_LOCAL_KEY", null);
        if (modelsJson != null) {
            mSettingsLocalModel = new Gson().fromJson(modelsJson, SettingsLocalModel.class);
        }
        modelsJson = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getString("SETTINGS_KEY", null);
        // Built-in defaults per locale until remote settings have been saved
        if (modelsJson == null || modelsJson.equals("null")) {
            // Any locale value other than "en" takes the second built-in default.
            if (Utils.getLocale().equals("en")) {
                modelsJson = "{\"files_url\":\"gs://app-files.example/\",\"rate_sessions_count\":5,\"app_updater\":false,\"report_events\":false,\"app_updater_every\":4,\"ads\":{\"game_start_interstitial_unit_id\":\"YOUR_GAME_START_INTERSTITIAL_UNIT_ID\",\"game_interstitial_unit_id\":\"YOUR_GAME_INTERSTITIAL_UNIT_ID\",\"reward_video_unit_id\":\"YOUR_REWARD_VIDEO_UNIT_ID\",\"ads_start_offset\":2,\"ads_interval\":2,\"ads_time_interval\":60,\"ads_ingame_interval\":400,\"ads_banner_interval\":200,\"menu_ads_enabled\":true,\"require\":{\"videoEnabled\":true,\"blocking\":true,\"no_video_ads_time\":86400,\"no_int_ads_time\":86400,\"product\":{\"lang\":\"en\",\"visible\":true,\"consumable\":true,\"product_id\":\"hints.50003\",\"product_name\":\"100 Подсказок\",\"product_count\":100,\"purchase_complete_message\":\"Вы приобрели 100 подсказок.\"},\"title\":\"Help project development\",\"description\":\"Please, watch video ad or disable it forever.\"},\"ads_enabled\":true},\"game\":{\"win_hints_count\":1,\"ad_hints_count\":1,\"game_cost_easy\":3,\"game_cost_medium\":3,\"game_cost_hard\":3,\"ad_reward_text\":\"1 Hint\",\"keyword_reward\":1,\"keyword_reward_text\":\"1 Hint\",\"win_text\":\"1 Hint\"},\"events_whitelist\":[\"video_ad_reward_\",\"ads_open\"],\"updated_time\":1507536497666,\"game_types\":[{\"type_code\":1,\"type_name\":\"Classic\", \"main\" : true,\"type_parent\":\"Crosswords\",\"type_model_code\":\"cross\",\"type_description\":\"Classic crosswords - the game's goal is to fill the white squares with letters, forming words or phrases, by solving clues, which lead to the answers.\",\"variants\":{\"easy\":{\"count\":5607,\"cost\":4,\"win_prize\":1,\"ads\":false},\"medium\":{\"count\":6079,\"cost\":4,\"win_prize\":1,\"ads\":false},\"hard\":{\"count\":1807,\"cost\":4,\"win_prize\":1,\"ads\":false}}}],\"complete\":true}";
            } else {
                modelsJson = "{\"complete\":true, \"game_types\" : [{\n" +
                        "      \"type_code\" : 2,\n" +
                        "      \"type_name\" : \"Классические\",\n" +
                        "      \"type_parent\" : \"Сканворды\",\n" +
                        "      \"main\" : true,\n" +
                        "      \"type_model_code\" : \"scan\",\n" +
                        "      \"type_description\" : \"\",\n" +
                        "      \"variants\" : {\n" +
                        "        \"easy\" : {\n" +
                        "          \"cost\" : 2,\n" +
                        "          \"win_prize\" : 3\n" +
                        "        },\n" +
                        "        \"medium\" : {\n" +
                        "          \"cost\" : 2,\n" +
                        "          \"win_prize\" : 3\n" +
                        "        },\n" +
                        "        \"hard\" : {\n" +
                        "          \"cost\" : 2,\n" +
                        "          \"win_prize\" : 3\n" +
                        "        }\n" +
                        "      }\n" +
                        "    }],\"files_url\":\"gs://app-files.example/\",\"rate_sessions_count\":6,\"ads\":{\"ads_enabled\":true,\"ads_start_offset\":3,\"ads_interval\":3,\"ads_ingame_interval\":400},\"game\":{\"win_hints_count\":2,\"ad_hints_count\":1,\"game_cost_easy\":1,\"game_cost_medium\":2,\"game_cost_hard\":3,\"ad_reward_text\":\"1 подсказку\",\"keyword_reward\":1,\"keyword_reward_text\":\"1 подсказку\",\"win_text\":\"2 подсказки\"}}";
            }
        }
        // The parsed model goes through setSettingsModel, so ads, shop, notification and the
        // update event follow exactly as they do after a fetch.
        setSettingsModel(context, new Gson().fromJson(modelsJson, settingsModelType));
        // On first run the default local model gets notifications enabled. That call also saves
        // both models and reschedules the daily bonus.
        if (mSettingsLocalModel == null) {
            mSettingsLocalModel = SettingsLocalModel.getDefault();
            setLocalNotificationsEnabled(context, true);
        }
    }

    public TriviaSettingsModel getTriviaSettings() {
        return mSettingsModel == null ? null : mSettingsModel.getTriviaSettings();
    }

    /**
     * The tutorial counts as enabled while no model exists.
     */
    public boolean isTutorialEnabled() {
        return mSettingsModel == null ? true : mSettingsModel.isTutorialEnabled();
    }


    /**
     * Returns getCdnUrl as is, which is null when the model has none.
     */
    public String getCDNUrl() {
        return mSettingsModel.getCdnUrl() != null ? mSettingsModel.getCdnUrl() : null;
    }

    public String getFilesUrl() {
        return mSettingsModel.getFilesUrl();
    }

    /**
     * Flat per-difficulty costs from the game section. getGameCost reads the per-type variant
     * costs instead.
     */
    public int getEasyGameCost() {
        return getGameSettings().getEasyGameCost();
    }

    public int getMediumGameCost() {
        return getGameSettings().getMediumGameCost();
    }

    public int getHardGameCost() {
        return getGameSettings().getHardGameCost();
    }

    public GameSettingsModel getGameSettings() {
        return mSettingsModel.getGameSettings();
    }

    public DailyBonusSettings getDailyBonusSettings() {
        return mSettingsModel.getDailyBonusSettings();
    }

    /**
     * The change is persisted at once, and the daily bonus notification is rescheduled or
     * cancelled to match.
     */
    public void setLocalNotificationsEnabled(Context context, boolean enabled) {
        mSettingsLocalModel.setLocalNotificationsEnabled(enabled);
        saveSettings(context);
        updateDailyBonusNotification(context);
    }

    public SettingsLocalModel getLocalSettings() {
        return mSettingsLocalModel;
    }

    /**
     * With a null model, the ads, shop and notification state are left untouched, but the update
     * event is still posted.
     */
    private void setSettingsModel(Context context, SettingsResponseModel settingsResponseModel) {
        mSettingsModel = settingsResponseModel;
        if (mSettingsModel != null) {
            AdsManager.getSharedInstance().setAdsSettings(mSettingsModel.getAdsSettings());
            ShopManager.getSharedInstance().setShopSettings(mSettingsModel.getShopSettings());
            updateDailyBonusNotification(context);
        }
        EventBus.getDefault().post(new UpdateSettingsEvent());
    }

    /**
     * Reads everything through the singleton, which is this same instance.
     */
    private void updateDailyBonusNotification(Context context) {
        // A remote model with no daily bonus settings gives their default, with no scheduled
        // bonus. The schedule and the cancel calls share one notification id.
        if (SettingsManager.getSharedInstance().getDailyBonusSettings().notificationsEnabled() && SettingsManager.getSharedInstance().getLocalSettings() != null && SettingsManager.getSharedInstance().getLocalSettings().isLocalNotificationsEnabled()) {
            // Bonus time is multiplied by 1000 in long arithmetic, so 3600 becomes 3600000 with no
            // int overflow.
            LocalNotificationsManager.getSharedInstance().showLocalNotificationMessage(
                    context,
                    SettingsManager.getSharedInstance().getDailyBonusSettings().getBonusTime() * 1000L,
                    SettingsManager.getSharedInstance().getDailyBonusSettings().getBonusText(context, true),
                    SettingsManager.getSharedInstance().getDailyBonusSettings().getLocalNotificationTitle(context), LocalNotificationsManager.NOTIFICATION_ID_DAILY_BONUS
            );
        } else {
            LocalNotificationsManager.getSharedInstance().cancelLocalNotification(context, LocalNotificationsManager.NOTIFICATION_ID_DAILY_BONUS);
        }
    }

    /**
     * -1 means no override while no model exists.
     */
    public int getOverrideGamesCost() {
        return mSettingsModel != null ? mSettingsModel.getGamesCost() : -1;
    }

    public int getDailyBonusMaxDelay() {
        return mSettingsModel != null ? mSettingsModel.getDailyBonusMaxDelay() : 0;
    }

    public boolean isAppUpdater() {
        return mSettingsModel != null ? mSettingsModel.isAppUpdater() : false;
    }

    public boolean reportEvents() {
        return mSettingsModel != null ? mSettingsModel.reportEvents() : false;
    }

    /**
     * Falls back to 10 with no model. The built-in English default gives 4.
     */
    public int getAppUpdaterEvery() {
        return mSettingsModel != null ? mSettingsModel.getAppUpdaterEvery() : 10;
    }

    public int getLoginBonus() {
        return mSettingsModel != null ? mSettingsModel.getAuthBonus() : 0;
    }

    public int getShareBonus() {
        return mSettingsModel != null ? mSettingsModel.getSharingBonus() : 0;
    }

    public boolean isSharingActive() {
        return isSharingActive(false);
    }

    /**
     * Requires a logged-in social user whose network id matches an enabled shareable entry. With
     * inclDelay, the share delay must also have passed since that network's last share.
     */
    public boolean isSharingActive(boolean inclDelay) {
        return UserManager.getSharedInstance().getSocialUser() != null && SettingsManager.getSharedInstance().isShareablePackageId(UserManager.getSharedInstance().getSocialUser().getNetworkId(), inclDelay);
    }

    /**
     * Null unless the model, its sharing settings and the shareable array all exist. Callers use
     * it as a guard and then read the array again directly.
     */
    private ShareableModel[] shareableModels() {
        if (mSettingsModel != null && mSettingsModel.getSharingSettings() != null && mSettingsModel.getSharingSettings().getShareable() != null)
            return mSettingsModel.getSharingSettings().getShareable();
        return null;
    }

    public int getGameCost(int typeCode, int level) {
        // getGameTypes() may return null, which gives the fallback of 5. Levels are 1 for easy, 2
        // for medium and 3 for hard.
        if (getGameTypes() == null) {
            return 5;
        }
        for (GameTypeResponseModel gameTypeResponseModel : getGameTypes()) {
            // A matching type with a level outside 1 to 3 returns nothing, so the loop goes on and
            // usually ends at 5. With the English default, type 1 at level 2 gives 4, and at level
            // 4 it gives 5.
            if (gameTypeResponseModel.typeCode == typeCode)
                switch (level) {
                    case 1:
                        return gameTypeResponseModel.variants.easy.cost;
                    case 2:
                        return gameTypeResponseModel.variants.medium.cost;
                    case 3:
                        return gameTypeResponseModel.variants.hard.cost;
                }
        }
        return 5;
    }

    /**
     * Substring match: packageName only has to contain the entry's package. The first enabled
     * match in array order wins.
     */
    public ShareableModel isShareablePackage(String packageName) {
        if (packageName != null && shareableModels() != null) {
            for (ShareableModel sh : mSettingsModel.getSharingSettings().getShareable()) {
                if (packageName.contains(sh.getPackage()) && sh.isEnabled()) {
                    return sh;
                }
            }
        }
        return null;
    }

    /**
     * Matches the same way on id and returns the first enabled entry's URL.
     */
    public String getShareableUrl(String id) {
        if (id != null && shareableModels() != null) {
            for (ShareableModel sh : mSettingsModel.getSharingSettings().getShareable()) {
                if (id.contains(sh.getId()) && sh.isEnabled()) {
                    return sh.getUrl();
                }
            }
        }
        return null;
    }

    public String getShareUrl() {
        return mSettingsModel.getSharingSettings().getSharingUrl();
    }

    /**
     * Joins the prefix and the sharing URL, or returns a fixed link when there are no sharing
     * settings.
     */
    public String getShareUrlFull() {
        if (mSettingsModel != null && mSettingsModel.getSharingSettings() != null) {
            return mSettingsModel.getSharingSettings().getSharingPrefix() + mSettingsModel.getSharingSettings().getSharingUrl();
        }
        return "share-link.example/app";
    }

    public boolean isAuthActiveForSocialNetwork(String id) {
        // Without an auth socials list every network is allowed
        if (mSettingsModel != null && mSettingsModel.getSharingSettings() != null && mSettingsModel.getSharingSettings().getAuthSocials() != null) {
            for (String snId : mSettingsModel.getSharingSettings().getAuthSocials()) {
                if (snId.equals(id)) return true;
            }
            return false;
        }
        return true;
    }

    public boolean isShareablePackageId(String id, boolean inclDelay) {
        if (isShareEnabled() && id != null && shareableModels() != null) {
            for (ShareableModel sh : mSettingsModel.getSharingSettings().getShareable()) {
                if (id.contains(sh.getId()) && sh.isEnabled()) {
                    if (inclDelay) {
                        // Last share time plus the delay is compared with now in seconds. With a
                        // last share at 1000 and a delay of 3600, sharing becomes active once the
                        // current time exceeds 4600; equality is not enough.
                        long lastShare = SocialNetworkManager.getSharedInstance().getLastShareTime(id) + getShareDelay();
                        if (lastShare < new Date().getTime() / 1000) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The large fallback delay keeps delayed sharing inactive when no shareable list exists.
     */
    public int getShareDelay() {
        return shareableModels() == null ? 9999999 : mSettingsModel.getSharingSettings().getDelay();
    }

    public String getShareTitle() {
        return shareableModels() == null ? "" : mSettingsModel.getSharingSettings().getTitle();
    }

    public String getShareText() {
        return shareableModels() == null ? "" : mSettingsModel.getSharingSettings().getText();
    }

    public boolean isShareEnabled() {
        return shareableModels() == null ? false : mSettingsModel.getSharingSettings().isEnabled();
    }

    public boolean overlaySharing() {
        if (isShareEnabled()) {
            // nextInt(100) yields 0 to 99, so the overlay chance acts as a percentage. A chance of
            // 30 is true about 30% of the time, 0 is never true, and 100 or more is always true.
            if (new Random().nextInt(100) < mSettingsModel.getSharingSettings().getOverlayChance()) return true;
        }
        return false;
    }

    /**
     * A fresh empty list while no model exists.
     */
    public List<String> getEventsWhiteList() {
        return mSettingsModel == null ? new ArrayList<String>() : mSettingsModel.getEventsWhitelist();
    }

    public String getEndpointUrl() {
        return mSettingsModel != null && mSettingsModel.getEndpointUrl() != null ? mSettingsModel.getEndpointUrl() : "https://api-host.example/api/";
    }

    public GameTypeResponseModel[] getGameTypes() {
        // Both branches yield the same field, which is null when the model has no game types.
        return mSettingsModel.gameTypes != null ? mSettingsModel.gameTypes : null;
    }

    /**
     * Returns the stored entry with the same type code, not the argument. The argument is used
     * only for its code.
     */
    public GameTypeResponseModel updateGameType(GameTypeResponseModel gameType) {
        if (mSettingsModel.gameTypes != null) {
            for (GameTypeResponseModel rgt : mSettingsModel.gameTypes) {
                if (rgt.typeCode == gameType.typeCode) {
                    return rgt;
                }
            }
        }
        return null;
    }

    public void setRetryTime(int retryTime) {
        // Negative values are ignored and the previous value is kept.
        if (retryTime >= 0) {
            this.retryTime = retryTime;
        }
    }

    public int getRetryTime() {
        return retryTime;
    }

    public boolean isRatingEnabled() {
        return mSettingsModel != null ? mSettingsModel.isRatingEnabled() : false;
    }

    public ArrayList<String> getEventsBlackList() {
        return mSettingsModel == null ? new ArrayList<String>() : mSettingsModel.getEventsBlacklist();
    }

    /**
     * Collects every entry whose event name is a substring of the given name, so
     * "video_ad_reward_5" matches an entry named "video_ad_reward_". The result is an empty list,
     * never null, when nothing matches.
     */
    public List<AdEventModel> getAdsEvents(String eventName) {
        List<AdEventModel> events = new ArrayList<>();
        if (mSettingsModel != null && eventName != null && mSettingsModel.getAdsEvents() != null) {
            for (AdEventModel ae : mSettingsModel.getAdsEvents()) {
                if (eventName.contains(ae.getEventName())) {
                    events.add(ae);
                }
            }
        }
        return events;
    }


    public long getEventsSendInterval() {
        // Falls back to 1000 while no model exists.
        return mSettingsModel == null ? 1000L : mSettingsModel.eventsInterval;
    }

    /**
     * Posted after every setSettingsModel call, restore and fetch alike, so subscribers can read
     * the getters again.
     */
    public class UpdateSettingsEvent {
    }

    private class MessageEvent {

        public final String message;

        public MessageEvent(String message) {
            this.message = message;
        }
    }
}
