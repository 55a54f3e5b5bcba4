package org.torrinex.global.models.network.social;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user signed in through a social network ("vk", "fb" or "gp"). dbUserId is the server's user
 * id for this account, filled in by the login_social answer.
 */
public class SocialUserModel implements Serializable {
    @SerializedName("name")
    private String fullName;
    @SerializedName("network_id")
    private String networkId;
    @SerializedName("email")
    private String email;
    @SerializedName("id")
    private String id;
    @SerializedName("avatar_url")
    private String avatarUrl;
    @SerializedName("db_user_id")
    private String dbUserId;

    public SocialUserModel(String fullName, String networkId, String email) {
        this.fullName = fullName;
        this.networkId = networkId;
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getFullName() {
        return fullName;
    }

    public String getNetworkId() {
        return networkId;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDbUserId() {
        return dbUserId;
    }
}
