/*
 * Carries the ad requirement block nested under the ads settings: ad type codes, offline and
 * internet flags, texts, and two no-ads times. AdsSettingsModel reads the no-ads times through its
 * own getters. Missing numeric keys leave 0, or the defaults of 2 and 1 for the type codes.
 */
package org.torrinex.global.models.network.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdsRequireModel implements Serializable {

    @SerializedName("ads_type")
    int adsType = 2;
    @SerializedName("ads_alt_type")
    int adsAltType = 1;
    @SerializedName("block_offline")
    private boolean blockOffline;
    @SerializedName("internet_required")
    private boolean internetRequired;

    /**
     * Read through AdsSettingsModel.getNoVideoAdsTime, which returns 0 when this whole block is
     * absent.
     */
    @SerializedName("no_video_ads_time")
    int mNoVideoAdsTime;

    public int getNoVideoAdsTime() {
        return mNoVideoAdsTime;
    }

    @SerializedName("no_int_ads_time")
    int mNoIntAdsTime;

    public int getNoIntAdsTime() {
        return mNoIntAdsTime;
    }

    String title;
    String description;
    /**
     * The default text stays when the JSON omits the key.
     */
    @SerializedName("description_internet")
    String descriptionInternet = "Вам нужен интернет";
    ShopProductResponseModel product;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionInternet() {
        return descriptionInternet;
    }

    public ShopProductResponseModel getProduct() {
        return product;
    }

    public int getAdsType() {
        return adsType;
    }

    public int getAdsAltType() {
        return adsAltType;
    }

    public boolean blockOffline() {
        return blockOffline;
    }

    public boolean isInternetRequired() {
        return internetRequired;
    }
}
