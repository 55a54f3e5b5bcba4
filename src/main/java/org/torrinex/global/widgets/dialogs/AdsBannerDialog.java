/*
 * Shows a banner-ad dialog whose close button stays locked for a number of seconds taken from the
 * ads settings, with a button that buys ad removal. onCreate inflates the layout and adds the
 * banner through AdsManager. It then looks up the removal product's price for the description and
 * starts a one-second Timer when the close delay is positive. Each tick increments timeShown on
 * the timer thread and posts checkTimeShown to the UI thread, which counts down on the close
 * button and finally unlocks it and cancels the timer. A purchase event from EventBus dismisses
 * the dialog, and dismiss cancels any running timer.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.ShopManager;
import org.torrinex.global.managers.events.utils.EventsDialog;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.R;

public class AdsBannerDialog extends EventsDialog {
    /**
     * Created only when the close delay is positive; removeTimer cancels it and sets it to null,
     * so a second call does nothing.
     */
    private Timer timer;
    /**
     * Whole seconds since the timer started; it is written on the timer thread and read by
     * checkTimeShown on the UI thread.
     */
    private int timeShown = 0;
    /**
     * Starts a purchase only when a product id is configured, but sends the "buy" event either
     * way.
     */
    private View.OnClickListener mRemoveAdsClick = view -> {
        if (AdsManager.getSharedInstance().getAdsSettings().productId() != null) {
            ShopManager.getSharedInstance().purchase(getOwnerActivity(), AdsManager.getSharedInstance().getAdsSettings().productId());
        }
        sendEvent("buy");
    };
    private DisplayMetrics displaymetrics = new DisplayMetrics();

    /**
     * The context must be an Activity: it is cast to become the owner activity and to read the
     * display metrics used for sizing.
     */
    AdsBannerDialog(@NonNull Context context) {
        super(context);
        setOwnerActivity((Activity) context);
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        removeTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onCreate, so a stopped dialog no longer receives purchase
        // events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banner_ads_dialog_view);
        EventBus.getDefault().register(this);
        ViewGroup.LayoutParams params = findViewById(R.id.dialog_view_container).getLayoutParams();
        // The container is 90% of the screen width, so a 1080 px screen gives 972 px.
        params.width = (int) (displaymetrics.widthPixels * 0.9);
        findViewById(R.id.dialog_view_container).setLayoutParams(params);
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ViewGroup bannerView = findViewById(R.id.banner_view);
        AdsManager.getSharedInstance().addBanner(getOwnerActivity(), bannerView, bannerParams, false);
        String description = AdsManager.getSharedInstance().getAdsSettings().getBannerDescriptionText() != null ? AdsManager.getSharedInstance().getAdsSettings().getBannerDescriptionText() : getOwnerActivity().getString(R.string.default_product_name);
        findViewById(R.id.disable_button).setOnClickListener(mRemoveAdsClick);
        findViewById(R.id.close_button).setOnClickListener(view -> cancel());
        TextView descriptionTextView = findViewById(R.id.remove_ads_description);
        // Hidden until the SKU lookup answers; a found SKU fills it with the description, a space,
        // the for_str text, a space and the SKU price.
        descriptionTextView.setVisibility(View.GONE);
        ShopManager.getSharedInstance().getSkuForProductId(getOwnerActivity(), AdsManager.getSharedInstance().getAdsSettings().productId(), sku -> {
            String price = " ";
            if (sku != null) {
                price = price + getContext().getString(R.string.for_str) + " " + sku.getPrice();
                descriptionTextView.setText(description + price);
                descriptionTextView.setVisibility(View.VISIBLE);
            } else {
                // With no SKU the description stays hidden, and the event name carries the result
                // of Utils.isOnline.
                sendEvent("no_sku_" + Utils.isOnline(getOwnerActivity()));
            }
        });
        // The back key and outside taps cannot close the dialog until checkTimeShown makes it
        // cancelable again.
        setCancelable(false);
        int dismissInterval = AdsManager.getSharedInstance().getAdsSettings().getBannerCloseIn();
        if(dismissInterval>0) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    timeShown = timeShown + 1;
                    getOwnerActivity().runOnUiThread(() -> checkTimeShown());
                }
            };
            timer = new Timer();
            // The first tick comes after one second, then one every second.
            timer.schedule(task, 1000, 1000);
        }
        // Runs once at once so the countdown label appears before the first tick. With a delay of
        // zero or less there is no timer, and this call unlocks the button straight away because
        // timeShown 0 already reaches the delay.
        checkTimeShown();
    }

    private void checkTimeShown() {
        int dismissInterval = AdsManager.getSharedInstance().getAdsSettings().getBannerCloseIn();
        Button closeButton = findViewById(R.id.close_button);
        // Without a close button there is nothing to count down on, so the dialog simply becomes
        // cancelable.
        if (closeButton == null){
            setCancelable(true);
        } else if (timeShown >= dismissInterval) {
            setCancelable(true);
            closeButton.setText(getOwnerActivity().getString(R.string.close_button_title));
            closeButton.setAlpha(1f);
            closeButton.setEnabled(true);
            removeTimer();
        } else {
            closeButton.setAlpha(0.6f);
            closeButton.setEnabled(false);
            ((Button) findViewById(R.id.close_button)).setText(getOwnerActivity().getString(R.string.close_button_title) + " ("+String.valueOf(dismissInterval-timeShown)+")");
        }
    }

    private void removeTimer() {
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The subscription is sticky, so a PurchaseEvent posted before this dialog registered is still
     * delivered and closes the dialog right after onCreate registers it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShopManager.PurchaseEvent event) {
        dismiss();
    }

}
