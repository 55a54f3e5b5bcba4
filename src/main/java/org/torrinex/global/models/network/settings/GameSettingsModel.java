/*
 * Maps the game block of the settings reply: costs per difficulty, the number of ad hints, reward
 * amounts and prize texts. Missing numeric keys read as 0, except ad_hints_count, which defaults
 * to 1. Only the keyword prize text is turned from null into an empty string; the other texts can
 * come back null.
 */
package org.torrinex.global.models.network.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GameSettingsModel implements Serializable {
    @SerializedName("game_cost_easy")
    private int mGameCostEasy;

    @SerializedName("game_cost_medium")
    private int mGameCostMedium;

    @SerializedName("game_cost_hard")
    private int mGameCostHard;

    /**
     * Default of 1 applies when ad_hints_count is absent.
     */
    @SerializedName("ad_hints_count")
    private int mAdsHints = 1;

    @SerializedName("ad_reward_text")
    private String mRewardPrizeText;

    @SerializedName("keyword_reward")
    private int mKeywordReward;

    public int getEasyGameCost() {
        return mGameCostEasy;
    }

    public int getMediumGameCost() {
        return mGameCostMedium;
    }

    public int getHardGameCost() {
        return mGameCostHard;
    }

    @SerializedName("win_text")
    private String mWinText;

    public String getWinningPrizeText() {
        return mWinText;
    }

    public String getRewardVideoPrizeText() {
        return mRewardPrizeText;
    }

    public int getAdsHints() {
        return mAdsHints;
    }

    @SerializedName("keyword_reward_text")
    private String mKeywordRewardText;

    public String getKeywordPrizeText() {
        // Returns an empty string rather than null when the key is missing.
        return mKeywordRewardText == null ? "" : mKeywordRewardText;
    }

    public int getKeywordPrize() {
        return mKeywordReward;
    }
}
