/*
 * Holds the daily bonus settings and works out when the next bonus is due, in epoch seconds. The
 * time key is an offset added to timebase, which is captured when the object is constructed. A
 * negative offset means there is no bonus. A stored preference flag overrides all of this and
 * makes the bonus due now. Text getters choose between the server strings and their fallbacks, and
 * hasDailyBonus and timeToBonus both build on getBonusTime.
 */
package org.torrinex.global.models.network.settings;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import org.torrinex.global.managers.PreferencesManager;
import org.torrinex.skanwords.CustomApplication;
import org.torrinex.skanwords.R;

public class DailyBonusSettings implements Serializable {

    @SerializedName("addition_bonus_text")
    private String additionBonusText;
    @SerializedName("local_notification_title")
    private String localNotificationTitle;
    @SerializedName("next_bonus_text")
    private String nextBonusText;
    private boolean doublable = true;
    private boolean extra = false;
    @SerializedName("text")
    private String text = "";
    @SerializedName("double_text")
    private String doubleText = "";
    private boolean auto = true;
    @SerializedName("time")
    private long nextBonusTime = -1;
    /**
     * Set in seconds when the instance is constructed, including when Gson creates it, so the
     * offset counts from parse time.
     */
    private long timebase = new Date().getTime() / 1000;
    @SerializedName("notification_enabled")
    private boolean notificationsEnabled = true;

    public boolean isAuto() {
        return auto;
    }

    public long getBonusTime() {
        // If the DAILY_BONUS_RICHED preference is set, the result is the current second, so
        // timeToBonus gives 0 and hasDailyBonus gives true. Otherwise a negative offset passes
        // through unchanged; for example, timebase 1000 and time 3600 give 4600.
        return PreferencesManager.getSharedInstance().getBoolPref(CustomApplication.getInstance(), "DAILY_BONUS_RICHED") ?
                new Date().getTime() / 1000 :
                nextBonusTime < 0 ? nextBonusTime : (timebase + nextBonusTime);
    }

    public long timeToBonus() {
        // With a due time of 4600 at second 2000 this gives 2600; the result goes negative once
        // the due time has passed.
        return getBonusTime() - new Date().getTime() / 1000;
    }

    public boolean hasDailyBonus() {
        return getBonusTime() >= 0;
    }

    /**
     * Sets the offset from timebase, not an absolute time, and does not move timebase itself.
     */
    public void setBonusTime(int time) {
        this.nextBonusTime = time;
    }

    public boolean isDoublable() {
        return this.doublable;
    }

    public String getBonusText(Context context, boolean notification) {
        // doubleText is used only when the DAILY_BONUS_DOUBLED preference is set and the text is
        // not for a notification.
        return PreferencesManager.getSharedInstance().getBoolPref(context, "DAILY_BONUS_DOUBLED") && !notification ? this.doubleText : this.text;
    }

    public String getLocalNotificationTitle(Context context) {
        return localNotificationTitle == null ? context.getString(R.string.daily_bonus_title) : localNotificationTitle;
    }

    public String getNextBonusText() {
        return nextBonusText == null ? this.text : nextBonusText;
    }

    public String getBonusAdditionText() {
        return additionBonusText;
    }

    /**
     * A new instance keeps nextBonusTime at -1, so hasDailyBonus is false unless the preference
     * flag is set.
     */
    public static DailyBonusSettings getDefault() {
        return new DailyBonusSettings();
    }

    public String getText() {
        return text;
    }

    public boolean isExtra() {
        return extra;
    }

    public boolean notificationsEnabled() {
        return notificationsEnabled;
    }
}
