/*
 * Holds one rating table entry; Gson fills the fields by name, with avatar_url mapped to
 * avatarUrl, while the constructor builds an entry in code and setId adds the id afterwards.
 */
package org.torrinex.global.models.network.rating;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One row of a rating table. id is the player's server user id.
 */
public class RatingUserModel implements Serializable {
    String name;
    int points;
    int place;
    @SerializedName("avatar_url")
    String avatarUrl;
    String id;

    public RatingUserModel(String name, int points, int place, String avatarUrl) {
        this.name = name;
        this.points = points;
        this.place = place;
        this.avatarUrl = avatarUrl;
    }

    /**
     * Returns this so the call can be chained right after the constructor.
     */
    public RatingUserModel setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPoints() {
        return points;
    }

    public int getPlace() {
        return place;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
