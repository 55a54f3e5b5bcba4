/*
 * Adds a user, a progress list read from "games_progress" and an "update_progress" flag to the
 * shared response fields. The list has no initializer, so it is null when the key is missing, and
 * getProgressModels returns the list itself.
 */
package org.torrinex.global.models.network;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.torrinex.global.models.ProgressModel;

public class UserStatResponseModel extends BaseResponseModel {
    @SerializedName("user")
    UserModel user;
    @SerializedName("games_progress")
    ArrayList<ProgressModel.ProgressSyncModel> progressModels;
    @SerializedName("update_progress")
    boolean updateProgress;

    public UserModel getUser() {
        return user;
    }

    public boolean isUpdateProgress() {
        return updateProgress;
    }

    public ArrayList<ProgressModel.ProgressSyncModel> getProgressModels() {
        return progressModels;
    }
}
