/*
 * Maps the ads block of the settings reply: on/off flags, counts and intervals, ad unit ids, ad
 * events and a nested AdsRequireModel. Most getters return the raw field. getIngameTimerInterval
 * scales seconds to milliseconds, the no-ads times fall back to 0 when require is absent, and
 * getAdsEvents sorts the stored event list before returning it. SettingsResponseModel exposes the
 * events to other packages.
 */
package org.torrinex.global.models.network.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class AdsSettingsModel implements Serializable {

    @SerializedName("ads_enabled")
    boolean mAdsEnabled = true;

    @SerializedName("menu_ads_enabled")
    boolean menuAdsEnabled = true;

    @SerializedName("ads_start_offset")
    int mAdsStartOffset;

    @SerializedName("ads_interval")
    int mAdsInterval;

    @SerializedName("ads_time_interval")
    int mAdsTimeInterval;

    @SerializedName("ads_delay")
    int mAdsDelay;

    /**
     * The JSON key says banner, but the value is returned as the in-game timer interval.
     */
    @SerializedName("ads_banner_interval")
    int mIngameAdsInterval;

    @SerializedName("game_start_interstitial_unit_id")
    String mGameStartInterstitialUnitId;

    @SerializedName("game_interstitial_unit_id")
    String mGameInterstitialUnitId;

    /**
     * Both banner ids keep these default strings when the keys are missing.
     */
    @SerializedName("large_banners_unit_id")
    String largeBannerUnitId = "YOUR_BANNER_AD_UNIT_ID";

    @SerializedName("banners_unit_id")
    String bannerUnitId = "YOUR_BANNER_AD_UNIT_ID";

    @SerializedName("show_banner")
    boolean showBanner = true;

    @SerializedName("reward_video_unit_id")
    String mRewardedVideoUnitId;

    @SerializedName("ad_events")
    private List<AdEventModel> adsEvents;

    @SerializedName("banner_description_text")
    private String bannerDescriptionText;

    @SerializedName("require")
    AdsRequireModel require;

    @SerializedName("product_id")
    private String productId = "subscription.01";

    /**
     * Default of 5 when banner_close_in is absent.
     */
    @SerializedName("banner_close_in")
    private int bannerCloseIn = 5;

    public boolean isAdsEnabled() {
        return mAdsEnabled;
    }

    public int getAdsStartOffset() {
        return mAdsStartOffset;
    }

    public int getAdsInterval() {
        return mAdsInterval;
    }

    public long getIngameTimerInterval() {
        // Multiplies seconds by 1000, e.g. 30 becomes 30000 milliseconds; with the default 0 the
        // result is 0.
        return mIngameAdsInterval * 1000;
    }

    public int getAdsTimeInterval() {
        return mAdsTimeInterval;
    }

    public String getGameStartInterstitialUnitId() {
        return mGameStartInterstitialUnitId;
    }

    public String getGameInterstitialUnitId() {
        return mGameInterstitialUnitId;
    }

    public String getBannerUnitId() {
        return bannerUnitId;
    }

    public String getLargeBannerUnitId() {
        return largeBannerUnitId;
    }

    public boolean showBanner() {
        return showBanner;
    }

    public String getRewardedVideoUnitId() {
        return mRewardedVideoUnitId;
    }

    public int getBannerCloseIn() {
        return bannerCloseIn;
    }

    public int getNoVideoAdsTime() {
        // Returns 0 both when require is missing and when it lacks the key.
        return require != null ? require.getNoVideoAdsTime() : 0;
    }

    public int getNoIntAdsTime() {
        return require != null ? require.getNoIntAdsTime() : 0;
    }

    public int getAdsDelay() {
        return mAdsDelay;
    }

    public AdsRequireModel getRequire() {
        return require;
    }

    /**
     * Package-private and reached through SettingsResponseModel.getAdsEvents. It returns null when
     * the JSON had no ad_events.
     */
    List<AdEventModel> getAdsEvents() {
        if (adsEvents == null)
            return null;
        // highest index first
        Collections.sort(adsEvents, (adEventModel, other) -> {
            return adEventModel.getIndex() > other.getIndex() ? -1 : other.getIndex() > adEventModel.getIndex() ? 1 : 0;
        });
        return adsEvents;
    }

    public String getBannerDescriptionText() {
        return bannerDescriptionText;
    }

    public String productId() {
        return productId;
    }
}
