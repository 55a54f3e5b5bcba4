/*
 * Adds only a games array, read from the "games" key, to the shared response fields.
 */
package org.torrinex.global.models.network;

import com.google.gson.annotations.SerializedName;

public class FreeGamesResponseModel extends BaseResponseModel {
    @SerializedName("games")
    public GameResponseModel [] games;
}
