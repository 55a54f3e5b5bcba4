/*
 * Adds a user object and a games array, read from the "user" and "games" keys, to the shared
 * response fields.
 */
package org.torrinex.global.models.network;

import com.google.gson.annotations.SerializedName;

public class InitResponseModel extends BaseResponseModel {
    @SerializedName("user")
    public UserModel user;
    @SerializedName("games")
    public GameResponseModel [] games;
}
