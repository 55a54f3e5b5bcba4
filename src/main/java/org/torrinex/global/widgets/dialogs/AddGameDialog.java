/*
 * Shows the dialog for getting a new game of one type at a chosen difficulty, paid in hints or
 * earned by watching a rewarded video. setGameType and setExistingGames must be called before the
 * dialog is created, because onCreate reads the game type and the availability check loops over
 * the existing games. Selecting a difficulty button runs updateHintsArea and updateVideoArea,
 * which set the shared cost, difficulty and selectedDifficultyId fields; the two click listeners
 * then use those fields. EventBus events refresh the video area when ad availability changes,
 * refresh the hints area when the hint count changes, and dismiss the dialog after a rewarded
 * video.
 */
package org.torrinex.global.widgets.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.GameManager;
import org.torrinex.global.managers.ShopManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.events.utils.EventsDialog;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.models.network.GameBaseModel;
import org.torrinex.global.models.network.settings.GameTypeResponseModel;
import org.torrinex.global.utils.Paints;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.R;

public class AddGameDialog extends EventsDialog {
    /**
     * Static copy of the difficulty last chosen in any instance, written at the end of every
     * updateHintsArea.
     */
    public static int sDifficulty;
    /**
     * Button id last passed to updateHintsArea; the event handlers use it to redraw for the
     * current selection.
     */
    int selectedDifficultyId;
    /**
     * The starting value of 5 is replaced when onCreate calls updateHintsArea, before any click
     * can read it.
     */
    private int cost = 5;

    // 1 = easy, 2 = medium, 3 = hard
    private int difficulty = 1;

    private final DisplayMetrics displaymetrics = new DisplayMetrics();
    private GameTypeResponseModel mGameType;
    private List<ProgressModel> mExistingGames;

    public AddGameDialog(Context context) {
        super(context);
        setOwnerActivity((Activity) context);
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_game_dialog_view);
        ViewGroup.LayoutParams params = findViewById(R.id.dialog_view_container).getLayoutParams();
        params.width = (int)(displaymetrics.widthPixels * 0.86);
        findViewById(R.id.dialog_view_container).setLayoutParams(params);
        ((TextView)findViewById(R.id.dialog_title_text_view)).setTypeface(Paints.getFont(2));

        findViewById(R.id.take_button).setOnClickListener(view -> cancel());
        ((Button)findViewById(R.id.take_button)).setTypeface(Paints.getFont(2));
        ((TextView)findViewById(R.id.user_hints_count_label)).setTypeface(Paints.getFont(2));
        ((TextView)findViewById(R.id.dialog_title_text_view)).setTypeface(Paints.getFont(2));
        ((TextView)findViewById(R.id.hints_price_text_view)).setTypeface(Paints.getFont(2));
        ((TextView)findViewById(R.id.video_price_text_view)).setTypeface(Paints.getFont(2));
        // Each visible difficulty button refreshes both the price area and the video area for its
        // own id.
        View.OnClickListener listener = view -> onRadioButtonClicked(view);
        int firstId = R.id.easy_rb;
        // When the type has no variants, all three buttons stay visible and this code checks none
        // of them.
        if (mGameType.variants != null) {
            int availableCount = 0;
            if (mGameType.variants.easy != null) {
                availableCount++;
                findViewById(R.id.easy_rb).setOnClickListener(listener);
                ((RadioButton) findViewById(R.id.easy_rb)).setChecked(true);
            } else {
                findViewById(R.id.easy_rb).setVisibility(View.GONE);
            }
            if (mGameType.variants.medium != null) {
                availableCount++;
                findViewById(R.id.medium_rb).setOnClickListener(listener);
            } else {
                findViewById(R.id.medium_rb).setVisibility(View.GONE);
            }
            if (mGameType.variants.hard != null) {
                availableCount++;
                findViewById(R.id.hard_rb).setOnClickListener(listener);
            } else {
                findViewById(R.id.hard_rb).setVisibility(View.GONE);
            }
            // Without an easy variant the first variant there is, medium or hard, is selected.
            if (mGameType.variants.easy == null && availableCount > 0) {
                firstId = mGameType.variants.medium != null ? R.id.medium_rb : R.id.hard_rb;
                ((RadioButton) findViewById(firstId)).setChecked(true);
            }
            // Difficulty buttons are shown only when at least two variants exist. With one
            // variant, that variant's values drive the price and video state.
            if (availableCount < 2) {
                findViewById(R.id.easy_rb).setVisibility(View.GONE);
                findViewById(R.id.medium_rb).setVisibility(View.GONE);
                findViewById(R.id.hard_rb).setVisibility(View.GONE);
            }
        }
        // Easy is the initial selection when the type has no variant; then the global easy cost
        // and ads = true apply.
        updateVideoArea(firstId);
        // When variants exist but all three are null, every button is hidden and firstId stays
        // easy, so the global easy cost applies. This call also sets selectedDifficultyId for the
        // first time.
        updateHintsArea(firstId);

        // Registration comes after selectedDifficultyId is set. The sticky AdsUpdateEvent can
        // arrive during registration, and its handler redraws for that id.
        EventBus.getDefault().register(this);
        findViewById(R.id.video_ad_area).setOnClickListener(mOnWatchVideoClick);
        findViewById(R.id.hints_price_area).setOnClickListener(mOnPayHintsClick);

    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private View.OnClickListener mOnPayHintsClick = (view) -> {
        // For example, with a cost of 5 and 3 hints the shop opens with the not-enough-hints
        // message. Otherwise the game is requested for the cost, with the current difficulty and
        // the user's premium flag, an event records the type and difficulty, and the dialog
        // closes. The area is disabled when the cost is negative or no games remain.
        if (cost > UserManager.getSharedInstance().getUserHintsCount()) {
            ShopManager.getSharedInstance().openShop(getOwnerActivity(), getOwnerActivity().getString(R.string.not_enough_hints));
        } else {
            GameManager.getSharedInstance().requestGame(getOwnerActivity(),cost, new GameBaseModel(mGameType.typeCode, difficulty, 1)
                    .setPremium(UserManager.getSharedInstance().isPremium()));
            sendEvent("pay_hints_"+mGameType.typeCode+"_"+difficulty);
            dismiss();
        }
    };

    /**
     * The reward carries a game of the selected type and difficulty. This dialog closes only when
     * a rewarded-video RewardEvent arrives.
     */
    private View.OnClickListener mOnWatchVideoClick = (view) -> {
        AdsManager.Reward reward = new AdsManager.Reward()
                .addGame(new GameBaseModel(mGameType.typeCode, difficulty, 1));
        sendEvent("video_reward_"+mGameType.typeCode+"_"+difficulty,reward);
    };

    private void onRadioButtonClicked(View view) {
        updateHintsArea(view.getId());
        updateVideoArea(view.getId());
    }

    /**
     * Shows the video area unless the selected difficulty has a variant with ads false. An unknown
     * id or a missing variant leaves ads on. The label and enabled state are updated even when the
     * area is hidden. No games left takes priority over video availability, and both unavailable
     * cases dim the area to 60% and disable it.
     */
    private void updateVideoArea(int id) {
        boolean hasAds = true;
        switch (id) {
            case R.id.easy_rb:
                hasAds = mGameType.variants != null && mGameType.variants.easy != null ? mGameType.variants.easy.ads : true;
                break;
            case R.id.medium_rb:
                hasAds = mGameType.variants != null && mGameType.variants.medium != null ? mGameType.variants.medium.ads : true;
                break;
            case R.id.hard_rb:
                hasAds = mGameType.variants != null && mGameType.variants.hard != null ? mGameType.variants.hard.ads : true;
                break;
        }
        findViewById(R.id.video_ad_area).setVisibility(hasAds ? View.VISIBLE : View.GONE );
        findViewById(R.id.video_ad_separator).setVisibility(hasAds ? View.VISIBLE: View.GONE);
        if(!hasAvailableGames(id)) {
            ((TextView)findViewById(R.id.video_price_text_view)).setText(R.string.not_available_games);
            findViewById(R.id.video_ad_area).setAlpha(0.6f);
            findViewById(R.id.video_ad_area).setEnabled(false);
        } else if (AdsManager.getSharedInstance().videoAdAvailable()) {
            ((TextView)findViewById(R.id.video_price_text_view)).setText(getOwnerActivity().getString(R.string.watch_video));
            findViewById(R.id.video_ad_area).setAlpha(1.0f);
            findViewById(R.id.video_ad_area).setEnabled(true);
        } else {
            ((TextView)findViewById(R.id.video_price_text_view)).setText(getOwnerActivity().getString(R.string.watch_video_unavailable));
            findViewById(R.id.video_ad_area).setAlpha(0.6f);
            findViewById(R.id.video_ad_area).setEnabled(false);
        }
    }

    /**
     * The cost starts from the global cost for the difficulty, is replaced by the variant's cost
     * when a variant exists, and both are replaced by the override when it is 0 or more. For
     * example, a global medium cost of 10, a variant cost of 7 and an override of -1 give 7, while
     * an override of 0 gives 0.
     */
    private void updateHintsArea(int id) {
        ((TextView)findViewById(R.id.user_hints_count_label)).setText(String.valueOf(UserManager.getSharedInstance().getUserHintsCount()));
        selectedDifficultyId = id;
        switch (id) {
            case R.id.easy_rb:
                cost = SettingsManager.getSharedInstance().getEasyGameCost();
                cost = mGameType.variants != null && mGameType.variants.easy != null ? mGameType.variants.easy.cost : cost;
                difficulty = 1;
                break;
            case R.id.medium_rb:
                cost = SettingsManager.getSharedInstance().getMediumGameCost();
                cost = mGameType.variants != null && mGameType.variants.medium != null ? mGameType.variants.medium.cost : cost;
                difficulty = 2;
                break;
            case R.id.hard_rb:
                cost = SettingsManager.getSharedInstance().getHardGameCost();
                cost = mGameType.variants != null && mGameType.variants.hard != null ? mGameType.variants.hard.cost : cost;
                difficulty = 3;
                break;
        }
        cost = SettingsManager.getSharedInstance().getOverrideGamesCost() >= 0 ? SettingsManager.getSharedInstance().getOverrideGamesCost() : cost;
        // A cost of 0 reads as premium access for premium users and as free for others. Above 0,
        // the hint word's plural form follows the number. A negative cost gets this text too, but
        // the text is replaced just below.
        String price = cost == 0 ? (UserManager.getSharedInstance().isPremium() ? getOwnerActivity().getString(R.string.premium_access) : getOwnerActivity().getString(R.string.for_free)) :
                getOwnerActivity().getString(R.string.hints_price, cost, getOwnerActivity().getString(Utils.spellVariantForNumber(cost, R.string.hint1, R.string.hints, R.string.hints2)));
        if (cost < 0) {
            price = getOwnerActivity().getString(R.string.not_available);
            findViewById(R.id.hints_price_area).setAlpha(0.6f);
            findViewById(R.id.hints_price_area).setEnabled(false);
        } else if (!hasAvailableGames(id)){
            price = getOwnerActivity().getString(R.string.not_available_games);
            findViewById(R.id.hints_price_area).setAlpha(0.6f);
            findViewById(R.id.hints_price_area).setEnabled(false);
        } else {
            findViewById(R.id.hints_price_area).setAlpha(1.0f);
            findViewById(R.id.hints_price_area).setEnabled(true);
        }
        ((TextView)findViewById(R.id.hints_price_text_view)).setText(price);
        sDifficulty = difficulty;
    }

    /**
     * Counts the existing games whose level equals the selected difficulty and reports false once
     * that count reaches the variant's allowed count. For example, a hard count of 2 with existing
     * levels 3, 1 and 3 gives 2, so the result is false. With no variant for the difficulty, the
     * result is true without looking at the list.
     */
    private boolean hasAvailableGames(int id) {
        switch (id) {
            case R.id.easy_rb:
                if (mGameType.variants != null && mGameType.variants.easy != null) {
                    int count = 0;
                    for (ProgressModel game : mExistingGames) {
                        if (game.getLevel() == 1) {
                            count++;
                        }
                    }
                    if (count >= mGameType.variants.easy.count) {
                        return false;
                    }
                }
                break;
            case R.id.medium_rb:
                if (mGameType.variants != null && mGameType.variants.medium != null) {
                    int count = 0;
                    for (ProgressModel game : mExistingGames) {
                        if (game.getLevel() == 2) {
                            count++;
                        }
                    }
                    if (count >= mGameType.variants.medium.count) {
                        return false;
                    }
                }
                break;
            case R.id.hard_rb:
                if (mGameType.variants != null && mGameType.variants.hard != null) {
                    int count = 0;
                    for (ProgressModel game : mExistingGames) {
                        if (game.getLevel() == 3) {
                            count++;
                        }
                    }
                    if (count >= mGameType.variants.hard.count) {
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Sticky, so the video area is redrawn at registration with the last known ad state and again
     * on every later update.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdsManager.AdsUpdateEvent event) {
        updateVideoArea(selectedDifficultyId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdsManager.RewardEvent event) {
        if (event.getType() == AdsManager.AdType.AD_TYPE_REWARDED_VIDEO) {
            dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserManager.HintsUpdateEvent event) {
        // Redraws the hint count label and the price area, which may become enabled or disabled.
        updateHintsArea(selectedDifficultyId);
    }

    /**
     * Must be set before onCreate, which reads its variants without a null check on the model.
     */
    public void setGameType(GameTypeResponseModel gameType) {
        this.mGameType = gameType;
    }

    /**
     * Read by hasAvailableGames whenever the selected difficulty has a variant, so it must be set
     * before the dialog is created.
     */
    public void setExistingGames(List<ProgressModel> models) {
        mExistingGames = models;
    }
}
