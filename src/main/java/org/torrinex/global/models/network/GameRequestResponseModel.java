/*
 * Adds a games array and a user object, read from the "games" and "user" keys, to the shared
 * response fields.
 */
package org.torrinex.global.models.network;

import com.google.gson.annotations.SerializedName;

public class GameRequestResponseModel extends BaseResponseModel {
    @SerializedName("games")
    public GameResponseModel [] games;
    @SerializedName("user")
    public UserModel user;
}
