/*
 * Shows a promotional dialog described by an AdsDialogModel, with an optional title, message,
 * image and one action button. setAdsDialogModel must run before the dialog is shown, because
 * onCreate reads the model to fill and reveal each part. The action button runs performAction,
 * which sends an action event and then dispatches on the action's type string. Depending on that
 * type it hands on a video reward, starts a purchase, shares, authorizes, opens a link or posts a
 * sticky OpenGameEvent, and then it dismisses. Close and action clicks each send an event tagged
 * with the model id.
 */
package org.torrinex.global.widgets.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.torrinex.global.activities.CustomActivity;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.ShopManager;
import org.torrinex.global.managers.events.utils.EventsDialog;
import org.torrinex.global.managers.network.social.SocialNetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.AdsDialogModel;
import org.torrinex.global.models.network.settings.GameTypeResponseModel;
import org.torrinex.global.utils.Paints;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.R;

public class AdsDialog extends EventsDialog {
    private AdsDialogModel adsDialogModel;
    private DisplayMetrics displaymetrics = new DisplayMetrics();

    /**
     * The context must be an Activity, because it becomes the owner used for purchases, sharing
     * and starting activities.
     */
    public AdsDialog(@NonNull Context context) {
        super(context);
        setOwnerActivity((Activity) context);
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ads_dialog_view);
        ViewGroup.LayoutParams params = findViewById(R.id.dialog_view_container).getLayoutParams();
        // 86% of the screen width with the fraction dropped, so 1080 px gives 928 px from 928.8.
        params.width = (int) (displaymetrics.widthPixels * 0.86);
        findViewById(R.id.dialog_view_container).setLayoutParams(params);
        ((TextView) findViewById(R.id.dialog_title_text_view)).setTypeface(Paints.getFont(2));
        // The title, message and action views are made visible only when the model supplies them.
        if (adsDialogModel.getTitle() != null) {
            ((TextView) findViewById(R.id.dialog_title_text_view)).setText(adsDialogModel.getTitle());
            findViewById(R.id.dialog_title_text_view).setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.dialog_message_text_view)).setTypeface(Paints.getFont(2));
        if (adsDialogModel.getMessage() != null) {
            ((TextView) findViewById(R.id.dialog_message_text_view)).setText(adsDialogModel.getMessage());
            findViewById(R.id.dialog_message_text_view).setVisibility(View.VISIBLE);
        }
        ((Button) findViewById(R.id.close_button)).setTypeface(Paints.getFont(2));
        ((Button) findViewById(R.id.action_button)).setTypeface(Paints.getFont(2));
        if (adsDialogModel.getAction() != null) {
            ((Button) findViewById(R.id.action_button)).setText(adsDialogModel.getAction().getButtonTitle());
            findViewById(R.id.action_button).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.close_button).setOnClickListener(view -> {
            sendEvent("close_" + adsDialogModel.getId());
            dismiss();
        });
        findViewById(R.id.action_button).setOnClickListener(view -> performAction());

        // Picasso loads the image asynchronously and hides the progress bar on both success and
        // failure. Without an image URL the bar is left as the layout defines it.
        if (adsDialogModel.getImageUrl() != null) {
            Picasso.get().load(adsDialogModel.getImageUrl()).into(((ImageView) findViewById(R.id.ads_image_view)), new Callback() {
                @Override
                public void onSuccess() {
                    AdsDialog.this.findViewById(R.id.downloading_progress_bar).setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    AdsDialog.this.findViewById(R.id.downloading_progress_bar).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Reads getAction without a null check; the action button is only made visible in onCreate
     * when the model has an action.
     */
    private void performAction() {
        sendEvent("action_" + adsDialogModel.getId());
        // This branch only builds a Reward and passes it to sendEvent. Games are added when they
        // are listed, and hints and a message when the hint count is positive.
        if (adsDialogModel.getAction().getType().equals("video")) {
            AdsManager.Reward reward = new AdsManager.Reward();
            if (adsDialogModel.getAction().getGames() != null) {
                reward.addGames(adsDialogModel.getAction().getGames());
            }
            if (adsDialogModel.getAction().getHintsCount() > 0) {
                reward.setHints(adsDialogModel.getAction().getHintsCount());
                // For 3 hints the message argument is "3 " followed by whichever of hint1, hints
                // or hints2 Utils.spellVariantForNumber picks for 3.
                reward.setMessage(getOwnerActivity().getString(R.string.keyword_reward_dialog_message, adsDialogModel.getAction().getHintsCount() + " " + getOwnerActivity().getString(Utils.spellVariantForNumber(adsDialogModel.getAction().getHintsCount(), R.string.hint1, R.string.hints, R.string.hints2))));
            }
            if (adsDialogModel.getAction().getAdsDisable() > 0) {
            }
            sendEvent("video_reward_", reward);
        } else if (adsDialogModel.getAction().getType().equals("shop")) {
            ShopManager.getSharedInstance().purchase(getOwnerActivity(), adsDialogModel.getAction().getProduct());
        } else if (adsDialogModel.getAction().getType().equals("share")) {
            SocialNetworkManager.getSharedInstance().shareLink(getOwnerActivity());
        } else if (adsDialogModel.getAction().getType().equals("auth")) {
            SocialNetworkManager.getSharedInstance().authorize((CustomActivity) getOwnerActivity(), adsDialogModel.getAction().getUrl());
        } else if (adsDialogModel.getAction().getType().equals("link")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adsDialogModel.getAction().getUrl()));
            getOwnerActivity().startActivity(browserIntent);
        } else if (adsDialogModel.getAction().getType().equals("game")) {
            // Posted sticky, so a subscriber that registers after this dialog is gone still gets
            // the latest OpenGameEvent. The game type is looked up from the action's code.
            EventBus.getDefault().postSticky(new OpenGameEvent(SettingsManager.getSharedInstance().getGameType(adsDialogModel.getAction().getCode())));
        }
        // Every type, including one that matches no branch, ends with the dialog dismissed.
        dismiss();
    }

    /**
     * Returns this so it can be chained on the constructor, as AdsDialogFragment does.
     */
    public AdsDialog setAdsDialogModel(AdsDialogModel adsDialogModel) {
        this.adsDialogModel = adsDialogModel;
        // The show event is sent here, once the model is known; the constructor runs before it is.
        if (adsDialogModel != null) {
            sendEvent("show_" + adsDialogModel.getId());
        }
        return this;
    }

    /**
     * An immutable holder for the game type to open, posted by the "game" action.
     */
    public static class OpenGameEvent{
        private final GameTypeResponseModel gameType;
        public OpenGameEvent(GameTypeResponseModel gameType){
            this.gameType = gameType;
        }
        public GameTypeResponseModel getGameType(){
            return gameType;
        }
    }
}
