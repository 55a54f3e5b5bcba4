/*
 * Trivia settings from the network response, filled by Gson from the annotated keys (enabled by
 * its field name) and read through getters only. They cover pack cost, banner and interstitial
 * settings, answer timing, hint cost, frequency and bonus, a second-chance flag, and bot-ad text
 * and address.
 */
package org.torrinex.global.models.network.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TriviaSettingsModel implements Serializable {
    @SerializedName("pack_cost")
    int cost;
    boolean enabled;
    @SerializedName("banner_enabled")
    boolean bannerEnabled;
    @SerializedName("interstitial_interval")
    int interstitialInterval;
    @SerializedName("new_ind")
    boolean newIndicator;
    @SerializedName("time_for_answer")
    int timeForAnswer;
    /**
     * Gson runs the implicit constructor first, so 6 survives when the response lacks hints_every.
     * Every other number here falls back to 0 and every string to null.
     */
    @SerializedName("hints_every")
    int hintsEvery = 6;

    @SerializedName("hint_cost")
    int hintCost;

    @SerializedName("hints_bonus")
    int hintsBonus;

    @SerializedName("show_bot_ad")
    String showBotAd;

    @SerializedName("marathon_text")
    String marathonText;

    @SerializedName("show_bot_ad_url")
    String showBotAdUrl;

    @SerializedName("has_second_chance")
    private boolean hasSecondChance;

    public int getCost() {
        return cost;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isBannerEnabled() {
        return bannerEnabled;
    }

    public int getInterstitialInterval() {
        return interstitialInterval;
    }

    public boolean isNewIndicator() {
        return newIndicator;
    }

    public int getTimeForAnswer() {
        return timeForAnswer;
    }

    public int getHintsEvery() {
        return hintsEvery;
    }

    public int getHintCost() {
        return hintCost;
    }

    public int getHintsBonus() {
        return hintsBonus;
    }

    public boolean hasSecondChance() {
        return hasSecondChance;
    }

    /**
     * Returns the raw show_bot_ad string, not a boolean.
     */
    public String showBotAd() {
        return showBotAd;
    }

    public String getMarathonText() {
        return marathonText;
    }

    public String getShowBotAdUrl() {
        return showBotAdUrl;
    }
}
