/*
 * Shows the dialog used when play is blocked until the user watches a rewarded video or buys the
 * ad-removal product, or until the device is online. The static typeForAdBlock picks the dialog
 * type for a block code, and setType must be called before the dialog is created because onCreate
 * and cancel read that type. onCreate fills the texts from the ads require settings, fetches the
 * product price from ShopManager and registers with EventBus; onStop unregisters. A rewarded-video
 * reward or a purchase dismisses the dialog and posts AdsRequiredDialogEvent with complete set to
 * true, and cancelling an internet-required dialog can post it with false.
 */
package org.torrinex.global.widgets.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.PreferencesManager;
import org.torrinex.global.managers.ShopManager;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.events.utils.EventsDialog;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.settings.AdsRequireModel;
import org.torrinex.global.utils.Paints;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.CustomApplication;
import org.torrinex.skanwords.R;

public class AdRequiredDialog extends EventsDialog {
    private DisplayMetrics displaymetrics = new DisplayMetrics();
    private AdsDialogFragment.DialogType type;
    private AdsRequireModel adsRequire;

    AdRequiredDialog(@NonNull Context context) {
        super(context);
        setOwnerActivity((Activity)context);
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }

    public AdRequiredDialog setType(AdsDialogFragment.DialogType type) {
        this.type = type;
        return this;
    }

    @Override
    public String eventSenderName() {
        // The suffix is "internet" only for INTERNET_REQUIRED; every other type, UNKNOWN included,
        // gets "video".
        return this.getClass().getSimpleName()+(type == AdsDialogFragment.DialogType.INTERNET_REQUIRED ? "internet" : "video");
    }

    /**
     * Returns UNKNOWN whenever no dialog is picked. For code 2 with a video ready the result is
     * ADS_REQUIRED_VIDEO. For code 2 with no video and alternative type 1, the block becomes an
     * interstitial block and an event reports whether an interstitial is ready. For code 1 with an
     * interstitial ready, the stored ADS_SHOW_TIME_KEY is reset to 0 and UNKNOWN is returned.
     * Otherwise INTERNET_REQUIRED comes back only when the device is offline and the settings
     * block offline play. For example, code 2 with no video, alternative type 0 and a connection
     * returns UNKNOWN.
     */
    public static AdsDialogFragment.DialogType typeForAdBlock(int adsType) {
        AdsRequireModel adsRequire = AdsManager.getSharedInstance().getAdsSettings().getRequire();
        AdsDialogFragment.DialogType type = AdsDialogFragment.DialogType.UNKNOWN;
        if (adsType <= 0 || adsRequire == null) {
            return AdsDialogFragment.DialogType.UNKNOWN;
        }
        int blockType = adsType;
        // 2 = rewarded video block, 1 = interstitial block
        if (blockType == 2) {
            if (AdsManager.getSharedInstance().videoAdAvailable()) {
                return AdsDialogFragment.DialogType.ADS_REQUIRED_VIDEO;
            } else if (adsRequire.getAdsAltType()==1) {
                blockType = 1;
                EventManager.getInstance().sendCustomEvent(AdsManager.getSharedInstance(),"game_blocked_alt_int_"+AdsManager.getSharedInstance().intAdAvailable(),null,null,false);
            }
        }
        if (blockType == 1 && AdsManager.getSharedInstance().intAdAvailable()) {
            PreferencesManager.getSharedInstance().setLongPref(CustomApplication.getInstance(),"ADS_SHOW_TIME_KEY",0L);
            type = AdsDialogFragment.DialogType.UNKNOWN;
        } else if (!Utils.isOnline(CustomApplication.getInstance())) {
            if (adsRequire.blockOffline()) {
                type = AdsDialogFragment.DialogType.INTERNET_REQUIRED;
            } else {
                type = AdsDialogFragment.DialogType.UNKNOWN;
            }
        }
        return type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ads_required_dialog_view);

        ViewGroup.LayoutParams params = findViewById(R.id.dialog_view_container).getLayoutParams();
        // The container takes 86% of the screen width, truncated, so a 1080 px wide screen gives
        // 928 px.
        params.width = (int)(displaymetrics.widthPixels * 0.86);
        findViewById(R.id.dialog_view_container).setLayoutParams(params);
        // Kept in a field because the click listeners, cancel and the shop callbacks read it after
        // onCreate returns.
        adsRequire = AdsManager.getSharedInstance().getAdsSettings().getRequire();
        findViewById(R.id.close_button).setOnClickListener(view -> cancel());
        ((Button)findViewById(R.id.close_button)).setTypeface(Paints.getFont(2));
        ((TextView)findViewById(R.id.ad_required_title)).setTypeface(Paints.getFont(2));
        ((TextView)findViewById(R.id.ad_required_description_title)).setTypeface(Paints.getFont(2));
        ((TextView)findViewById(R.id.noads_price_text_view)).setTypeface(Paints.getFont(2));
        ((TextView)findViewById(R.id.video_price_text_view)).setTypeface(Paints.getFont(2));
        if (adsRequire.getProduct() != null) {
            // The price arrives in a callback. If a SKU is found the label reads product name, the
            // for_str text and the price. If not, the label shows the default product name and an
            // event records whether the device was online.
            ShopManager.getSharedInstance().getSkuForProductId(getOwnerActivity(), adsRequire.getProduct().getProductId(), (sku) -> {
                if (sku != null) {
                    String constructedString = adsRequire.getProduct().getProductName() + " " +
                            getContext().getString(R.string.for_str) + " " + sku.getPrice();
                    ((TextView)findViewById(R.id.noads_price_text_view)).setText(constructedString);
                } else {
                    sendEvent("no_sku_"+ Utils.isOnline(getOwnerActivity()));
                    ((TextView)findViewById(R.id.noads_price_text_view)).setText(getContext().getString(R.string.default_product_name));
                }
            });
        }
        ((TextView)findViewById(R.id.video_price_text_view)).setText(SettingsManager.getSharedInstance().getGameSettings().getRewardVideoPrizeText());
        ((TextView)findViewById(R.id.ad_required_title)).setText(adsRequire.getTitle());
        // The description follows the dialog type. When the type has no matching text, or that
        // text is null, the view is hidden.
        if (type == AdsDialogFragment.DialogType.ADS_REQUIRED_VIDEO && adsRequire.getDescription() != null) {
            ((TextView)findViewById(R.id.ad_required_description_title)).setText(adsRequire.getDescription());
        } else if (type == AdsDialogFragment.DialogType.INTERNET_REQUIRED && adsRequire.getDescriptionInternet() != null)  {
            ((TextView)findViewById(R.id.ad_required_description_title)).setText(adsRequire.getDescriptionInternet());
        } else {
            findViewById(R.id.ad_required_description_title).setVisibility(View.GONE);
        }

        // Registered while shown; onStop unregisters.
        EventBus.getDefault().register(this);
        // The click listeners are attached only after the views are filled, so a click never sees
        // an empty layout.
        findViewById(R.id.video_ad_area).setOnClickListener(mOnWatchVideoClick);
        findViewById(R.id.noads_price_area).setOnClickListener(mRemoveAdsClick);
    }

    /**
     * The purchase starts only when a product is configured, but the "buy" event is sent either
     * way.
     */
    private View.OnClickListener mRemoveAdsClick = (view) -> {
        if (adsRequire.getProduct() != null) {
            ShopManager.getSharedInstance().purchase(this.getOwnerActivity(), adsRequire.getProduct().getProductId());
        }
        sendEvent("buy");
    };

    /**
     * A reward is built here but no video is started here. Its message is the reward dialog string
     * formatted with the prize text, its hints come from the game settings, and both are handed to
     * sendEvent.
     */
    private View.OnClickListener mOnWatchVideoClick = (view) -> {
        AdsManager.Reward reward = new AdsManager.Reward()
                .setMessage(String.format(Locale.getDefault(), getContext().getString(R.string.hints_reward_dialog_message),
                        SettingsManager.getSharedInstance().getGameSettings().getRewardVideoPrizeText()))
                .setHints(SettingsManager.getSharedInstance().getGameSettings().getAdsHints());
        sendEvent("video_reward_",reward);
    };

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Posts a failed completion only when the settings require internet, this dialog is the
        // internet type and sendClose is set. The reward and purchase handlers call dismiss rather
        // than cancel, so they never post this failure.
        if (adsRequire.isInternetRequired() && type == AdsDialogFragment.DialogType.INTERNET_REQUIRED && sendClose)
            EventBus.getDefault().post(new AdsRequiredDialogEvent(type, false));
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdsManager.RewardEvent event) {
        // Only rewards from rewarded video close the dialog; other ad types are ignored.
        if (event.getType() == AdsManager.AdType.AD_TYPE_REWARDED_VIDEO) {
            dismiss();
            EventBus.getDefault().post(new AdsRequiredDialogEvent(type, true));
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShopManager.PurchaseEvent event) {
        // The sticky purchase event is removed so that a dialog registering later is not completed
        // by the same purchase. Any purchase event counts as completion, whatever product it was
        // for.
        EventBus.getDefault().removeStickyEvent(event);
        dismiss();
        EventBus.getDefault().post(new AdsRequiredDialogEvent(type, true));
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShopManager.ShopInitializedEvent event) {
        // Because this subscription is sticky, it can run as soon as onCreate registers, if the
        // shop was already initialized. The price is then fetched again, and the label changes
        // only when a SKU is found.
        if (adsRequire != null && adsRequire.getProduct() != null) {
            ShopManager.getSharedInstance().getSkuForProductId(getOwnerActivity(), adsRequire.getProduct().getProductId(), (sku) -> {
                if(sku != null) {
                    String constructedString = adsRequire.getProduct().getProductName() + " " + getContext().getString(R.string.for_str) + " "+ sku.getPrice();
                    ((TextView)findViewById(R.id.noads_price_text_view)).setText(constructedString);
                }
            });
        }
    }

    /**
     * Result posted on the bus: the dialog type and whether the requirement was met (true after a
     * reward or purchase, false on a qualifying cancel).
     */
    public static class AdsRequiredDialogEvent {
        boolean complete = false;
        AdsDialogFragment.DialogType type;
        public AdsRequiredDialogEvent(AdsDialogFragment.DialogType type, boolean complete) {
            this.complete = complete;
            this.type = type;
        }

        public AdsDialogFragment.DialogType getType() {
            return type;
        }

        public boolean isComplete() {
            return complete;
        }
    }

    /**
     * Block notice that carries a dialog type and an ads flag; the one-argument constructor leaves
     * the flag false.
     */
    public static class AdsBlockedEvent {
        boolean ads = false;
        AdsDialogFragment.DialogType type;
        public AdsBlockedEvent(AdsDialogFragment.DialogType type) {
            this.type = type;
        }

        public AdsBlockedEvent(AdsDialogFragment.DialogType type, boolean ads) {
            this.type = type;
            this.ads = ads;
        }

        public boolean isAds() {
            return ads;
        }

        public AdsDialogFragment.DialogType getType() {
            return type;
        }
    }

}
