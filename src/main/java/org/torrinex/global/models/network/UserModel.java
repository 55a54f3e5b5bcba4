/*
 * Models the user profile that Gson reads from snake_case keys. isPremium compares premium_end
 * with the current time. premiumIds defaults to an empty list, while gamesIds and daily stay null
 * when absent. temp and the nested daily classes map by field name where they have no annotation.
 */
package org.torrinex.global.models.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserModel implements Serializable {

    @SerializedName("games_ids")
    List<String> gamesIds;
    @SerializedName("premium_ids")
    List<String> premiumIds = new ArrayList<>();
    @SerializedName("premium_end")
    private long premiumEnd = 0;
    @SerializedName("hints_count")
    public int hintsCount;
    @SerializedName("_id")
    public String id;
    @SerializedName("update")
    public boolean update = false;
    @SerializedName("user_num")
    public int number;
    private DailyModel daily;
    public boolean temp = false;

    public boolean isPremium(){
        // The comparison is strict, so premium ends at exactly premiumEnd. The value must be in
        // milliseconds since the epoch, the scale Date.getTime uses; the default 0 always gives
        // false.
        return premiumEnd > new Date().getTime();
    }

    public List<String> getGamesIds() {
        return gamesIds;
    }

    public List<String> getPremiumIds() {
        return premiumIds;
    }

    public long getPremiumEnd() {
        return premiumEnd;
    }

    public DailyModel getDaily() {
        return daily;
    }

    /**
     * This and the nested daily model are static nested classes, so Gson builds them through their
     * constructors and missing lists default to empty. Both are Serializable with the user.
     */
    public static class DailyModel implements Serializable{
        public static class CurrentDailyModel implements Serializable{
            /**
             * Has no initializer, so it stays 0 when the key is absent.
             */
            long date;
            @SerializedName("games_ids")
            List<String> gamesIds = new ArrayList<>();

            public long getDate() {
                return date;
            }

            public List<String> getGamesIds() {
                return gamesIds;
            }
        }

        @SerializedName("prev_games_ids")
        List<String> prevGamesIds = new ArrayList<>();
        /**
         * Has no initializer and stays null when the server sends no current daily block.
         */
        CurrentDailyModel current;
        /**
         * Reads its own "update" key inside the daily object, separate from the user-level update
         * flag.
         */
        @SerializedName("update")
        boolean forceUpdate = false;

        public boolean isForceUpdate() {
            return forceUpdate;
        }

        public List<String> getPrevGamesIds() {
            return prevGamesIds;
        }

        public CurrentDailyModel getCurrent() {
            return current;
        }
    }
}
