/*
 * Holds the fields every server response shares: a server message, a completion flag and a reward.
 * complete and reward are package-private and map by their own field names.
 */
package org.torrinex.global.models.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.torrinex.global.managers.AdsManager;

public class BaseResponseModel implements Serializable {
    @SerializedName("server_message")
    public String serverMessage = null;
    boolean complete;
    AdsManager.Reward reward = null;

    public boolean isComplete() {
        return complete;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public AdsManager.Reward getReward() {
        return reward;
    }
}
