/*
 * Describes one ads dialog as Gson fills it from the server. Keys map through @SerializedName,
 * while timeout, message, index and chance map by field name. With the implicit no-argument
 * constructor, a missing key keeps its initializer: five minimum sessions, chance 30, minHints -1
 * and not visible. setTitle and setAction return this so calls can be chained. index sets the
 * order that AdsDialogResponseModel gives the dialogs.
 */
package org.torrinex.global.models.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdsDialogModel implements Serializable {

    @SerializedName("title")
    private String title = "";
    @SerializedName("dialog_id")
    private String id = "";
    @SerializedName("min_sessions_count")
    private int minSessionsCount = 5;
    private long timeout = 0;
    @SerializedName("image_url")
    private String imageUrl = null;
    @SerializedName("visible")
    private boolean visible = false;
    @SerializedName("action")
    private AdsActionModel action = null;
    @SerializedName("as_ads")
    private boolean asAds = false;
    private String message;
    private int index;
    private int chance = 30;
    @SerializedName("min_hints")
    private int minHints = -1;

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isVisible() {
        return visible;
    }

    public AdsActionModel getAction() {
        return action;
    }

    public int getMinSessionsCount() {
        return minSessionsCount;
    }

    public AdsDialogModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public AdsDialogModel setAction(AdsActionModel action) {
        this.action = action;
        return this;
    }

    public boolean isAsAds() {
        return asAds;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getMessage() {
        return message;
    }

    public int getIndex() {
        return index;
    }

    public int getChance() {
        return chance;
    }

    public int getMinHints() {
        return minHints;
    }
}
