/*
 * Adds the "purchases" array of shop product entries. getPurchases returns that array itself,
 * which is null when the key is absent.
 */
package org.torrinex.global.models.network;

import com.google.gson.annotations.SerializedName;

import org.torrinex.global.models.network.settings.ShopProductResponseModel;

public class PurchaseResponseModel extends BaseResponseModel {
    @SerializedName("purchases")
    private ShopProductResponseModel [] purchases;


    public ShopProductResponseModel [] getPurchases() {
        return purchases;
    }
}
