/*
 * Maps the sharing block of the settings reply: an enable flag, share targets, texts, overlay
 * chance, delay, auth networks, and a prefix and URL with defaults. The getters return fields
 * unchanged. mShareable and authSocials stay null when their keys are absent, and the numbers read
 * as 0.
 */
package org.torrinex.global.models.network.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SharingSettingsModel implements Serializable {
    @SerializedName("enabled")
    boolean mEnabled;

    @SerializedName("shareable")
    ShareableModel[] mShareable;

    @SerializedName("title")
    String mTitle;

    @SerializedName("text")
    private String mText;

    @SerializedName("overlay_chance")
    int mOverlayChance;

    private int delay;

    @SerializedName("auth_socials")
    ArrayList<String> authSocials = null;

    /**
     * The prefix and URL defaults apply when their keys are missing.
     */
    @SerializedName("sharing_prefix")
    private String sharingPrefix = "Сканворды - ";

    @SerializedName("sharing_url")
    private String sharingUrl = "share.example/app";

    public boolean isEnabled() {
        return mEnabled;
    }

    public ShareableModel[] getShareable() {
        return mShareable;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public int getOverlayChance() {
        return mOverlayChance;
    }

    public int getDelay() {
        return this.delay;
    }

    public ArrayList<String> getAuthSocials() {
        return authSocials;
    }

    public String getSharingPrefix() {
        return this.sharingPrefix;
    }

    public String getSharingUrl() {
        return this.sharingUrl;
    }
}
