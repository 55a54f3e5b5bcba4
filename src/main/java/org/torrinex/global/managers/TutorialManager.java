/*
 * Tracks a tutorial step stored in the USER_PREFERENCES file that only moves forward. Each step
 * that is newly reached is reported as an analytics event named after it. A save takes effect only
 * when settings enable the tutorial and the new step is higher than the stored one.
 */
package org.torrinex.global.managers;

import android.content.Context;
import android.content.SharedPreferences;

import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.events.utils.EventsSender;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.skanwords.CustomApplication;

public class TutorialManager implements EventsSender {

    public static final int TUTORIAL_GAME_CLICKED = 1;
    public static final int TUTORIAL_GAME_START = 3;
    public static final int TUTORIAL_GAME_OPENED = 4;
    public static final int TUTORIAL_NEXT_WORD_CLICKED = 5;
    public static final int TUTORIAL_GAME_CLOSED = 10;
    static final int TUTORIAL_CLOSED = 99;
    private static TutorialManager sharedInstance;

    public static TutorialManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TutorialManager();
        }
        return sharedInstance;
    }

    public void init(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
        int adsRequest = sharedPreferences.getInt("ADS_REQUEST_KEY", 0);
        int tutorialStep = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getInt("TUTORIAL_STEP", 0);
        // A user with ad requests already recorded who has not reached TUTORIAL_GAME_START jumps
        // to TUTORIAL_GAME_CLOSED, skipping the early steps.
        if (adsRequest > 0 && tutorialStep < TUTORIAL_GAME_START) {
            saveTutorialStep(context, TUTORIAL_GAME_CLOSED);
        }
    }

    /**
     * For example, with 4 stored, saving 3 does nothing, while saving 5 stores 5 and sends step_5.
     */
    public void saveTutorialStep(Context context, int step) {
        if (makeTutorialStep(context, step)) {
            context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit().putInt("TUTORIAL_STEP", step).apply();
            EventManager.getInstance().sendCustomEvent(this, "step_" + step, null);
        }
    }

    public boolean makeTutorialStep(Context context, int step) {
        return SettingsManager.getSharedInstance().isTutorialEnabled() && context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getInt("TUTORIAL_STEP", 0) < step;
    }

    @Override
    public String eventSenderName() {
        return getClass().getSimpleName();
    }

    /**
     * Events are tied to the application context, not the caller's.
     */
    @Override
    public Context eventContext() {
        return CustomApplication.getInstance();
    }
}
