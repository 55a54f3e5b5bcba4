/*
 * Describes one ad event from settings JSON; fields without @SerializedName map by their own
 * names. There are no setters, so values come only from parsing or the defaults. AdsSettingsModel
 * orders these events by index.
 */
package org.torrinex.global.models.network.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdEventModel implements Serializable {

    private String name;
    private boolean blocking;
    private int type;
    /**
     * Defaults of 100 and 0 stay in place when the keys are absent.
     */
    private int chance = 100;
    private int index = 0;
    @SerializedName("can_show_dialog")
    private boolean canShowDialog = false;

    public String getEventName() {
        return this.name;
    }

    public int getIndex() {
        return this.index;
    }

    public int getType() {
        return this.type;
    }

    public int getChance() {
        return this.chance;
    }

    public boolean canShowDialog() {
        return this.canShowDialog;
    }

    public boolean isBlocking() {
        return this.blocking;
    }

}
