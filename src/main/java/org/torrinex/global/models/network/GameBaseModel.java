/*
 * Describes a game by type, level and count. The JSON key "level" maps to the difficulty field,
 * which getLevel returns. setId and setPremium return this so calls can be chained; neither value
 * has a getter here.
 */
package org.torrinex.global.models.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GameBaseModel implements Serializable {
    @SerializedName("type")
    private int type = 0;
    @SerializedName("level")
    private int difficulty = 1;
    @SerializedName("count")
    private int count = 0;
    private boolean premium = false;
    private String id = null;

    public GameBaseModel(int type, int level, int count) {
        this.type = type;
        this.difficulty = level;
        this.count = count;
    }

    public int getType() {
        return type;
    }

    public int getLevel() {
        return difficulty;
    }

    public int getCount() {
        return count;
    }

    public GameBaseModel setId(String id) {
        this.id = id;
        return this;
    }

    public GameBaseModel setPremium(boolean premium) {
        this.premium = premium;
        return this;
    }
}
