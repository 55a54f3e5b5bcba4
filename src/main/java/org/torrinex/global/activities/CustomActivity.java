/*
 * Base activity that connects every screen to the ads, social and event-bus managers. onCreate
 * initialises AdsManager. onStart refreshes AdsManager, records this instance as the current
 * activity, installs the optional toolbar and fills the title view. The activity is registered on
 * the default EventBus only between onResume and onPause, so the MAIN-thread handlers run while it
 * is in the foreground. Sticky events posted while no activity is registered are delivered on the
 * next registration.
 */
package org.torrinex.global.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.torrinex.skanwords.R;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.GameManager;
import org.torrinex.global.managers.ShopManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.events.utils.EventsActivity;
import org.torrinex.global.managers.network.social.SocialNetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.utils.Utils;
import org.torrinex.global.widgets.dialogs.AdRequiredDialog;
import org.torrinex.global.widgets.dialogs.AdsDialogFragment;
import org.torrinex.global.widgets.dialogs.HintsBonusDialogFragment;

public abstract class CustomActivity extends EventsActivity {

    /**
     * Reassigned on every updateTitle call. It is null when the current layout has no view with id
     * title.
     */
    protected TextView titleTextView;

    /**
     * Holds the activity that most recently ran onStart. Nothing in this class resets it.
     */
    private static CustomActivity mCurrentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AdsManager is initialised with each new activity instance, before onStart calls update
        // on it.
        AdsManager.getSharedInstance().init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdsManager.getSharedInstance().update(this);

        mCurrentActivity = this;

        // The toolbar is optional, and layouts without R.id.toolbar keep their default action bar.
        // The built-in title is hidden so that only the title TextView shows text.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
        // onStart runs after the subclass has set its content in onCreate, so findViewById here
        // can see the layout's title view.
        updateTitle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code, so SocialNetworkManager receives
        // results of flows started from any screen.
        SocialNetworkManager.getSharedInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must stay paired with the unregister in onPause, because EventBus throws if the same
        // subscriber is registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public static CustomActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        updateTitle();
    }

    protected void updateTitle() {
        titleTextView = (TextView) findViewById(R.id.title);
        if (titleTextView != null) {
            titleTextView.setText(getTitle());
        }
    }

    /**
     * Reads the theme's actionBarSize attribute in pixels and returns -1 if it cannot be resolved.
     * The TypedArray is recycled before returning.
     */
    protected int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfAttrActionBarSize = 0;
        TypedArray typedArray = obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        int actionBarSize = typedArray.getDimensionPixelSize(indexOfAttrActionBarSize, -1);
        typedArray.recycle();

        return actionBarSize;
    }

    @Override
    public void onBackPressed() {
        // AdsManager gets the first chance at the back press. When it returns true, the press is
        // consumed and the activity stays open.
        if (!AdsManager.getSharedInstance().onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final SocialNetworkManager.ShareQuestionEvent event) {
        // Removing the sticky event first means the dialog appears once instead of on every later
        // resume.
        EventBus.getDefault().removeStickyEvent(event);
        if (event.isComplete()) {
            Utils.showMessageDialog(this, null, getString(org.torrinex.skanwords.R.string.ask_for_help_done));
        } else {
            Utils.showMessageDialog(this, getString(org.torrinex.skanwords.R.string.error_title), getString(org.torrinex.skanwords.R.string.ask_for_help_fail));
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final SocialNetworkManager.ShareEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (event.isComplete()) {
            // The id is appended with no separator, so an id of 3 yields share_complete3.
            sendEvent("share_complete" + event.getId());
            if (event.isWithBonus()) {
                // The hints are credited before the dialog is built. The count is then joined with
                // the word form that spellVariantForNumber picks from hint1, hints and hints2 for
                // that number.
                int bonus = SettingsManager.getSharedInstance().getShareBonus();
                UserManager.getSharedInstance().addHints(bonus, "hint_share");
                Utils.showMessageDialog(this, getString(org.torrinex.skanwords.R.string.share_bonus_title), String.format(Locale.getDefault(), getString(org.torrinex.skanwords.R.string.auth_bonus_message),
                        bonus + " " + getString(Utils.spellVariantForNumber(bonus, org.torrinex.skanwords.R.string.hint1, org.torrinex.skanwords.R.string.hints, org.torrinex.skanwords.R.string.hints2))));
            }
        } else {
            sendEvent("share_fail" + event.getId());
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ShopManager.PurchaseEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        Utils.showMessageDialog(this, getString(org.torrinex.skanwords.R.string.purchase_complete), event.getMessage());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Utils.NetworkChangeEvent event) {
        // This sticky event is not removed, so each re-registration in onResume calls initUser
        // again with the last posted network event.
        GameManager.getSharedInstance().initUser(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final AdsManager.AdsUpdateEvent event) {
        // Visibility comes from AdsManager's current state, not from the event. Because the event
        // stays sticky, the icon is reapplied on each resume.
        View newVideoNotificationIcon = findViewById(org.torrinex.skanwords.R.id.new_video_notification_icon);
        if (newVideoNotificationIcon != null) {
            newVideoNotificationIcon.setVisibility(AdsManager.getSharedInstance().videoAdAvailable()
                    ? View.VISIBLE : View.GONE);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final AdsManager.RewardDialogEvent event) {
        // A reward event with a null message is not removed, so it is redelivered on each
        // registration and ignored each time.
        if (event.message != null) {
            EventBus.getDefault().removeStickyEvent(event);
            HintsBonusDialogFragment dialogFragment = new HintsBonusDialogFragment();
            dialogFragment.setMessage(event.message);
            dialogFragment.show(getFragmentManager(), "ads");
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final AdsManager.AdsBannerDialogEvent event) {
        // Removed first, like the other sticky requests, so the banner dialog shows once.
        EventBus.getDefault().removeStickyEvent(event);
        AdsDialogFragment dialogFragment = new AdsDialogFragment()
                .setType(AdsDialogFragment.DialogType.BANNER_ADS);
        dialogFragment.show(getFragmentManager(), "ads_dialog");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final AdRequiredDialog.AdsBlockedEvent event) {
        // This event is not sticky, so it is only handled while the activity is between onResume
        // and onPause. When the factory returns null for a type, nothing is shown.
        AdsDialogFragment dialogFragment = AdsDialogFragment.dialogFragmentForType(event.getType());
        if (dialogFragment != null) {
            dialogFragment.sendCloseEvent(event.isAds());
            dialogFragment.show(getFragmentManager(), "ads_dialog");
        }
    }

}
