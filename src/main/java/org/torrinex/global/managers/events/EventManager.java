/*
 * Collects named analytics events from callers, reports each one to a Google Analytics tracker,
 * and queues it in preferences storage under "EVENTS_KEY" for batch upload through NetworkManager.
 * sendCustomEvent builds the full title from the sender name and may first show an ad configured
 * for that title. It then filters the title through the settings and, on a background thread,
 * appends it to storage and tries a flush. start schedules a repeating timer that clears the
 * waiting flag and flushes, and stop flushes regardless of that flag and cancels the timer. The
 * stored list and the waiting flag are shared by all these paths and touched under the sending
 * lock.
 */
package org.torrinex.global.managers.events;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.managers.AdsDialogsManager;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.PreferencesManager;
import org.torrinex.global.managers.events.utils.EventsSender;
import org.torrinex.global.managers.network.NetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.BaseResponseModel;
import org.torrinex.global.models.network.settings.AdEventModel;
import org.torrinex.global.utils.DeviceID;
import org.torrinex.global.utils.Utils;
import org.torrinex.global.widgets.dialogs.AdRequiredDialog;
import org.torrinex.global.widgets.dialogs.AdsDialogFragment;
import org.torrinex.skanwords.CustomApplication;
import org.torrinex.skanwords.R;

@SuppressWarnings("WeakerAccess")
public class EventManager {

    /**
     * Title fragments that callers pass as eventTitle; sendCustomEvent puts the sender name and an
     * underscore in front, so a sender named game with EVENT_OPEN yields game_open.
     */
    public static final String EVENT_SHOWN = "show_";
    public static final String EVENT_OPEN = "open";
    public static final String EVENT_CANCEL = "cancel";
    public static final String EVENT_BUY = "buy";
    public static final String EVENT_PAY = "pay";

    public static final String EVENT_PLAY_FAST = "play_fast";
    public static final String EVENT_STEP = "step_";

    public static final String EVENT_QUESTION_SELECT = "question_select";
    public static final String EVENT_GAMEPLAY_ENTER_LETTER = "gameplay_enter_letter_";
    public static final String EVENT_GAMEPLAY_NEXT_CELL = "gameplay_next_cell";
    public static final String EVENT_GAMEPLAY_CELL_CLICK = "gameplay_cell_click";
    public static final String EVENT_GAMEPLAY_QUESTION_SOLVED = "gameplay_question_solved";
    public static final String EVENT_GAME_WIN_DOUBLE = "game_win_double_video_reward";

    public static final String EVENT_VIDEO = "video_reward_";
    public static final String EVENT_DAILY_SHOW = "daily_show";
    public static final String EVENT_DAILY_TAKE = "daily_take_";
    public static final String EVENT_NOT_TEXT = "not_text_question";
    public static final String EVENT_NO_CELL_FOR_HINT = "no_cell_for_hint";
    public static final String EVENT_NO_QUESTION_FOR_HELP = "no_question_to_ask";

    public static final String EVENT_HINT_WIN = "game_win";
    public static final String EVENT_HINT_WIN_DOUBLE = "game_win_double";
    public static final String EVENT_HINT_LOGIN = "hint_login";
    public static final String EVENT_HINT_KEYWORD = "hint_keyword";
    public static final String EVENT_HINT_PURCHASE = "hint_purchase";
    public static final String EVENT_HINT_SHARE = "hint_share";
    public static final String EVENT_HINT_USE = "hint_use";
    public static final String EVENT_HINT_USE_TRIVIA = "hint_use_trivia";
    public static final String EVENT_HINT_TRIVIA_EARNED = "hint_trivia_earned";
    public static final String EVENT_HINT_ADD_GAME = "hint_add_game";
    public static final String EVENT_HINT_INIT = "init";

    public static final String EVENT_NO_NEXT_GAME = "no_next_game";

    public static final String EVENT_DAILY_RECEIVE = "daily_receive";
    public static final String EVENT_DAILY_DOUBLE = "daily_double";
    public static final String EVENT_DAILY_BONUS_INFO = "daily_info";
    public static final String EVENT_AUTH_SIDE = "authorize_side_";
    public static final String EVENT_AUTH_RATING = "authorize_rating_";
    public static final String EVENT_SHARE_GAME_FINISH = "share_game_finish";
    public static final String EVENT_SHARE_COMPLETE = "share_complete";
    public static final String EVENT_SHARE_FAIL = "share_fail";
    public static final String EVENT_SHARE_LINK = "share_link_";
    public static final String EVENT_SHARE_TEXT = "share_text_";

    public static final String EVENT_PAY_HINTS = "pay_hints_";
    public static final String EVENT_NO_SKU = "no_sku_";
    public static final String EVENT_SHOP_INIT = "init_";
    public static final String EVENT_SHOP_RESPONSE = "update_response_";
    public static final String EVENT_SHOP_PURCHASE = "purchase_";
    public static final String EVENT_SHOP_RESTORE = "restore";
    public static final String EVENT_SHOP_PURCHASED = "purchased";
    public static final String EVENT_BANNER_DISABLED = "banner_disabled_";
    public static final String EVENT_INTER_DISABLED = "interstitial_disabled_";
    public static final String EVENT_INTER_NO_ADS = "interstitial_no_ads_";
    public static final String EVENT_INTER_NO_ADS_LOADING = "interstitial_no_ads_loading_";
    public static final String EVENT_INTER_NO_NEED = "interstitial_not_yet_";

    public static final String EVENT_INTER_LOADED = "interstitial_loaded_";
    public static final String EVENT_INTER_LOAD_FAILED = "interstitial_load_failed_";
    public static final String EVENT_INTER_CLOSED = "interstitial_closed_";
    public static final String EVENT_INTER_OPEN = "interstitial_open_";
    public static final String EVENT_INTER_LEFT_APP = "interstitial_left_app_";

    public static final String EVENT_TRIVIA_OPENED = "trivia_opened";
    public static final String EVENT_TRIVIA_VIDEO = "trivia_video_reward";
    public static final String EVENT_TRIVIA_END = "trivia_end";

    public static final String EVENT_TRIVIA_INTERVAL = "trivia_interval";

    public static final String EVENT_GAME_START = "game_start";
    public static final String EVENT_GAME_INTERVAL = "game_interval";
    public static final String EVENT_GAME_FINISHED = "game_finished";

    public static final String EVENT_RATING = "rating_";
    public static final String EVENT_GAMES_LIST_RETRIEVED = "retrieved_";
    public static final String EVENT_GAME_OPEN = "game_open_";
    public static final String EVENT_LIST_OPEN = "game_type_open_";
    public static final String EVENT_GAME_ACTION = "game_action_";
    public static final String EVENT_MAIN_START = "main_activity_start";
    public static final String EVENT_TO_MENU = "to_menu";
    public static final String EVENT_GAME_BLOCKED = "game_blocked_";
    public static final String EVENT_REWARD_LOADED = "reward_vid_loaded_";
    public static final String EVENT_REWARD_NO_ADS = "reward_vid_no_ads_";
    public static final String EVENT_REWARD_OPENED = "reward_vid_opened_";
    public static final String EVENT_REWARD_CLOSED = "reward_vid_closed_";
    public static final String EVENT_REWARD_STARTED = "reward_vid_started_";
    public static final String EVENT_REWARD_REWARD = "reward_vid_done_";
    public static final String EVENT_REWARD_LEFT = "reward_vid_left_";
    public static final String EVENT_REWARD_FAILED = "reward_vid_failed_";
    public static final String EVENT_NOTIFICATION = "notification_open_";
    public static final String EVENT_ACTION = "action_";
    public static final String EVENT_FEEDBACK = "feedback";

    public static final String EVENT_IMAGES_START_DOWNLOAD = "images_start_download";
    public static final String EVENT_IMAGES_COMPLETE = "images_complete";
    public static final String EVENT_IMAGES_FAILED = "images_failed_";

    public static final String EVENT_FILTER_CHOSE = "filter_chose";
    public static final String EVENT_FILTER_OPENED = "filter_open";
    public static final String EVENT_FILTER_CANCELLED = "filter_cancel";

    public static final String EVENT_CLOSE = "close_";

    /**
     * The shared monitor for the stored event list and the waiting flag; it is final, so every
     * path locks the same object.
     */
    private final Integer sending = 0;
    private Integer GAMutex = 0;

    /**
     * Non-null only between start and stop.
     */
    private Timer timer;
    /**
     * Created lazily by getInstance and kept for the process lifetime.
     */
    private static EventManager staticInstance = null;
    /**
     * Set true when a batch is handed to the network; only the timer task sets it back to false,
     * so between ticks the sends triggered by events leave new events in storage.
     */
    private boolean waiting = false;
    /**
     * Static, so one tracker is shared by every caller once getDefaultTracker has built it.
     */
    private static Tracker mTracker;

    /**
     * Registering here lets onMessageEvent receive EventBus posts as soon as getInstance first
     * builds the instance.
     */
    private EventManager() {
        EventBus.getDefault().register(this);
    }

    /**
     * Creates the instance on first call without locking and returns the same object afterwards.
     */
    public static EventManager getInstance(){
        if (staticInstance == null){
            staticInstance = new EventManager();
        }
        return staticInstance;
    }

    /**
     * The first run has zero delay, then it repeats at the interval from SettingsManager, which
     * Timer treats as milliseconds.
     */
    public void start(){
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Clearing waiting inside the lock lets each tick flush even if the previous
                // batch's network callback has not yet come back.
                synchronized (sending) {
                    waiting = false;
                    sendEvents(CustomApplication.getInstance(), true);
                }
            }
        };
        timer = new Timer();
        timer.schedule(task, 0, SettingsManager.getSharedInstance().getEventsSendInterval());
    }

    public void stop(Context context){
        // This passes canWait as false, so pending events are flushed even while a batch is still
        // marked as waiting. It takes the same lock as the timer task and event-triggered sends.
        synchronized (sending) {
            sendEvents(context, false);
        }
        // The null check covers stop being called without start, or twice; cancel stops all
        // further ticks.
        if (timer != null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Callers must hold the sending lock, and every shown caller does. A send is skipped when a
     * batch is pending and canWait is true. Offline, the events stay stored until a later call
     * finds the device online.
     */
    private void sendEvents(Context context, boolean canWait){
        if (waiting && canWait)
            Log.d("Events manager", "should wait");
        else if (Utils.isOnline(context)){
            ArrayList<EventModel> eventsArray = PreferencesManager.getSharedInstance().getListEvents(context, "EVENTS_KEY");
            // The stored list is cleared before the request goes out, and both callbacks are
            // empty, so a batch's events leave storage whatever the network outcome.
            if (eventsArray != null && !eventsArray.isEmpty()){
                if (eventsArray.size() >= 1) {
                    PreferencesManager.getSharedInstance().clearListEvents(context, "EVENTS_KEY");
                    // Marks a batch as pending, so later calls with canWait true back off until
                    // the next timer tick.
                    waiting = true;
                    NetworkManager.getSharedInstance().sendEvents(context, eventsArray, new NetworkManager.NetworkRequestObserver<BaseResponseModel>() {
                        @Override
                        public void onComplete(BaseResponseModel responseObject) {

                        }

                        @Override
                        public void onFail(Error error) {

                        }
                    });
                }
            }
        }
    }

    /**
     * With sender name game and eventTitle hint_use, title becomes game_hint_use. Ad checks run on
     * the calling thread and before checkEvent, so an ad may show for a title the blacklist later
     * drops.
     */
    public void sendCustomEvent(EventsSender sender, String eventTitle, HashMap<String, String> addition, AdsManager.Reward reward, boolean checkAds) {
        String title = sender.eventSenderName() + "_" + eventTitle;
        if(checkAds)
            checkAdsEvent(sender.eventContext(), title, reward);
        if (checkEvent(title)) {
            if(reward != null) {
                // The reward gets the bare eventTitle here, while checkAdsEvent gives it the full
                // prefixed title as its source.
                reward.setEvent(eventTitle);
            }
            // Analytics and storage work run on AsyncTask's shared executor, off the caller's
            // thread.
            AsyncTask.execute(() -> {
                sendAnalyticsEvent(sender.eventContext(), title);
                final EventModel eventModel = new EventModel(title, addition);
                // This uses the same lock as the timer task, so only one path at a time adds to,
                // reads and clears the stored list.
                synchronized (sending) {
                    PreferencesManager.getSharedInstance().addListEvent(sender.eventContext(), eventModel, "EVENTS_KEY");
                    sendEvents(sender.eventContext(), true);
                }
            });
        }
    }

    /**
     * Same as the full form with no reward and ad checks on.
     */
    public void sendCustomEvent(EventsSender sender, String eventTitle, HashMap<String, String> addition){
        sendCustomEvent(sender, eventTitle, addition, null, true);
    }

    /**
     * Same as the full form with no extra fields, no reward and ad checks on.
     */
    public void sendCustomEvent(EventsSender sender, String eventTitle){
        sendCustomEvent(sender, eventTitle, null, null, true);
    }

    /**
     * Synchronized on this instance so tracker hits are sent one at a time; every hit uses the
     * fixed category user_action and the full title as its action.
     */
    private synchronized void sendAnalyticsEvent(Context context, String eventTitle){
        Tracker tracker = getDefaultTracker(context);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("user_action")
                .setAction(eventTitle)
                .build());
    }

    /**
     * Walks the ad entries configured for the title in order and stops at the first that reports
     * shown. An entry whose chance check fails is skipped, and an unrecognised type counts as
     * shown, so it ends the walk.
     */
    private void checkAdsEvent(Context context, String eventTitle, AdsManager.Reward reward){
        List<AdEventModel> events = SettingsManager.getSharedInstance().getAdsEvents(eventTitle);
        for(AdEventModel event : events) {
            boolean shown;
            if (!Utils.checkChance(event.getChance()))
                continue;
            // 1 - interstitial, 4 - banner dialog, 2 - rewarded video, 3 - partner dialog
            switch (event.getType()) {
                case 1:
                case 4:
                    if(event.getType() == 1)
                        shown = AdsManager.getSharedInstance().showInterstitial(context, eventTitle);
                    else
                        shown = AdsManager.getSharedInstance().showBannerDialog(context, eventTitle);
                    // If the interstitial or banner was not shown, the entry's dialog is tried
                    // when it allows one. Otherwise a blocking entry looks for an ad-block reason.
                    if(!shown){
                        if(event.canShowDialog()){
                            shown = AdsDialogsManager.getSharedInstance().showDialog(context);
                        } else if (event.isBlocking()) {
                            int type = AdsManager.getSharedInstance().adBlocked(context);
                            AdsDialogFragment.DialogType dialogType = AdRequiredDialog.typeForAdBlock(type);
                            // A mapped block type posts AdsBlockedEvent and returns, ending the
                            // walk. An UNKNOWN mapping falls through to break, so the next entry
                            // is tried unless the dialog fallback reported shown.
                            if (dialogType != AdsDialogFragment.DialogType.UNKNOWN) {
                                EventBus.getDefault().post(new AdRequiredDialog.AdsBlockedEvent(dialogType, true));
                                return;
                            }
                        }
                    }
                    break;
                case 2:
                    // The reward learns which full title triggered it before the rewarded video is
                    // requested; a null reward is still passed on to showRewardAds.
                    if(reward != null)
                        reward.setSource(eventTitle);
                    shown = AdsManager.getSharedInstance().showRewardAds(AdsManager.AdType.AD_TYPE_REWARDED_VIDEO, reward);
                    break;
                case 3:
                    shown = AdsDialogsManager.getSharedInstance().showDialog(context);
                    break;
                default:
                    shown = true;
                    break;
            }
            if(shown)
                break;
        }
    }

    /**
     * Returns false when reporting is off in settings. Otherwise it returns false if any blacklist
     * entry is a substring of the title, so an entry interstitial_ blocks
     * game_interstitial_loaded_x. An empty blacklist lets every title through.
     */
    private boolean checkEvent(String eventTitle){
        boolean should = false;
        if(SettingsManager.getSharedInstance().reportEvents()){
            boolean locked = false;
            ArrayList<String> events = SettingsManager.getSharedInstance().getEventsBlackList();
            for(String event : events){
                if(eventTitle.contains(event)){
                    locked = true;
                    break;
                }
            }
            if(!locked)
                should = true;
        }
        return should;
    }

    /**
     * Builds the tracker once from the tracker id in string resources. Its client id is set to
     * "id" followed by the device id, so all hits from this device share that client id.
     */
    public synchronized Tracker getDefaultTracker(Context context) {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mTracker = analytics.newTracker(context.getString(R.string.global_tracker));
            mTracker.set("&cid", "id" + DeviceID.getID(context));
        }
        return mTracker;
    }

    /**
     * Runs on the main thread for each AdsRequiredDialogEvent posted on the default bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdRequiredDialog.AdsRequiredDialogEvent event) {
        // Acts only when the dialog did not complete and its type is INTERNET_REQUIRED. It then
        // rechecks the ad-block reason and posts AdsBlockedEvent when that maps to a known type;
        // all other cases are ignored.
        if (!event.isComplete()) {
            if (event.getType() == AdsDialogFragment.DialogType.INTERNET_REQUIRED) {
                int type = AdsManager.getSharedInstance().adBlocked(CustomApplication.getInstance());
                AdsDialogFragment.DialogType dialogType = AdRequiredDialog.typeForAdBlock(type);
                if (dialogType != AdsDialogFragment.DialogType.UNKNOWN) {
                    EventBus.getDefault().post(new AdRequiredDialog.AdsBlockedEvent(dialogType, true));
                    return;
                }
            }
        }
    }

    /**
     * Serializable so the preferences manager can store lists of it. time is epoch milliseconds
     * taken when the event is built.
     */
    public static class EventModel implements Serializable{
        long time;
        String name;
        HashMap<String, String> addition;

        EventModel(String title, HashMap<String, String> addition){
            this.name = title;
            this.time = System.currentTimeMillis();
            this.addition = addition;
        }

        /**
         * Leaves addition null; Date.getTime gives the same epoch-millisecond value as the other
         * constructor.
         */
        public EventModel(String title){
            this.name = title;
            this.time = new Date().getTime();
        }
    }
}
