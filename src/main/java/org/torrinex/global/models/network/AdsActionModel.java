/*
 * Holds the action attached to an ads dialog, filled by Gson from snake_case keys through
 * @SerializedName, while url and code map by field name. The class has only the implicit
 * no-argument constructor, so the initializers give defaults when a key is missing: button "Ok",
 * type "info", an empty url and zero hints. It has getters only.
 */
package org.torrinex.global.models.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdsActionModel implements Serializable {

    @SerializedName("button_title")
    private String buttonTitle = "Ok";
    @SerializedName("type")
    private String type = "info";
    @SerializedName("product")
    private String product = null;
    @SerializedName("hints_count")
    private int hintsCount = 0;
    @SerializedName("games")
    private GameBaseModel [] games = null;
    private String url = "";
    private int code;
    @SerializedName("ads_disable")
    private int adsDisable;

    public String getButtonTitle() {
        return buttonTitle;
    }

    public String getType() {
        return type;
    }

    public String getProduct() {
        return product;
    }

    public int getHintsCount() {
        return hintsCount;
    }

    public GameBaseModel[] getGames() {
        return games;
    }

    public String getUrl() {
        return url;
    }

    public int getCode() {
        return code;
    }

    public int getAdsDisable() {
        return adsDisable;
    }
}
