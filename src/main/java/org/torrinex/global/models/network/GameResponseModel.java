package org.torrinex.global.models.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One game as the server sends it: data is the game's own JSON, kept as a string and handed to
 * GameModel.setRawData. type is "cross" or "scan".
 */
public class GameResponseModel implements Serializable {
    @SerializedName("id")
    public String id;
    @SerializedName("type")
    public String type;
    @SerializedName("data")
    public String data;
    @SerializedName("type_code")
    public int typeCode;
    @SerializedName("deletable")
    private boolean deletable = true;

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }
}
