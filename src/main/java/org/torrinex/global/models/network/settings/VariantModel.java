/*
 * Cost, count, ads flag and win prize for one difficulty variant, as public fields that Gson
 * fills, with win_prize taken by its annotation.
 */
package org.torrinex.global.models.network.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VariantModel implements Serializable{

    public int cost;
    public int count;
    public boolean ads;

    @SerializedName("win_prize")
    public int winPrize;
}
