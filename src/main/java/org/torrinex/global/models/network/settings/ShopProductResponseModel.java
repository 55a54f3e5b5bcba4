/*
 * Holds one shop product as Gson builds it from a network response: each annotated field takes the
 * JSON key named in its annotation, and duration and owned take their own field names. Getters
 * expose the values read-only, except the owned flag, which setOwned can change after parsing. The
 * class is Serializable, so the whole object, including its games list, can go through Java
 * serialization.
 */
package org.torrinex.global.models.network.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import org.torrinex.global.models.network.GameBaseModel;

public class ShopProductResponseModel implements Serializable {
    @SerializedName("product_id")
    String productId;
    @SerializedName("product_description")
    String ProductDescription;
    @SerializedName("product_name")
    String productName;
    @SerializedName("product_count")
    int productCount;
    @SerializedName("default")
    boolean isDefault;
    @SerializedName("visible")
    boolean isVisible;
    @SerializedName("shop_image_url")
    private String productShopImageUrl;
    @SerializedName("purchase_complete_message")
    String message;
    @SerializedName("consumable")
    boolean isConsumable = true;
    String duration = "";
    @SerializedName("purchaseToken")
    String token = "";
    @SerializedName("games")
    private ArrayList<GameBaseModel> games = null;
    private boolean owned;

    public String getToken() {
        return token;
    }

    public String getDuration() {
        return duration;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDescription() {
        return ProductDescription;
    }

    public int getProductCount() {
        return productCount;
    }

    public ArrayList<GameBaseModel> getGames() {
        return games;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isConsumable() {
        return isConsumable;
    }

    public String getMessage() {
        return message;
    }

    public String getProductShopImageUrl() {
        return productShopImageUrl;
    }

    public boolean isOwned() {
        return owned;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }
}
