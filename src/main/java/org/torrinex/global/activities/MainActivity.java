/*
 * Hosts the main screen: a side drawer menu, a fragment area that lists games of the chosen type,
 * and an action-bar filter dialog. onCreate builds the views and runs init, which loads saved
 * filters, wires the header buttons, starts the user and shows the rating prompt. openList swaps
 * in a TriviaGameFragment or a GamesListFragment for a game type and passes it the selectedFilters
 * list. EventBus handlers on the main thread react to settings, games-list, reward, daily-bonus,
 * login and share events by refreshing that fragment and the side menu or by showing dialogs.
 */
package org.torrinex.global.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.crashlytics.android.Crashlytics;
import com.github.javiersantos.appupdater.AppUpdater;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.activities.trivia.TriviaGameFragment;
import org.torrinex.global.events.DailyBonusEvent;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.GameManager;
import org.torrinex.global.managers.PreferencesManager;
import org.torrinex.global.managers.ShopManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.network.NetworkManager;
import org.torrinex.global.managers.network.social.SocialNetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.settings.GameTypeResponseModel;
import org.torrinex.global.utils.Paints;
import org.torrinex.global.utils.Utils;
import org.torrinex.global.widgets.dialogs.AdsDialog;
import org.torrinex.global.widgets.dialogs.DailyBonusDialogFragment;
import org.torrinex.skanwords.R;

public class MainActivity extends CustomActivity implements DialogInterface.OnDismissListener {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores it and only
     * sets a flag.
     */
    private static final int PERMISSION_REQUEST = 100;

    /**
     * The fragment currently shown in the placeholder; it stays null until openList runs, so every
     * use checks for null first.
     */
    private GameFragment mListFragment;
    private SideMenu mSideMenu;
    /**
     * Filter labels currently applied to the list; init loads them from preferences or falls back
     * to three defaults.
     */
    private ArrayList<String> selectedFilters = new ArrayList<>();
    /**
     * Working copy edited while the filter dialog is open; it is committed to selectedFilters only
     * on the positive button.
     */
    private ArrayList<String> selectedNewFilters = new ArrayList<>();
    private DrawerLayout mDrawerLayout;
    /**
     * Set when a permission result arrives so that the next onResume reruns init once.
     */
    private boolean checkedPermissions = false;
    /**
     * True while the daily bonus dialog is up; it is saved across recreation so a restored
     * activity does not stack a second dialog.
     */
    private boolean mDailyBonusShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = findViewById(R.id.activity_main);
        mSideMenu = findViewById(R.id.left_drawer);
        mSideMenu.init(this);
        // Consume clicks so they don't reach views behind the drawer
        mSideMenu.setOnClickListener(v -> {
        });

        // Paints is initialised from the app assets here, before setTitle and init run.
        Paints.init(getAssets());
        setTitle(R.string.app_name);
        Fabric.with(this, new Crashlytics());
        init();
        // The update check runs only when settings enable it, and its prompt interval comes from
        // settings.
        if (SettingsManager.getSharedInstance().isAppUpdater()) {
            AppUpdater appUpdater = new AppUpdater(this)
                    .setButtonUpdate(R.string.update_now_button)
                    .setButtonDismiss(R.string.update_not_now_button)
                    .showEvery(SettingsManager.getSharedInstance().getAppUpdaterEvery())
                    .setTitleOnUpdateAvailable(R.string.update_available_title)
                    .setContentOnUpdateAvailable(R.string.update_available_content);
            appUpdater.start();
        }

        // Only the open callback does work: it refreshes the side menu data each time the drawer
        // finishes opening.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                mSideMenu.updateData();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        ShopManager.getSharedInstance().getProductNames(this, data -> {

        });
    }

    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> neededPermissions = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                neededPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (neededPermissions.size() > 0) {
                requestPermissions(neededPermissions.toArray(new String[neededPermissions.size()]), PERMISSION_REQUEST);
            } else {
                init();
            }
        } else {
            init();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SHOWING_DAILY_BONUS_DIALOG", mDailyBonusShowing);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to false when the key is absent, so a fresh bundle leaves no dialog marked as
        // showing.
        mDailyBonusShowing = savedInstanceState.getBoolean("SHOWING_DAILY_BONUS_DIALOG", false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only records that an answer came back; the grant results are not inspected, and onResume
        // then reruns init.
        checkedPermissions = true;
    }

    /**
     * Sets up state that depends on the intent and on saved preferences; it can run more than
     * once, from onCreate and again from onResume after a permission result.
     */
    private void init() {
        // Resets this preference flag to false on every init run.
        PreferencesManager.getSharedInstance().setBoolPref(this, "USER_INIT_TRY_KEY", false);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A NOTIFICATION_ID of 0 or more means the activity was opened from a notification,
            // and an event is logged with that id, e.g. "notification_open_3"; the default of -1
            // logs nothing.
            int nid = extras.getInt("NOTIFICATION_ID", -1);
            if (nid >= 0)
                sendEvent("notification_open_" + nid);
        }
        // A stored filter array replaces the defaults; with none stored, new, started and finished
        // games are selected and "only loaded" is not.
        if (PreferencesManager.getSharedInstance().loadArray("FILTERS_KEY", this) != null)
            selectedFilters = new ArrayList<>(PreferencesManager.getSharedInstance().loadArray("FILTERS_KEY", this));
        else {
            selectedFilters.add(getString(R.string.new_games));
            selectedFilters.add(getString(R.string.started_games));
            selectedFilters.add(getString(R.string.finished_games));
        }

        mSideMenu.openLastSeen();

        findViewById(R.id.menu_button_container).setOnClickListener(view -> {
            openMenu();
        });
        findViewById(R.id.shop_button).setOnClickListener(view -> {
            openShop();
        });
        View v = findViewById(R.id.menu_notification_icon);
        // The badge shows only when trivia settings exist, flag a new indicator, and the
        // TRIVIA_SEEN preference is still false.
        if (v != null)
            v.setVisibility(SettingsManager.getSharedInstance().getTriviaSettings() != null && SettingsManager.getSharedInstance().getTriviaSettings().isNewIndicator() && !PreferencesManager.getSharedInstance().getBoolPref(this, "TRIVIA_SEEN") ? View.VISIBLE : View.GONE);

        boolean userInitialized = GameManager.getSharedInstance().initUser(this);
        // The network message appears only when user setup reports failure and there is also no
        // connection.
        if (!userInitialized && !NetworkManager.getSharedInstance().networkAvailable(this)) {
            Utils.showMessageDialog(this, getString(R.string.need_network_title), getString(R.string.need_network_message));
        }
        // The star threshold and session count both come from settings; each rating change is
        // logged with the star value, e.g. "rating_4".
        RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .threshold(SettingsManager.getSharedInstance().getMinStarsCountForRate())
                .title(getString(R.string.rate_title))
                .positiveButtonText(getString(R.string.rate_positive))
                .negativeButtonText(getString(R.string.rate_negative))
                .session(SettingsManager.getSharedInstance().getRateSessionsCount())
                .onRatingChanged((rating, thresholdCleared) -> sendEvent("rating_" + rating))
                .onRatingBarFormSumbit(feedback -> {
                    sendEvent("feedback");
                })
                .build();

        ratingDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, before the possible init rerun below.
        GameManager.getSharedInstance().checkIncompleteRequests(this);

        if (checkedPermissions) {
            // Clearing the flag after init keeps later resumes from running init again.
            init();
            checkedPermissions = false;
        }
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();
        // Replaces the inherited title style with font index 4 from Paints at 26 sp.
        titleTextView.setTypeface(Paints.getFont(4));
        titleTextView.setTextSize(26f);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Settings are refreshed on each start, and a settings update event later reaches the
        // UpdateSettingsEvent handler.
        SettingsManager.getSharedInstance().updateSettings(this);
        if (mListFragment != null)
            mListFragment.updateList();
        sendEvent("main_activity_start");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the filter button is handled here; every item still falls through to the
        // superclass.
        switch(item.getItemId()) {
            case(R.id.filter_button):
                showFilters();
                sendEvent("filter_open");
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a game type in the main area; a null argument selects the first known game type, or
     * does nothing when none are loaded.
     */
    public void openList(GameTypeResponseModel gameType) {
        if (gameType == null) {
            gameType = GameManager.getSharedInstance().getGameTypes() != null && GameManager.getSharedInstance().getGameTypes().length > 0 ? GameManager.getSharedInstance().getGameTypes()[0] : null;
            if (gameType == null) return;
        } else if (GameManager.getSharedInstance().getGameTypes() != null) {
            // A non-null argument is swapped for the manager's instance with the same typeCode; if
            // several match, the last one wins, and with no match the argument is kept.
            for (GameTypeResponseModel type : GameManager.getSharedInstance().getGameTypes()) {
                if (type.typeCode == gameType.typeCode) {
                    gameType = type;
                }
            }
        }
        // Saves the chosen type as the last one seen.
        PreferencesManager.getSharedInstance().setSerializablePref(this, "LAST_SEEN_GAME_TYPE", gameType);
        // typeModelCode "trivia" selects the trivia fragment, which gets no filters; every other
        // type gets a games list that receives the current filters.
        if (gameType.typeModelCode.equals("trivia")) {
            mListFragment = new TriviaGameFragment();
        } else {
            mListFragment = new GamesListFragment();
            mListFragment.setFilters(selectedFilters);
        }
        mListFragment.setGameType(gameType);
        // replace() drops the previous fragment in the placeholder, so only one list fragment is
        // attached at a time.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_placeholder, mListFragment);
        ft.commit();
        mSideMenu.setOpenedType(gameType.typeCode);
        // The toolbar title becomes the type's typeParent text, and the drawer is then closed.
        setTitle(gameType.typeParent);
        closeSideMenu();
    }

    public void closeSideMenu() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    private void openMenu() {
        mDrawerLayout.openDrawer(Gravity.START);
    }
    private void openShop() {
        ShopManager.getSharedInstance().openShop(this, getString(R.string.shop_title));
    }

    /**
     * Takes a View so it can be bound as a click handler; it reloads the current list, if one is
     * shown.
     */
    public void onRetryButtonClick(View v) {
        if (mListFragment != null)
            mListFragment.updateList();
    }

    private void showFilters() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.sort_alert_title));
        // Four fixed labels; their order must match the index used by the multi-choice callback
        // and the preChecked array.
        final String[] filters = new String[] { getString(R.string.new_games), getString(R.string.started_games), getString(R.string.finished_games), getString(R.string.only_loaded) };
        boolean[] preCheckedItems = new boolean[]{selectedFilters.contains(filters[0]), selectedFilters.contains(filters[1]), selectedFilters.contains(filters[2]), selectedFilters.contains(filters[3])};
        // Edits go to a copy, so cancelling or dismissing the dialog leaves selectedFilters
        // unchanged.
        selectedNewFilters = new ArrayList<>(selectedFilters);
        adb.setMultiChoiceItems(filters, preCheckedItems, (dialog, which, isChecked) -> {
            String element = filters[which];
            if (isChecked) {
                selectedNewFilters.add(element);
            } else if (selectedNewFilters.contains(element)) {
                // Unchecking removes one matching label; checking appends it.
                selectedNewFilters.remove(element);
            }
        });
        adb.setNeutralButton(getString(R.string.delete_solved), (dialogInterface, i) -> {
            // Deletes finished games without touching the filter selection.
            GameManager.getSharedInstance().removeFinishedGames(MainActivity.this);
        });
        adb.setPositiveButton(getString(R.string.ok_button_name), (dialog, which) -> {
            selectedFilters = new ArrayList<>(selectedNewFilters);
            // Stored as a HashSet, so duplicate labels collapse and saved order is not kept; the
            // shown fragment is then refiltered and reloaded.
            PreferencesManager.getSharedInstance().storeArray(new HashSet<>(selectedFilters), "FILTERS_KEY", MainActivity.this);
            if (mListFragment != null) {
                mListFragment.setFilters(selectedFilters);
                mListFragment.updateList();
            }
            sendEvent("filter_chose");
        });
        adb.setNegativeButton(getString(R.string.cancel_button_title), (dialogInterface, i) -> sendEvent("filter_cancel"));
        adb.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Fires when a dialog reports its dismissal to this activity, allowing the next daily
        // bonus event to show a dialog.
        mDailyBonusShowing = false;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DailyBonusEvent event) {
        // The sticky event is removed first, so a given bonus is handled once even if the activity
        // re-registers.
        EventBus.getDefault().removeStickyEvent(event);
        // The dialog needs a network connection, no bonus dialog already showing, and a successful
        // event; otherwise the event is simply dropped.
        if (NetworkManager.getSharedInstance().networkAvailable(getApplicationContext()) && !mDailyBonusShowing && event.success) {
            sendEvent("daily_show");
            DailyBonusDialogFragment fragment = new DailyBonusDialogFragment();
            fragment.setCancelable(false);
            fragment.show(getFragmentManager(), "daily_bonus");
            mDailyBonusShowing = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameManager.GamesListUpdateEvent event) {
        if (mListFragment != null)
            mListFragment.updateList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SettingsManager.UpdateSettingsEvent event) {
        if (mListFragment != null) {
            // The fragment's game type is replaced with the version returned for the fresh
            // settings, then its bonus timer is refreshed.
            mListFragment.setGameType(SettingsManager.getSharedInstance().updateGameType(mListFragment.getGameType()));
            mListFragment.updateBonusTimer();
        }
        View v = findViewById(R.id.menu_notification_icon);
        if (v != null)
            v.setVisibility(SettingsManager.getSharedInstance().getTriviaSettings() != null && SettingsManager.getSharedInstance().getTriviaSettings().isNewIndicator() && !PreferencesManager.getSharedInstance().getBoolPref(this, "TRIVIA_SEEN") ? View.VISIBLE : View.GONE);
        mSideMenu.update();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdsManager.RewardEvent event) {
        // Games are requested only for rewarded-video rewards that carry games; clearing them
        // afterwards stops a redelivered sticky event from requesting them again.
        if (event.getType() == AdsManager.AdType.AD_TYPE_REWARDED_VIDEO && event.getReward().hasGames()) {
            GameManager.getSharedInstance().requestGames(this, 0, event.getReward().getGames());
            event.getReward().clearGames();
        }
        // A doubled flag is stored as a preference once and then reset on the reward.
        if (event.getReward().doubled) {
            PreferencesManager.getSharedInstance().setBoolPref(this, "DAILY_BONUS_DOUBLED", true);
            event.getReward().doubled = false;
        }
        // The sticky event stays posted until the reward reports itself complete, so parts handled
        // elsewhere can still arrive.
        if (event.getReward().isComplete()) {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdsDialog.OpenGameEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        // Routes to openList, so a null game type there falls back to the first known type.
        openList(event.getGameType());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserManager.SocialUserUpdateEvent event) {
        // A not-logged-in update shows the account conflict message, and its button sets the
        // event's user as the social user; otherwise a positive login bonus is announced.
        if (!event.isLoggedIn()) {
            Utils.showMessageDialog(this, getString(R.string.authentication_alert), getString(R.string.social_conflict_message), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    UserManager.getSharedInstance().setSocialUser(event.getUserModel(), MainActivity.this);
                }
            });
        } else if (SettingsManager.getSharedInstance().getLoginBonus() > 0) {
            int bonus = SettingsManager.getSharedInstance().getLoginBonus();
            // The bonus count picks one of three plural strings through spellVariantForNumber and
            // is inserted before it, e.g. "5 " followed by the chosen word.
            Utils.showMessageDialog(this, getString(R.string.auth_bonus_title), String.format(Locale.getDefault(), getString(R.string.auth_bonus_message), bonus + " " + getString(Utils.spellVariantForNumber(bonus, R.string.hint1, R.string.hints, R.string.hints2))));
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameManager.ProgressNeedUpdateEvent event) {
        // The dialog's button restores progress through GameManager.
        Utils.showErrorDialog(this, new Error(getString(R.string.wrong_progress_error)), (dialogInterface, i) -> GameManager.getSharedInstance().restoreProgress(MainActivity.this));
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(SocialNetworkManager.ShareEvent event) {
        // A completed share refreshes the side menu before the inherited handling runs.
        if (event.isComplete()) mSideMenu.updateData();
        super.onMessageEvent(event);
    }
}
