/*
 * Decides whether to show one server-configured promotional dialog and, if so, which one. The
 * dialog list is restored from preferences by init, replaced and saved again when update's network
 * request succeeds, and filtered by showDialog against timeouts, chance, ad settings, hints,
 * action availability, session count and the daily bonus. A session counter kept in its own
 * preferences file is bumped by each init call and read back when a dialog needs a minimum number
 * of sessions.
 */
package org.torrinex.global.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Date;

import org.torrinex.global.activities.CustomActivity;
import org.torrinex.global.managers.network.NetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.AdsDialogModel;
import org.torrinex.global.models.network.AdsDialogResponseModel;
import org.torrinex.global.utils.Utils;
import org.torrinex.global.widgets.dialogs.AdsDialogFragment;

public class AdsDialogsManager {

    /**
     * Preferences file holding the session counter, separate from the USER_PREFERENCES file that
     * stores the dialog list.
     */
    private String MyPrefs = "AdsDialog";
    private static final String SESSION_COUNT = "session_count";

    private static AdsDialogsManager sharedInstance = null;
    private AdsDialogsManager() {

    }

    /**
     * The single instance is created on the first call and reused after that.
     */
    public static AdsDialogsManager getSharedInstance() {
        if (sharedInstance == null)
            sharedInstance = new AdsDialogsManager();
        return sharedInstance;
    }

    /**
     * Stays null until a saved list is restored or a fetch succeeds, and while it is null
     * showDialog returns false.
     */
    private AdsDialogResponseModel dialogs = null;

    /**
     * Serialises the current list as JSON under ADS_DIALOG_KEY so that restoreDialog can rebuild
     * it on a later launch.
     */
    private void saveDialog(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String json = new Gson().toJson(dialogs);
        editor.putString("ADS_DIALOG_KEY", json);
        editor.apply();
    }

    private void restoreDialog(Context context) {
        SharedPreferences pref = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
        String json = pref.getString("ADS_DIALOG_KEY", null);
        // With no saved JSON, whatever list is already in memory is left as it is.
        if (json != null)
            dialogs = new Gson().fromJson(json, AdsDialogResponseModel.class);
    }

    /**
     * Each call counts as one session, so the session-count filter depends on how often this runs.
     */
    public void init(Context context) {
        restoreDialog(context);
        incrSessionsCount(context);
    }

    public void update(final Context context) {
        NetworkManager.getSharedInstance().requestAdsDialog(context, new NetworkManager.NetworkRequestObserver<AdsDialogResponseModel>(AdsDialogResponseModel.class) {
            @Override
            public void onComplete(AdsDialogResponseModel responseObject) {
                dialogs = responseObject;
                saveDialog(context);
            }

            @Override
            public void onFail(Error error) {

            }
        });
    }

    /**
     * Goes through the dialogs in list order and shows only the first one that passes every
     * filter, returning true when a dialog is shown.
     */
    public boolean showDialog(Context context) {
        if (dialogs == null)
            return false;
        if (!(context instanceof CustomActivity))
            return false;

        CustomActivity activity = (CustomActivity) context;
        for (AdsDialogModel adsDialogModel : dialogs.getDialogs()) {
            if (!adsDialogModel.isVisible())
                continue;
            if (!Utils.checkChance(adsDialogModel.getChance()))
                continue;
            long lastShownTime = PreferencesManager.getSharedInstance().getLongPref(activity, "LAST_ADS_DIALOG_SHOW_TIME_" + adsDialogModel.getId());
            long deltaT = new Date().getTime() - lastShownTime;
            // Timeout is in seconds: with 3600 a dialog shown 30 minutes ago is skipped until a
            // full hour has passed.
            if (deltaT < adsDialogModel.getTimeout() * 1000L)
                continue;
            if (adsDialogModel.isAsAds() && !AdsManager.getSharedInstance().getAdsSettings().isAdsEnabled())
                continue;
            // A negative minHints turns this check off; with minHints 5, a user holding 6 hints is
            // skipped.
            if (adsDialogModel.getMinHints() >= 0 &&
                    UserManager.getSharedInstance().getUserHintsCount() > adsDialogModel.getMinHints())
                continue;
            if (adsDialogModel.getAction().getType().equals("video") && !AdsManager.getSharedInstance().videoAdAvailable())
                continue;
            if (adsDialogModel.getAction().getType().equals("share") && !SettingsManager.getSharedInstance().isSharingActive(true))
                continue;
            if (adsDialogModel.getAction().getType().equals("auth") && UserManager.getSharedInstance().getSocialUser() != null)
                continue;
            if (adsDialogModel.getAction().getType().equals("shop") && null == ShopManager.getSharedInstance().getSkuForProductId(adsDialogModel.getAction().getProduct()))
                continue;
            if (adsDialogModel.getAction().getType().equals("game") && null == SettingsManager.getSharedInstance().getGameType(adsDialogModel.getAction().getCode()))
                continue;
            if (!checkIfSessionMatches(activity, adsDialogModel.getMinSessionsCount()))
                continue;
            // skip when the daily bonus is due within a minute
            if (SettingsManager.getSharedInstance().getDailyBonusSettings().hasDailyBonus()) {
                long timeNow = new Date().getTime() / 1000;
                long delta = SettingsManager.getSharedInstance().getDailyBonusSettings().getBonusTime() - timeNow;
                // Bonus time is in epoch seconds; a bonus time already in the past also gives
                // delta below 60, so the dialog is skipped.
                if (delta < 60)
                    continue;
            }
            
            // The show time is stored before the dialog appears, so the timeout begins counting
            // from this call.
            PreferencesManager.getSharedInstance().setLongPref(activity, "LAST_ADS_DIALOG_SHOW_TIME_" + adsDialogModel.getId(), new Date().getTime());
            AdsDialogFragment dialogFragment = new AdsDialogFragment().
                    setType(AdsDialogFragment.DialogType.SERVER_ADS).
                    setAdsDialogModel(adsDialogModel);
            dialogFragment.show(activity.getFragmentManager(), "ads_dialog");
            return true;
        }

        return false;
    }

    /**
     * A value of 1 always matches; otherwise the stored count must reach the minimum, for example
     * minimum 3 with count 2 gives false.
     */
    private boolean checkIfSessionMatches(Context context, int minSessionsCount) {
        if (minSessionsCount == 1)
            return true;
        SharedPreferences sharedpreferences = context.getSharedPreferences(MyPrefs, Context.MODE_PRIVATE);
        int session_count = sharedpreferences.getInt(SESSION_COUNT, 1);
        if (minSessionsCount <= session_count) {
            return true;
        }
        return false;
    }

    private void incrSessionsCount(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(MyPrefs, Context.MODE_PRIVATE);
        // Starts from 0, so the first init stores 1, which matches the default of 1 used when the
        // count is read.
        int session_count = sharedpreferences.getInt(SESSION_COUNT, 0);
        sharedpreferences.edit().putInt(SESSION_COUNT, session_count + 1).apply();
    }
}
