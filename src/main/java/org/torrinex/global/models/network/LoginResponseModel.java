/*
 * Adds a token, a user and a social user read from "social_user" to the shared response fields;
 * each stays null when its key is absent.
 */
package org.torrinex.global.models.network;

import com.google.gson.annotations.SerializedName;

import org.torrinex.global.models.network.social.SocialUserModel;

public class LoginResponseModel extends BaseResponseModel {
    public String token = null;
    public UserModel user = null;
    @SerializedName("social_user")
    public SocialUserModel socialUser = null;
}
