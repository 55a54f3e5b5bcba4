/*
 * Top-level shop response as Gson maps it: an array of ShopProductResponseModel entries, an
 * emergency count, a description and a video shop icon address, all read-only.
 */
package org.torrinex.global.models.network.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShopResponseModel implements Serializable {
    /**
     * Has no annotation, so Gson fills it from the products key; it stays null when the response
     * omits that key.
     */
    ShopProductResponseModel[] products;
    @SerializedName("emergency_count")
    int emergencyCount;
    String description;
    @SerializedName("video_shop_icon_url")
    String videoShopIcon;

    public ShopProductResponseModel[] getProducts() {
        return products;
    }

    public int getEmergencyCount() {
        return emergencyCount;
    }

    public String getDescription() {
        return description;
    }

    public String getVideoShopIcon() {
        return videoShopIcon;
    }
}
