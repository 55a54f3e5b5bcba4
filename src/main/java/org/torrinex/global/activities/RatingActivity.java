/*
 * Shows rating tables for the game type named by the GAME_TYPE_EXTRA intent extra, with one pager
 * tab per rating list in the response. onCreate sets up social login buttons and asks
 * RatingsManager for data; the answer comes back as a RatingUpdateEvent, and updateRating then
 * switches between a loading or error view and the pager. Login and user events update the sign-in
 * area or show dialogs. The intent must carry extras, because they are read without a null check.
 */
package org.torrinex.global.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.managers.RatingsManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.network.social.SocialNetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.rating.RatingResponseModel;
import org.torrinex.global.utils.Utils;
import org.torrinex.global.utils.widget.PagerSlidingTabStrip;
import org.torrinex.skanwords.R;

public class RatingActivity extends CustomActivity {
    private AppSectionsPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabs;
    /**
     * Last accepted response; null means nothing has loaded yet, and updateRating shows the
     * loading or error view.
     */
    private RatingResponseModel ratingResponseModel;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        setTitle(R.string.rating_title);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs_ratings);
        pager = (ViewPager) findViewById(R.id.pager_ratings);
        // The sign-in area is hidden once a social user exists; each network button row appears
        // only when settings enable login for that network.
        findViewById(R.id.auth_container).setVisibility(UserManager.getSharedInstance().getSocialUser() != null ? View.GONE : View.VISIBLE);
        findViewById(R.id.gp_container).setVisibility(SettingsManager.getSharedInstance().isAuthActiveForSocialNetwork("gp") ? View.VISIBLE : View.GONE);
        findViewById(R.id.fb_container).setVisibility(SettingsManager.getSharedInstance().isAuthActiveForSocialNetwork("fb") ? View.VISIBLE : View.GONE);
        findViewById(R.id.vk_container).setVisibility(SettingsManager.getSharedInstance().isAuthActiveForSocialNetwork("vk") ? View.VISIBLE : View.GONE);
        findViewById(R.id.gp_button).setOnClickListener(view -> authIn("gp"));
        findViewById(R.id.vk_button).setOnClickListener(view -> authIn("vk"));
        findViewById(R.id.fb_button).setOnClickListener(view -> authIn("fb"));
        requestRatingUpdate();
        // Runs right after the request, when the model is still null, so the loading or offline
        // view is shown until the response arrives.
        updateRating();
        sendEvent("open_" + getIntent().getExtras().getInt("GAME_TYPE_EXTRA", 0));
    }

    private void requestRatingUpdate() {
        // Fires an asynchronous request whose result reaches the RatingUpdateEvent handler.
        RatingsManager.getSharedInstance().getRatingForType(this, getIntent().getExtras().getInt("GAME_TYPE_EXTRA", 0));
    }

    private void updateRating() {
        if (ratingResponseModel == null) {
            // Online means a load is in progress, so retry is hidden; offline shows the connection
            // message and a retry button that re-requests.
            if (Utils.isOnline(this)) {
                ((TextView) findViewById(R.id.errorTextView)).setText(R.string.rating_loading);
                findViewById(R.id.retryButton).setVisibility(View.INVISIBLE);
            } else {
                ((TextView) findViewById(R.id.errorTextView)).setText(R.string.network_connection_needed_message_rating);
                findViewById(R.id.retryButton).setVisibility(View.VISIBLE);
                findViewById(R.id.retryButton).setOnClickListener(view -> {
                    requestRatingUpdate();
                });
            }
            findViewById(R.id.errorView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.errorView).setVisibility(View.GONE);
            findViewById(R.id.retryButton).setVisibility(View.GONE);
            // The current page index is captured before the adapter is replaced and restored
            // afterwards, so a refresh stays on the same tab where it still exists.
            int selected = pager.getCurrentItem();
            pagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager(), ratingResponseModel, this);
            pager.setAdapter(pagerAdapter);
            tabs.setViewPager(pager);
            // Tabs are shown only with two or more rating lists; with one, just the single page
            // appears.
            tabs.setVisibility(ratingResponseModel.getRatingList().size() >= 2 ? View.VISIBLE : View.GONE);
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(selected);
        }
    }

    private void authIn(String socialNetwork) {
        sendEvent("authorize_rating_" + socialNetwork);
        SocialNetworkManager.getSharedInstance().authorize(this, socialNetwork);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SocialNetworkManager.SocialUserModelChangeEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        // Cancelled logins stay silent; only real failures show the error dialog, and the sticky
        // event is consumed first.
        if (!event.isSuccess() && !event.isCancelled()) {
            Utils.showErrorDialog(this, new Error(getString(R.string.authentication_failed)));
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserManager.UserUpdateEvent event) {
        // Rechecks the social user on each user update to show or hide the sign-in area.
        findViewById(R.id.auth_container).setVisibility(UserManager.getSharedInstance().getSocialUser() != null ? View.GONE : View.VISIBLE);
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserManager.SocialUserUpdateEvent event) {
        if (!event.isLoggedIn()) {
            Utils.showMessageDialog(this, getString(R.string.authentication_alert), getString(R.string.social_conflict_message), (dialogInterface, i) -> UserManager.getSharedInstance().setSocialUser(event.getUserModel(), RatingActivity.this));
        } else if (SettingsManager.getSharedInstance().getLoginBonus() > 0) {
            int bonus = SettingsManager.getSharedInstance().getLoginBonus();
            Utils.showMessageDialog(this, getString(R.string.auth_bonus_title), String.format(Locale.getDefault(), getString(R.string.auth_bonus_message), bonus + " " + getString(Utils.spellVariantForNumber(bonus, R.string.hint1, R.string.hints, R.string.hints2))));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RatingsManager.RatingUpdateEvent event) {
        // A null model means the request failed; an offline device also gets a dialog, while
        // ratings already shown stay on screen.
        if (event.getModel() == null) {
            if (!Utils.isOnline(this)) Utils.showMessageDialog(this, getString(R.string.error_title), getString(R.string.need_network_message));
            // With no rating shown yet, the loading message gives way to the failure and a retry.
            if (ratingResponseModel == null) {
                ((TextView) findViewById(R.id.errorTextView)).setText(R.string.need_network_message);
                findViewById(R.id.retryButton).setVisibility(View.VISIBLE);
                findViewById(R.id.retryButton).setOnClickListener(view -> requestRatingUpdate());
            }
        } else if (getIntent().getExtras().getInt("GAME_TYPE_EXTRA", 0) == event.getModel().getTypeCode()) {
            ratingResponseModel = event.getModel();
            updateRating();
        }
    }

    /**
     * Builds one RatingFragment per rating list; each receives its list entry and the type code as
     * serializable arguments.
     */
    public static class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {

        private final RatingResponseModel ratingsModel;

        public AppSectionsPagerAdapter(FragmentManager fm, RatingResponseModel ratingsModel, Activity activity) {
            super(fm);
            this.ratingsModel = ratingsModel;
            // Reverses the model's list in place, so page 0 shows the last list in the received
            // order.
            Collections.reverse(this.ratingsModel.getRatingList());
        }

        @Override
        public Fragment getItem(int i) {
            RatingFragment fragment = new RatingFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("RATING_MODEL_EXTRA", ratingsModel.getRatingList().get(i));
            bundle.putSerializable("GAME_TYPE_EXTRA", ratingsModel.getTypeCode());
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager rebuild every page when notifyDataSetChanged
            // runs.
            return FragmentStatePagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return ratingsModel.getRatingList().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions past the list end get the fallback title "Section n", e.g. position 2
            // gives "Section 3".
            return position < ratingsModel.getRatingList().size() ? ratingsModel.getRatingList().get(position).getName() : "Section " + (position + 1);
        }
    }
}
