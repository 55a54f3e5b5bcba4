/*
 * Top-level settings reply, layered on BaseResponseModel, that gathers the nested ads, trivia,
 * daily bonus, user, game, shop and sharing models. It also holds URLs and scalar switches with
 * defaults. Some getters replace a missing value: the event lists and the daily bonus get fresh
 * defaults. getAdsEvents forwards to AdsSettingsModel, which sorts the event list in place.
 */
package org.torrinex.global.models.network.settings;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.torrinex.global.models.network.BaseResponseModel;
import org.torrinex.global.models.network.UserModel;

public class SettingsResponseModel extends BaseResponseModel {

    @SerializedName("cdn_url")
    String cdnUrl;

    @SerializedName("endpoint_url")
    String endpointUrl;

    @SerializedName("files_url")
    String filesUrl;

    @SerializedName("ads")
    AdsSettingsModel mAdsSettings;

    @SerializedName("trivia")
    TriviaSettingsModel triviaSettings;

    @SerializedName("events_whitelist")
    ArrayList<String> mEventsWhitelist;

    @SerializedName("events_blacklist")
    ArrayList<String> mEventsBlacklist;

    @SerializedName("daily_bonus")
    private DailyBonusSettings mDailyBonusSettings;

    @SerializedName("user")
    private UserModel user;

    @SerializedName("game")
    private GameSettingsModel mGameSettings;

    @SerializedName("shop")
    ShopResponseModel mShopSettings;

    @SerializedName("sharing")
    SharingSettingsModel mSharingSettings;

    @SerializedName("report")
    private boolean reportEvents = true;

    /**
     * Public, with a default of 6000 when events_interval is absent.
     */
    @SerializedName("events_interval")
    public int eventsInterval = 6000;

    @SerializedName("rate_sessions_count")
    int mRateSessionsCount;

    @SerializedName("app_updater")
    private boolean appUpdater = true;

    @SerializedName("app_updater_every")
    private int appUpdaterEvery = 3;

    /**
     * Returned by getDailyBonusMaxDelay; defaults to 5.
     */
    @SerializedName("max_delay")
    private int mMaxDelay =5;

    @SerializedName("auth_bonus")
    private int authBonus =0;

    @SerializedName("sharing_bonus")
    private int sharingBonus =0;

    /**
     * Stays null when game_types is absent.
     */
    @SerializedName("game_types")
    public GameTypeResponseModel[] gameTypes;

    /**
     * Keeps -1 when games_cost is missing.
     */
    @SerializedName("games_cost")
    private int gamesCost = -1;

    @SerializedName("rating_enabled")
    private boolean ratingEnabled = false;

    @SerializedName("tutorial_enabled")
    private boolean tutorialEnabled = true;

    public boolean isTutorialEnabled() {
        return tutorialEnabled;
    }

    public boolean isRatingEnabled() {
        return ratingEnabled;
    }

    public int getGamesCost() {
        return gamesCost;
    }

    public int getDailyBonusMaxDelay() {
        return mMaxDelay;
    }

    public boolean isAppUpdater() {
        return appUpdater;
    }

    public int getAppUpdaterEvery() {
        return appUpdaterEvery;
    }

    public int getRateSessionsCount() {
        return mRateSessionsCount;
    }

    public AdsSettingsModel getAdsSettings() {
        return mAdsSettings;
    }

    public TriviaSettingsModel getTriviaSettings() {
        return triviaSettings;
    }

    public ArrayList<String> getEventsWhitelist() {
        // A missing list yields a new empty list on each call, so additions to it are not stored.
        return mEventsWhitelist == null ? new ArrayList<String>() : mEventsWhitelist;
    }

    public UserModel getUser() {
        return user;
    }

    public GameSettingsModel getGameSettings() {
        return mGameSettings;
    }

    public DailyBonusSettings getDailyBonusSettings() {
        // Without a daily_bonus block, each call builds a new default whose timebase is the moment
        // of that call.
        return mDailyBonusSettings == null ? DailyBonusSettings.getDefault() : mDailyBonusSettings;
    }

    public String getEndpointUrl() {
        return this.endpointUrl;
    }

    public String getFilesUrl() {
        return this.filesUrl;
    }

    public String getCdnUrl() {
        return this.cdnUrl;
    }

    /**
     * filesUrl is the only URL with a setter; it overwrites the parsed value.
     */
    public void setFilesUrl(String filesUrl) {
        this.filesUrl = filesUrl;
    }


    public ShopResponseModel getShopSettings() {
        return this.mShopSettings;
    }


    public boolean reportEvents() {
        return this.reportEvents;
    }

    public SharingSettingsModel getSharingSettings() {
        return this.mSharingSettings;
    }

    public int getAuthBonus() {
        return authBonus;
    }

    public int getSharingBonus() {
        return sharingBonus;
    }

    public ArrayList<String> getEventsBlacklist() {
        return mEventsBlacklist == null ? new ArrayList<String>() : mEventsBlacklist;
    }

    public List<AdEventModel> getAdsEvents() {
        // Gives an empty list when the ads block is missing, but null when ads exist without
        // ad_events, following AdsSettingsModel.
        return getAdsSettings() != null ? getAdsSettings().getAdsEvents() : new ArrayList<AdEventModel>();
    }

}
