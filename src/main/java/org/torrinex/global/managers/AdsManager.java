/*
 * Coordinates banner, interstitial and rewarded-video advertising through Google Mobile Ads, paces
 * how often ads appear, and reports ad lifecycle steps as named analytics events through
 * EventManager. One shared instance is configured in stages: init starts the SDKs and attaches the
 * rewarded-video listener, setAdsSettings stores the settings model, and update creates the
 * interstitial and starts loading. Settings must therefore be present before update can build
 * anything, and setAdsSettings only reloads once update has created the interstitial. Pacing state
 * lives in preferences: a persistent request counter and the times the last ad and the last
 * rewarded video were shown, which needToShowGameStartInterstitial and adBlocked read. Rewards
 * wait in a Reward object until the video grants them, then go out as sticky EventBus events,
 * along with AdsUpdateEvent notices whenever ad availability may have changed.
 */
package org.torrinex.global.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinSdk;
import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.torrinex.global.activities.CustomActivity;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.events.utils.EventsSender;
import org.torrinex.global.models.network.GameBaseModel;
import org.torrinex.global.models.network.settings.AdsRequireModel;
import org.torrinex.global.models.network.settings.AdsSettingsModel;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.CustomApplication;

/**
 * Implements EventsSender so it can pass itself to EventManager.sendCustomEvent as the event
 * source.
 */
public class AdsManager implements EventsSender {

    private final static String APP_ID = "ca-app-pub-0000000000000000~0000000000";
    private static AdsManager sharedInstance = null;

    /**
     * Built once on first use in addBanner and then reused for every later banner of the same
     * size.
     */
    AdRequest smartAdsRequest;
    AdRequest largeAdsRequest;

    /**
     * Posted as a sticky event when a rewarded video grants its reward, carrying the message
     * stored on the pending Reward.
     */
    public static class RewardDialogEvent {
        public final String message;

        public RewardDialogEvent(String message) {
            this.message = message;
        }
    }

    public enum AdType {
        AD_TYPE_REWARDED_VIDEO,
        AD_TYPE_INTERSTITIAL,
        AD_TYPE_UNKNOWN
    }

    /**
     * Describes what the user earns from an ad: hints, games, a doubling flag, a trivia flag and a
     * source tag used in analytics event names. Setters return this so a reward can be built in
     * one chained expression before it is handed to showRewardAds.
     */
    public static class Reward implements Serializable {

        private AdType type;
        private int hints = 0;
        private String event;
        public boolean doubled = false;
        public String message = null;
        private ArrayList<GameBaseModel> games = new ArrayList<>();
        boolean isTrivia = false;
        private String source = "unknown";

        public Reward setMessage(String msg) {
            this.message = msg;
            return this;
        }

        /**
         * True when nothing is left to grant: fewer than one hint, an empty game list and not
         * doubled. For example, setHints(0) with no games and doubled false counts as complete,
         * while setHints(1) does not.
         */
        public boolean isComplete() {
            return hints < 1 && !hasGames() && !doubled;
        }

        public Reward setHints(int hintsCount) {
            hints = hintsCount;
            return this;
        }

        public Reward addGame(GameBaseModel gameReward) {
            games.add(gameReward);
            return this;
        }

        public Reward setType(AdType adsType) {
            type = adsType;
            return this;
        }

        public Reward setEvent(String event) {
            this.event = event;
            return this;
        }

        public Reward setDoubled() {
            doubled = true;
            return this;
        }

        public int getHints() {
            return hints;
        }

        public ArrayList<GameBaseModel> getGames() {
            return games;
        }

        public String getEvent() {
            return event;
        }

        public void addGames(GameBaseModel[] games) {
            Collections.addAll(this.games, games);
        }

        public boolean hasGames() {
            return games.size() > 0;
        }

        public void clearGames() {
            games.clear();
        }

        public Reward setTriviaQuestions() {
            isTrivia = true;
            return this;
        }

        public boolean isTrivia() {
            return isTrivia;
        }

        public Reward setSource(String source) {
            this.source = source;
            return this;
        }

        String getSource() {
            return this.source;
        }

        public AdType getType() {
            return type;
        }
    }

    /**
     * Posted as a sticky event from onRewarded; getType repeats the AdType that showRewardAds
     * stamped on the reward.
     */
    public static class RewardEvent {

        protected AdType type;
        final Reward reward;

        public RewardEvent(AdType adsType, Reward reward) {
            super();
            this.type = adsType;
            this.reward = reward;
        }

        public AdType getType() {
            return type;
        }

        public Reward getReward() {
            return reward;
        }
    }

    /**
     * Empty marker posted sticky whenever rewarded-video availability may have changed, so
     * subscribers can re-query videoAdAvailable.
     */
    public class AdsUpdateEvent {

    }

    /**
     * Repeating in-game timer. gameStarted replaces it, and gameEnded cancels it and sets it back
     * to null.
     */
    private Timer mGameAdsTimer = null;

    /**
     * In-memory copy of the persisted request counter; the preference value is the one actually
     * used for decisions.
     */
    private int mAdsRequests = 0;
    private AdsSettingsModel adsSettings;
    private Context mAdsContext;
    private InterstitialAd mInterstitialGameAd;
    private RewardedVideoAd mRewardedVideo;
    /**
     * Pending reward set by showRewardAds and read by the rewarded-video listener when the video
     * grants its reward or reports open, start, close or leave events.
     */
    private Reward mReward;
    /**
     * Guards against a second load request while one is in flight. It is set in loadRewardedVideo
     * and cleared by the loaded and failed callbacks.
     */
    private boolean mLoadingVideo = false;
    private boolean initted = false;
    /**
     * AdListener that also carries a source string, so interstitial open, close and leave events
     * are tagged with the placement most recently passed to showInterstitial.
     */
    private class CustomListener extends AdListener {
        String source;

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }
    }
    private CustomListener mAdListener = new CustomListener() {
        @Override
        public void onAdClosed() {
            // Starts loading the next interstitial as soon as the current one closes, so one is
            // ready for the next placement.
            loadInterstitial();
            EventManager.getInstance().sendCustomEvent(AdsManager.this, "interstitial_closed_" + getSource(), null, null, false);

        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            EventManager.getInstance().sendCustomEvent(AdsManager.this, "interstitial_load_failed__" + errorCode + "_" + (Utils.isOnline(CustomApplication.getInstance())), null, null, false);

        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            EventManager.getInstance().sendCustomEvent(AdsManager.this, "interstitial_left_app_" + getSource(), null, null, false);

        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            // Records the show time that needToShowGameStartInterstitial and adBlocked measure
            // their delays from.
            PreferencesManager.getSharedInstance().setLongPref(CustomApplication.getInstance(), "ADS_SHOW_TIME_KEY", new Date().getTime());
            EventManager.getInstance().sendCustomEvent(AdsManager.this, "interstitial_open_" + getSource(), null, null, false);
        }

        @Override
        public void onAdLoaded() {
            EventManager.getInstance().sendCustomEvent(AdsManager.this, "interstitial_loaded_", null, null, false);
            super.onAdLoaded();
        }
    };

    private AdsManager() {

    }

    /**
     * Lazily creates the single instance on first call; the private constructor keeps this the
     * only way to obtain one.
     */
    public static AdsManager getSharedInstance() {

        if (sharedInstance == null) {

            sharedInstance = new AdsManager();

        }

        return sharedInstance;
    }

    @Override
    public String eventSenderName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public Context eventContext() {
        return CustomApplication.getInstance();
    }

    /**
     * A null settings model is ignored, so previously stored settings stay in effect.
     */
    public void setAdsSettings(AdsSettingsModel settings) {

        if (settings != null) {

            adsSettings = settings;
            recreateAds();
        }
    }

    /**
     * Runs only once; later calls are ignored because of the initted flag. The first
     * loadRewardedVideo call does nothing unless settings were already set.
     */
    public void init(final Context context) {
        if (!initted) {
            MobileAds.initialize(context, APP_ID);
            AppLovinSdk.initializeSdk(context);
            final RewardedVideoAdListener listener = new RewardedVideoAdListener() {

                public void onRewarded(RewardItem reward) {
                    // Reward events are only posted when showRewardAds has set a pending reward;
                    // the show timestamps below are updated either way.
                    if (mReward != null) {
                        EventBus.getDefault().postSticky(new RewardEvent(mReward.getType(), mReward));
                        EventBus.getDefault().postSticky(new RewardDialogEvent(mReward.message));
                    }
                    PreferencesManager.getSharedInstance().setLongPref(context, "ADS_SHOW_TIME_KEY", new Date().getTime());
                    // Separate video timestamp, read by adBlocked when the required ad type is 2.
                    PreferencesManager.getSharedInstance().setLongPref(context, "VIDEO_ADS_SHOW_TIME_KEY", new Date().getTime());
                    EventManager.getInstance().sendCustomEvent(AdsManager.this, "reward_vid_done_" + reward.getType(), null, null, false);
                }

                public void onRewardedVideoAdLeftApplication() {
                    EventManager.getInstance().sendCustomEvent(AdsManager.this, "reward_vid_left_" + (mReward != null ? mReward.getSource() : "no_reward"), null, null, false);
                }

                public void onRewardedVideoCompleted() {

                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    // Clearing the flag here lets loadRewardedVideo issue a new request after this
                    // one has finished.
                    mLoadingVideo = false;
                    EventBus.getDefault().postSticky(new AdsUpdateEvent());
                    EventManager.getInstance().sendCustomEvent(AdsManager.this, "reward_vid_loaded_", null, null, false);
                }

                public void onRewardedVideoAdOpened() {
                    EventManager.getInstance().sendCustomEvent(AdsManager.this, "reward_vid_opened_" + (mReward != null ? mReward.getSource() : "no_reward"), null, null, false);

                }

                public void onRewardedVideoStarted() {
                    EventManager.getInstance().sendCustomEvent(AdsManager.this, "reward_vid_started_" + (mReward != null ? mReward.getSource() : "no_reward"), null, null, false);

                }

                public void onRewardedVideoAdClosed() {
                    EventManager.getInstance().sendCustomEvent(AdsManager.this, "reward_vid_closed_" + (mReward != null ? mReward.getSource() : "no_reward"), null, null, false);
                    EventBus.getDefault().postSticky(new AdsUpdateEvent());
                    // Non-sticky, so only subscribers registered at this moment receive it.
                    EventBus.getDefault().post(new VideoAdClosed());
                    // Requests the next video right away, because a shown video cannot be shown
                    // again.
                    loadRewardedVideo();
                }

                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    // Also cleared on failure; otherwise the in-flight guard would block every
                    // later load attempt.
                    mLoadingVideo = false;
                    EventManager.getInstance().sendCustomEvent(AdsManager.this, "reward_vid_failed__" + errorCode + "_" + (Utils.isOnline(CustomApplication.getInstance())), null);
                    EventBus.getDefault().postSticky(new AdsUpdateEvent());
                }

            };
            // Listener is attached here once. update later fetches the instance again without
            // reattaching a listener.
            mRewardedVideo = MobileAds.getRewardedVideoAdInstance(context);
            mRewardedVideo.setRewardedVideoAdListener(listener);

            loadRewardedVideo();
            initted = true;
        }
    }

    /**
     * Does nothing until both settings exist and update has created the interstitial. The unit id
     * is only set when none is set yet, so later settings changes keep the first interstitial unit
     * id.
     */
    private void recreateAds() {

        if (getAdsSettings() != null && mInterstitialGameAd != null) {

            if (mInterstitialGameAd.getAdUnitId() == null)
                mInterstitialGameAd.setAdUnitId(getAdsSettings().getGameInterstitialUnitId());
            loadRewardedVideo();
            loadInterstitial();
        }
    }

    /**
     * Returns early without settings, so setAdsSettings must come before update. The interstitial
     * is created only once, while the context and video instance are refreshed on every call.
     */
    public void update(final Context context) {

        if (getAdsSettings() == null)
            return;

        if (mInterstitialGameAd == null) {
            mInterstitialGameAd = new InterstitialAd(context);
            mInterstitialGameAd.setAdListener(mAdListener);
        }
        // Remembered so onDestroy tears down the rewarded video only for this same context.
        mAdsContext = context;
        mRewardedVideo = MobileAds.getRewardedVideoAdInstance(context);
        recreateAds();
    }

    /**
     * Compact banners use the smart size and are gated by showBanner. Large ones use a medium
     * rectangle and are gated by the same pacing check as interstitials, so each large call also
     * advances the request counter.
     */
    public void addBanner(final Context context, ViewGroup layout, ViewGroup.LayoutParams params, boolean compact) {

        if (!getAdsSettings().isAdsEnabled()) {
            return;
        }

        AdView adView = new AdView(context);
        AdRequest request;
        if (compact) {
            if (!getAdsSettings().showBanner()) {
                return;
            }
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getAdsSettings().getBannerUnitId());
            if (smartAdsRequest == null) {
                smartAdsRequest = new AdRequest.Builder().build();
            }
            request = smartAdsRequest;
        } else {

            // This check also increments the persistent request counter, even when it decides not
            // to show.
            if (!needToShowGameStartInterstitial(context)) {
                return;
            }
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(getAdsSettings().getLargeBannerUnitId());
            if (largeAdsRequest == null) {
                largeAdsRequest = new AdRequest.Builder().build();
            }
            request = largeAdsRequest;
            // Counts the large banner as a shown ad at request time, before it loads, restarting
            // the pacing delay.
            PreferencesManager.getSharedInstance().setLongPref(CustomApplication.getInstance(), "ADS_SHOW_TIME_KEY", new Date().getTime());

        }

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }
        });
        // The container is made visible before the ad loads, so it shows even if the request later
        // fails.
        layout.setVisibility(View.VISIBLE);
        adView.loadAd(request);
        layout.addView(adView, params);
    }

    public boolean intAdAvailable() {
        return mInterstitialGameAd != null && mInterstitialGameAd.isLoaded();
    }

    public boolean videoAdAvailable() {
        return mRewardedVideo != null && mRewardedVideo.isLoaded();
    }

    /**
     * Returns true only when a loaded video was shown. Otherwise it logs a no-ads event tagged
     * with the reward's source and asks for a new load.
     */
    public boolean showRewardAds(AdType adsType, Reward reward) {

        boolean showed = false;
        // Stores the reward before checking availability, so a later grant delivers this reward.
        this.mReward = reward.setType(adsType);

        if (mRewardedVideo != null && mRewardedVideo.isLoaded()) {
            showed = true;
            mRewardedVideo.show();

            EventBus.getDefault().postSticky(new AdsUpdateEvent());
        } else {
            EventManager.getInstance().sendCustomEvent(this, "reward_vid_no_ads_" + (mReward != null ? mReward.getSource() : "no_reward"), null, null, false);
            loadRewardedVideo();
        }

        return showed;
    }

    /**
     * Instead of showing an ad, posts AdsBannerDialogEvent for the UI to display when pacing
     * allows. It always returns true, including in the background or with ads disabled.
     */
    public boolean showBannerDialog(Context context, String event) {
        if (!CustomApplication.getInstance().isBackground()) {
            if (!getAdsSettings().isAdsEnabled()) {
                EventManager.getInstance().sendCustomEvent(this, "banner_disabled_" + event, null, null, false);
            } else if (needToShowGameStartInterstitial(context)) {
                EventBus.getDefault().postSticky(new AdsBannerDialogEvent());
            }
        }
        return true;
    }

    /**
     * Returns true when the call is handled without needing a fallback: in the background, with
     * ads disabled, or with a loaded ad, even when pacing suppresses showing it. It returns false
     * only when no interstitial is loaded.
     */
    public boolean showInterstitial(Context context, String event) {

        boolean showed = false;
        // Set before any branch, so analytics events from this call and later listener callbacks
        // share the caller's event name.
        mAdListener.setSource(event);

        if (CustomApplication.getInstance().isBackground()) {
            return true;
        } else if (!getAdsSettings().isAdsEnabled()) {
            EventManager.getInstance().sendCustomEvent(this, "interstitial_disabled_" + mAdListener.getSource(), null, null, false);
            return true;
        } else if (mInterstitialGameAd.isLoaded()) {
            if (needToShowGameStartInterstitial(context)) {
                mInterstitialGameAd.show();
            } else {
                EventManager.getInstance().sendCustomEvent(this, "interstitial_not_yet_" + mAdListener.getSource(), null, null, false);
            }
            showed = true;

        } else {
            // loadInterstitial skips the request if one is already loading. The check below then
            // tells apart an in-flight load from no load at all.
            loadInterstitial();
            if (mInterstitialGameAd.isLoading()) {
                EventManager.getInstance().sendCustomEvent(this, "interstitial_no_ads_loading_" + mAdListener.getSource(), null, null, false);
            } else {
                EventManager.getInstance().sendCustomEvent(this, "interstitial_no_ads_" + mAdListener.getSource(), null, null, false);
            }
        }
        return showed;
    }

    /**
     * Reads the counter, stores counter plus one, then compares the value read before the
     * increment with the start offset. With offset 3, the calls that read 0, 1 and 2 return false.
     * From the fourth call on, it returns true once getAdsDelay seconds have passed since
     * ADS_SHOW_TIME_KEY. With a delay of 60, that means at least 60000 ms.
     */
    private boolean needToShowGameStartInterstitial(Context context) {

        boolean needToShow = false;

        if (getAdsSettings() != null) {

            int adsRequests = getAdsRequests(context);
            setAdsRequests(context, getAdsRequests(context) + 1);
            // show only after the start offset is reached and the delay since the last ad has passed
            if (adsRequests >= getAdsSettings().getAdsStartOffset()) {

                // Delay is in seconds and is scaled to milliseconds to compare with the stored
                // epoch time.
                if ((PreferencesManager.getSharedInstance().getLongPref(context,
                        "ADS_SHOW_TIME_KEY")
                        + (getAdsSettings().getAdsDelay() * 1000)) <= new Date()
                        .getTime()) {
                    needToShow = true;
                }
            }

        }

        return needToShow;
    }

    /**
     * Skips loading when an ad is ready or already loading, or when recreateAds has not yet set
     * the unit id.
     */
    private void loadInterstitial() {
        if (mInterstitialGameAd != null && !mInterstitialGameAd.isLoaded()
                && !mInterstitialGameAd.isLoading() && mInterstitialGameAd.getAdUnitId() != null) {
            mInterstitialGameAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Requires settings with a video unit id and no video loaded or loading; the flag below blocks
     * duplicate requests.
     */
    private void loadRewardedVideo() {
        if (getAdsSettings() != null && getAdsSettings().getRewardedVideoUnitId() != null && mRewardedVideo != null && !mRewardedVideo.isLoaded() && !mLoadingVideo) {
            mRewardedVideo.loadAd(getAdsSettings().getRewardedVideoUnitId(), new AdRequest.Builder().build());
            mLoadingVideo = true;
        }
    }

    public void onStart(Activity context) {

    }

    public void onPause(Activity context) {
        if (mRewardedVideo != null)
            mRewardedVideo.pause(context);
    }

    public void onResume(Activity context) {
        if (mRewardedVideo != null)
            mRewardedVideo.resume(context);
    }

    public void onStop(Activity context) {

    }

    /**
     * Only the context last passed to update destroys the video, so closing some other activity
     * leaves it intact.
     */
    public void onDestroy(Activity context) {

        if (context == mAdsContext && mRewardedVideo != null) {
            mRewardedVideo.destroy(context);
        }
    }

    /**
     * ************************************
     * ADS REQUEST RELATED
     * *************************************
     */

    private int getAdsRequests(Context context) {
        // The count is reread from preferences on every call, so it persists across restarts.
        mAdsRequests = context.getApplicationContext().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getInt(
                "ADS_REQUEST_KEY", 0);
        return mAdsRequests;
    }

    /**
     * apply writes asynchronously, but SharedPreferences updates its in-memory values immediately,
     * so the next getAdsRequests sees the new count.
     */
    private void setAdsRequests(Context context, int adsRequests) {

        SharedPreferences.Editor editor = context
                .getApplicationContext()
                .getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE)
                .edit();

        editor.putInt("ADS_REQUEST_KEY", adsRequests);
        editor.apply();
        mAdsRequests = adsRequests;
    }

    /**
     * Cancels any earlier timer first, so only one runs. With an interval of at least 1 ms, it
     * fires every interval milliseconds starting after one interval. An interval of 0 or less
     * schedules nothing.
     */
    public void gameStarted(final CustomActivity context) {
        final long interval = getAdsSettings().getIngameTimerInterval();
        gameEnded();
        if (interval >= 1) {
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on a background thread, so the event is posted on the
                    // activity's UI thread.
                    context.runOnUiThread(() -> EventManager.getInstance().sendCustomEvent(context, "game_interval"));
                }
            };
            mGameAdsTimer = new Timer();
            mGameAdsTimer.schedule(task, interval, interval);
        }
    }

    /**
     * Empty marker posted once per closed rewarded video.
     */
    private class VideoAdClosed {

    }

    public static class AdsBannerDialogEvent {

    }

    public void gameEnded() {
        if (mGameAdsTimer != null) {
            mGameAdsTimer.cancel();
            mGameAdsTimer.cancel();
            mGameAdsTimer = null;
        }
    }

    /**
     * Returns Chartboost's own answer for whether it consumed the back press.
     */
    public boolean onBackPressed() {
        return Chartboost.onBackPressed();
    }

    public AdsSettingsModel getAdsSettings() {
        return adsSettings == null ? null : adsSettings;
    }

    /**
     * Returns the required ad type (1 interstitial, 2 rewarded video) when more seconds have
     * passed since the matching show time than the configured limit allows. Otherwise it returns
     * 0. For example, with type 1, a limit of 300 and the last ad 400 seconds ago, it returns 1
     * and logs game_blocked_int_ with the current availability.
     */
    public int adBlocked(Context context) {
        int type = 0;
        if (getAdsSettings().isAdsEnabled() && getAdsSettings().getRequire() != null) {
            AdsRequireModel require = getAdsSettings().getRequire();
            long diff = 0;
            long allowedIntervalInSec = 1;
            // check if ads should be blocked. only for interstitial and rewarded video
            type = require.getAdsType();
            // Other type values keep diff at 0 and the limit at 1, so the comparison below fails
            // and 0 is returned.
            if (type == 1) {
                diff = (new Date().getTime() - PreferencesManager.getSharedInstance().getLongPref(context, "ADS_SHOW_TIME_KEY")) / 1000;
                allowedIntervalInSec = AdsManager.getSharedInstance().getAdsSettings().getNoIntAdsTime();

            } else if (type == 2) {
                diff = (new Date().getTime() - PreferencesManager.getSharedInstance().getLongPref(context, "VIDEO_ADS_SHOW_TIME_KEY")) / 1000;
                allowedIntervalInSec = AdsManager.getSharedInstance().getAdsSettings().getNoVideoAdsTime();
            }

            // A limit of 0 or less disables the check for that type.
            if (allowedIntervalInSec > 0 && diff > allowedIntervalInSec) {
                if (type == 1) {
                    EventManager.getInstance().sendCustomEvent(this, "game_blocked_int_" + intAdAvailable(),null, null, false);
                } else {
                    EventManager.getInstance().sendCustomEvent(this, "game_blocked_video_" + videoAdAvailable(), null, null, false);
                }
            } else {
                type = 0;
            }
        }
        return type;
    }
}
