/*
 * Builds a dialog, 86% of the screen wide, that prices unlocking one game in hints, taking the
 * price from the settings for the game's type and level. On the unlock button it either spends the
 * hints through the game manager or sends the user to the shop.
 */
package org.torrinex.global.widgets.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.torrinex.global.managers.GameManager;
import org.torrinex.global.managers.ShopManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.events.utils.EventsDialog;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.utils.Paints;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.R;

/**
 * Dialog offering to unlock a locked game for hints; the game must be set with forGame before the
 * dialog is created.
 */
public class GameLockedDialog extends EventsDialog {
    private ProgressModel progressModel;
    private int cost;
    private DisplayMetrics displaymetrics = new DisplayMetrics();

    /**
     * The context is cast to Activity both to be the owner, whose getString builds the labels, and
     * to read the display size, so any other kind of context throws ClassCastException.
     */
    GameLockedDialog(@NonNull Context context) {
        super(context);
        setOwnerActivity((Activity) context);
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_locked_dialog_view);
        ViewGroup.LayoutParams params = findViewById(R.id.dialog_view_container).getLayoutParams();
        // A 1080-pixel-wide screen gives 1080 * 0.86 = 928.8, which the cast truncates to 928
        // pixels.
        params.width = (int) (displaymetrics.widthPixels * 0.86);
        findViewById(R.id.dialog_view_container).setLayoutParams(params);
        ((TextView) findViewById(R.id.dialog_title_text_view)).setTypeface(Paints.getFont(2));
        ((TextView) findViewById(R.id.dialog_message_text_view)).setTypeface(Paints.getFont(2));
        ((Button) findViewById(R.id.unlock_button)).setTypeface(Paints.getFont(2));
        ((Button) findViewById(R.id.close_button)).setTypeface(Paints.getFont(2));

        // The cost is read once here and reused by unlock, so the price shown on the button and
        // the price charged are the same.
        cost = SettingsManager.getSharedInstance().getGameCost(progressModel.getGameType(), progressModel.getLevel());
        ((Button) findViewById(R.id.unlock_button)).setText(getOwnerActivity().getString(R.string.unlock_game_price, cost,
                getOwnerActivity().getString(Utils.spellVariantForNumber(cost, R.string.hint1, R.string.hints, R.string.hints2))));
        findViewById(R.id.unlock_button).setOnClickListener(view -> unlock());
        // Close cancels rather than dismisses, so a cancel listener set on the dialog runs.
        findViewById(R.id.close_button).setOnClickListener(view -> cancel());
    }

    private void unlock() {
        // When the user has too few hints, the shop opens instead and the dialog stays open.
        if (cost > UserManager.getSharedInstance().getUserHintsCount()) {
            ShopManager.getSharedInstance().openShop(getOwnerActivity(), getOwnerActivity().getString(R.string.not_enough_hints));
        } else {
            // Equal counts pass: with 3 hints and a cost of 3 the game is unlocked.
            GameManager.getSharedInstance().unlockGame(getOwnerActivity(), cost, progressModel.getRealGameIdString());
            // The event name is unlock_, the game type, an underscore and the level.
            sendEvent("unlock_" + progressModel.getGameType() + "_" + progressModel.getLevel());
            dismiss();
        }
    }

    public GameLockedDialog forGame(ProgressModel progressModel) {
        // Returns this so the call can be chained onto the constructor before the dialog is shown.
        this.progressModel = progressModel;
        return this;
    }
}
