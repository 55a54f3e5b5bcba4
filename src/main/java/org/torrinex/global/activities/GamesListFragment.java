/*
 * Shows one game type's games in a two-column list grouped into titled sections, and sends a
 * tapped game through image download, lock and ad checks to the matching game activity. updateList
 * asks GameManager for games through a callback. Its private overload filters the result by
 * selectedFilters and image state, builds the sections for the adapter, then refreshes the
 * tutorial overlays and the fast-play button. Row taps and the fast-play button reach openGame
 * only through downloadGame. When a game is blocked, openGame parks it in savedGame until an
 * EventBus ad event calls openGame(null) to resume it.
 */
package org.torrinex.global.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.events.DailyBonusEvent;
import org.torrinex.global.games.crossword.CrosswordGameActivity;
import org.torrinex.global.games.skanword.SkanwordGameActivity;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.GameManager;
import org.torrinex.global.managers.GamesUtils;
import org.torrinex.global.managers.ImagesManager;
import org.torrinex.global.managers.PreferencesManager;
import org.torrinex.global.managers.TutorialManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.models.network.settings.GameTypeResponseModel;
import org.torrinex.global.utils.Utils;
import org.torrinex.global.widgets.BonusTimerView;
import org.torrinex.global.widgets.GamesListAdapter;
import org.torrinex.global.widgets.dialogs.AdRequiredDialog;
import org.torrinex.global.widgets.dialogs.AddGameDialog;
import org.torrinex.global.widgets.dialogs.AdsDialogFragment;
import org.torrinex.skanwords.CustomApplication;
import org.torrinex.skanwords.R;

public class GamesListFragment extends GameFragment {

    /**
     * The adapter's model count also decides whether updateList shows the loading placeholder, so
     * clearing its models forces that placeholder.
     */
    private GamesListAdapter mAdapter;
    private RecyclerView mGamesList;
    /**
     * The last posted start-game tutorial runnable, kept so a later refresh or onDestroyView can
     * remove it before it runs.
     */
    private Runnable mTutorialStep;
    private View mView;
    /**
     * Labels compared with resource strings. A game is listed only if its state matches one of the
     * new, finished or started labels, so an empty list shows no games. setFilters replaces it,
     * and saved state restores it.
     */
    private ArrayList<String> selectedFilters = new ArrayList<>();
    /**
     * true lists active games and false lists the others. The lock icon toggles it, it is passed
     * to getGamesList, and openGame checks it to decide whether to show the locked-game dialog.
     */
    private boolean activeGames = true;

    /**
     * The overlay from the last start-game tutorial, removed before any new tutorial step is
     * shown.
     */
    FancyShowCaseView startGameTutorialView = null;
    /**
     * A game held while a lock dialog or ad requirement is pending. openGame(null) resumes it, and
     * every call that gets past the null check clears it.
     */
    private ProgressModel savedGame = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.games_list_fragment, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts for the whole fragment and is paired with the unregister in
        // onDestroy, so ad events are delivered even while no view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ((BonusTimerView) mView.findViewById(R.id.timer)).cancel();
    }

    @Override
    public void onDestroyView() {
        // While the list is still attached, so that its pending tutorial step is dropped.
        super.onDestroyView();
        mGamesList.removeCallbacks(mTutorialStep);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        mView = view;

        // Type and filters are restored together only when a type was saved. Both keys are written
        // in onSaveInstanceState, so the filter list is present whenever the type is.
        if ((savedInstanceState != null) && (savedInstanceState.getSerializable("GAME_TYPE_EXTRA") != null)) {
            mGameType = (GameTypeResponseModel) savedInstanceState.getSerializable("GAME_TYPE_EXTRA");
            selectedFilters = savedInstanceState.getStringArrayList("FILTERS_KEY");
        }

        mGamesList = mView.findViewById(R.id.grid_view);
        mGamesList.setHasFixedSize(true);
        // Two columns stacked vertically, so section headers and game cards share one staggered
        // grid.
        mGamesList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        mAdapter = new GamesListAdapter(getActivity(), R.layout.game_list_row);
        mAdapter.setRowClickListener(new GamesListAdapter.RowClickListener() {
            @Override
            public void rowClicked() {
            }

            @Override
            public void downloadImages(ProgressModel model) {
                // A background download refreshes the list when it completes instead of opening
                // the game.
                downloadGame(model, true);
            }

            @Override
            public void openGame(ProgressModel model) {
                // The tap is recorded as a tutorial step before the download starts, whether or
                // not the download succeeds.
                TutorialManager.getSharedInstance().saveTutorialStep(getActivity(), TutorialManager.TUTORIAL_GAME_CLICKED);
                downloadGame(model, false);
            }
        });
        mGamesList.setAdapter(mAdapter);

        mView.findViewById(R.id.add_crossword_button).setOnClickListener(v -> {
            // Runs only once the adapter holds models and the fragment is attached, because the
            // dialog is given the existing games to compare against.
            if (mAdapter.getModels() != null && getActivity() != null) {

                // Adding a game needs downloaded settings. Without them, only a dialog asking for
                // a network connection is shown.
                if (SettingsManager.getSharedInstance().hasSettings()) {

                    AddGameDialog dialog = new AddGameDialog(getActivity());
                    dialog.setGameType(getGameType());
                    dialog.setExistingGames(mAdapter.getModels());
                    dialog.show();

                } else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setTitle(getString(R.string.network_connection_needed));
                    adb.setMessage(R.string.network_connection_needed_message);
                    adb.setPositiveButton(getString(R.string.ok_button_name), (dialog, which) -> {
                    });
                    adb.show();
                }
            }

        });
        mView.findViewById(R.id.lock_icon).setOnClickListener(v -> {

            // Clearing the adapter first makes the next updateList show the loading placeholder
            // while the other group of games loads.
            activeGames = !activeGames;

            if (mAdapter != null) {
                mAdapter.setModels(new ArrayMap<>());
            }
            updateList();
        });

        mView.findViewById(R.id.rating_icon).setOnClickListener(v -> {

            Intent intent = new Intent(getActivity(), RatingActivity.class);
            intent.putExtra("GAME_TYPE_EXTRA", mGameType.typeCode);
            getActivity().startActivity(intent);
        });
        updateList();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putSerializable("GAME_TYPE_EXTRA", mGameType);
        outState.putStringArrayList("FILTERS_KEY", selectedFilters);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void updateList() {
        // The placeholder shows only when nothing is listed yet, so refreshing a filled list does
        // not blank it.
        if (mAdapter != null && mAdapter.getModels().size() < 1) {
            ((TextView) mView.findViewById(R.id.errorTextView)).setText(R.string.list_loading);
            mView.findViewById(R.id.errorView).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.retryButton).setVisibility(View.INVISIBLE);
        }

        // The result comes back through the callback to the private overload, which does all the
        // filtering and display.
        GameManager.getSharedInstance().getGamesList(getActivity(), mGameType.typeCode, activeGames, (gamesAll, hasLocked) -> updateList(gamesAll, hasLocked));
    }

    private void updateList(List<ProgressModel> gamesAll, boolean hasLocked) {

        // The callback can arrive after the fragment has detached or before an adapter exists. In
        // either case nothing is touched.
        if (mAdapter != null && getActivity() != null) {
            updateBonusTimer();

            ArrayList<ProgressModel> progressModels = new ArrayList<>();
            for (ProgressModel progressModel : gamesAll) {
                boolean finished = GamesUtils.getSharedInstance().isGameFinished(progressModel);

                if (finished) {
                    ImagesManager.getSharedInstance().deleteGameImages(getActivity(), progressModel.getImagesUrls());
                }
                // With the only-loaded filter selected, games whose images are not on the device
                // are skipped before classification.
                if (!ImagesManager.getSharedInstance().gameImagesLoaded(getActivity(), progressModel.getImagesUrls())
                        && selectedFilters.contains(getActivity().getString(R.string.only_loaded))) {
                    continue;
                }

                // Each game is added at most once. Not started goes to the new filter, finished to
                // the finished filter, and started but unfinished to the started filter. For
                // example, a started, unfinished game with only the new filter selected is
                // dropped.
                boolean started = progressModel.hasAnswer();
                if (!started && selectedFilters.contains(getActivity().getString(R.string.new_games))) {
                    progressModels.add(progressModel);
                } else if (finished && selectedFilters.contains(getActivity().getString(R.string.finished_games))) {
                    progressModels.add(progressModel);
                } else if (started && !finished && selectedFilters.contains(getActivity().getString(R.string.started_games))) {
                    // The last played started game is moved to the front, so it becomes the first
                    // card after its section header.
                    if (GamesUtils.getSharedInstance().isLastPlayedGame(getContext(), progressModel)) {
                        progressModels.add(0, progressModel);
                    } else {
                        progressModels.add(progressModel);
                    }
                }
            }
            // The error view covers the list when no game passes the filters. Its text is chosen
            // below.
            mView.findViewById(R.id.errorView).setVisibility(progressModels.size() > 0 ? View.GONE : View.VISIBLE);
            mView.findViewById(R.id.retryButton).setVisibility(View.GONE);
            mView.findViewById(R.id.lock_icon).setVisibility(hasLocked ? View.VISIBLE : View.GONE);
            mView.findViewById(R.id.rating_icon).setVisibility(SettingsManager.getSharedInstance().isRatingEnabled() ? View.VISIBLE : View.GONE);
            ((ImageView) mView.findViewById(R.id.lock_icon)).setImageResource(activeGames ? R.drawable.locked_ic : R.drawable.unlocked_ic);

            // Empty source while offline shows the network error with a retry button. Empty source
            // while online keeps the loading text. A non-empty source that was fully filtered out
            // shows the empty-list message.
            if (gamesAll.isEmpty()) {
                if (!Utils.isOnline(getActivity())) {
                    mView.findViewById(R.id.retryButton).setVisibility(View.VISIBLE);
                    ((TextView) mView.findViewById(R.id.errorTextView)).setText(R.string.error_list_loading_network);

                } else {
                    ((TextView) mView.findViewById(R.id.errorTextView)).setText(R.string.list_loading);
                }

            } else {
                ((TextView) mView.findViewById(R.id.errorTextView)).setText(R.string.empty_games_list);
            }

            // With any game free today there are two sections, today free and owned, and owned may
            // be empty. Otherwise a single section is titled locked or with the type's
            // description, or with "" if that description is null.
            ArrayMap<String, List<ProgressModel>> models = new ArrayMap<>();
            List<ProgressModel> todayFree = new ArrayList<>();
            List<ProgressModel> owned = new ArrayList<>();

            for (ProgressModel game : progressModels) {
                if (UserManager.getSharedInstance().isGameFree(game.getRealGameIdString())) {
                    todayFree.add(game);
                } else {
                    owned.add(game);
                }
            }

            if (todayFree.size() > 0) {
                models.put(getString(R.string.today_free), todayFree);
                models.put(getString(R.string.owned), owned);

            } else {

                // The locked heading is used only when the non-active games are being viewed and
                // locked games exist.
                if (hasLocked && !activeGames) {
                    models.put(getString(R.string.locked_games), progressModels);

                } else {
                    models.put(getGameType().typeDescription != null ? getGameType().typeDescription : "", progressModels);
                }
            }

            mAdapter.setModels(models);

            // Both tutorial steps are checked on every refresh. Each one first removes the
            // previous start-game overlay.
            showTutorial(TutorialManager.TUTORIAL_GAME_START);
            showTutorial(TutorialManager.TUTORIAL_GAME_CLOSED);

            updatePlayButtonsState();
        }
    }

    private void showTutorial(int step) {

        if (startGameTutorialView != null) {
            startGameTutorialView.removeView();
        }
        // Nothing is shown unless makeTutorialStep returns true for the requested step.
        if (TutorialManager.getSharedInstance().makeTutorialStep(getActivity(), step)) {

            if (step == TutorialManager.TUTORIAL_GAME_START) {

                // The 50 ms delay lets the RecyclerView lay out the new models before its holder
                // is looked up. Position 1 is assumed to be the first game card, after a section
                // header. If that holder is not yet bound, no overlay is shown. A step still
                // pending from an earlier refresh is dropped, and onDestroyView drops the last one.
                mGamesList.removeCallbacks(mTutorialStep);
                mGamesList.postDelayed(mTutorialStep = () -> {
                    RecyclerView.ViewHolder holder = mGamesList.findViewHolderForAdapterPosition(1);

                    if (holder != null) {
                        View v = holder.itemView;

                        startGameTutorialView = new FancyShowCaseView.Builder(getActivity()).focusOn(v).title(getString(R.string.start_play_tutorial)).focusShape(FocusShape.ROUNDED_RECTANGLE).roundRectRadius(20).enterAnimation(new Animation() {
                        }).exitAnimation(new Animation() {
                        }).enableTouchOnFocusedView(true).titleGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL).titleSize(20, 2).build();

                        startGameTutorialView.show();
                    }

                }, 50);

            } else if (step == TutorialManager.TUTORIAL_GAME_CLOSED) {

                // The menu and add-game overlays run as a queue, one after the other, and only
                // when the start-game step gate now returns false.
                if (!TutorialManager.getSharedInstance().makeTutorialStep(getActivity(), TutorialManager.TUTORIAL_GAME_START)) {

                    FancyShowCaseView menu = new FancyShowCaseView.Builder(getActivity()).title(getString(R.string.side_menu_tutorial)).focusOn(getActivity().findViewById(R.id.menu_button_container)).titleSize(20, 2).build();

                    FancyShowCaseView addGame = new FancyShowCaseView.Builder(getActivity()).title(getString(R.string.add_game_tutorial)).focusOn(getActivity().findViewById(R.id.add_crossword_button)).titleSize(20, 2).build();

                    FancyShowCaseQueue fancyShowCaseQueue = new FancyShowCaseQueue().add(menu).add(addGame);

                    fancyShowCaseQueue.show();
                    // The closed step is saved right after the queue is shown, not after the user
                    // dismisses it.
                    TutorialManager.getSharedInstance().saveTutorialStep(getActivity(), step);
                }
            }
        }
    }

    private void updatePlayButtonsState() {

        // next game
        ProgressModel fastPlay = GameManager.getSharedInstance().getNextGame();
        // The button is hidden when there is no next game. Its listener is set again on every
        // refresh with that refresh's game.
        boolean hasFastPlay = fastPlay != null;
        View fastPlayedButton = mView.findViewById(R.id.btn_play_fast);
        fastPlayedButton.setVisibility(!hasFastPlay ? View.GONE : View.VISIBLE);
        fastPlayedButton.setOnClickListener(view -> {

            if (fastPlay != null) {
                downloadGame(fastPlay, false);
                sendEvent("play_fast");
            }
        });
    }

    @Override
    public void updateBonusTimer() {

        if (mAdapter != null) {
            // With a bonus, the empty container is swapped for the timer containers and the grid
            // gets 20 dp of top padding. Without one, the padding returns to 0.
            boolean hasBonus = SettingsManager.getSharedInstance().getDailyBonusSettings().hasDailyBonus();

            mView.findViewById(R.id.empty_container).setVisibility(hasBonus ? View.GONE : View.VISIBLE);
            mView.findViewById(R.id.timer_container).setVisibility(hasBonus ? View.VISIBLE : View.GONE);
            mView.findViewById(R.id.timer_container_under).setVisibility(hasBonus ? View.VISIBLE : View.GONE);
            // Tapping the timer either claims the bonus or explains when the next one comes.
            mView.findViewById(R.id.timer).setOnClickListener(v -> showDailyBonusInfo());
            mView.findViewById(R.id.grid_view).setPadding(0, Utils.getPixelsFromDp(getContext(), hasBonus ? 20 : 0), 0, 0);

            if (hasBonus) {
                ((BonusTimerView) mView.findViewById(R.id.timer)).update();
            }
        }
    }

    private void downloadGame(ProgressModel model, boolean background) {
        // Start, failure and completion each send their own analytics event. On failure, the cause
        // is appended to the event name.
        sendEvent("images_start_download");
        ImagesManager.getSharedInstance().downloadGame(getActivity(), model, background, new ImagesManager.ImageDownloadComplete() {
            @Override
            public void onProgress(int loaded) {
            }

            @Override
            public void onFailed(String cause, Exception e, String url) {

                HashMap<String, String> add = new HashMap<>();
                add.put("url", url);
                add.put("message", e != null ? e.getMessage() : "unknown");
                sendEvent("images_failed_" + cause);
            }

            @Override
            public void onComplete() {
                sendEvent("images_complete");

                // A foreground download opens the game once images are ready. A background
                // download only refreshes the list so the row's loaded state changes. Neither is
                // done once the fragment has left its activity (the screen was left or turned).
                if (getActivity() == null) {
                    return;
                }
                if (!background) {
                    openGame(model);

                } else {
                    updateList();
                }
            }
        });
    }

    private void openGame(ProgressModel progressModel) {

        // An open tutorial overlay is hidden first so it does not stay over the screen.
        if (FancyShowCaseView.isVisible(getActivity())) {
            FancyShowCaseView.hideCurrent(getActivity());
        }
        // A null model means resume the parked game. With nothing parked, the call does nothing.
        if (progressModel == null) {
            if (savedGame == null) {
                return;
            }
            progressModel = savedGame;
        }
        // Cleared so a later resume event cannot reopen the same game.
        savedGame = null;

        // A positive result means some ad block applies. Its dialog type decides whether it stops
        // the launch.
        int blockAdType = AdsManager.getSharedInstance().adBlocked(getActivity());
        // A game from the non-active list that is neither active for the user nor covered by
        // premium gets the locked dialog and is parked.
        if (!activeGames && !UserManager.getSharedInstance().isGameActive(progressModel.getRealGameIdString()) && !UserManager.getSharedInstance().isPremium()) {

            AdsDialogFragment dialogFragment = new AdsDialogFragment().setType(AdsDialogFragment.DialogType.GAME_LOCKED);
            dialogFragment.setGame(progressModel);
            dialogFragment.show(getActivity().getFragmentManager(), "ads_dialog");
            savedGame = progressModel;

        } else if (blockAdType <= 0 || AdRequiredDialog.typeForAdBlock(blockAdType) == AdsDialogFragment.DialogType.UNKNOWN) {

            Intent intent = null;
            String type;
            // The type name picks the activity: "cross" opens the crossword screen and "scan" the
            // skanword screen. Any other name starts nothing and sends no event.
            type = GameManager.getSharedInstance().getTypeModelNameForCode(progressModel.getGameType());

            if (type.equals("cross")) {
                intent = new Intent(getContext(), CrosswordGameActivity.class);

            } else if (type.equals("scan")) {
                intent = new Intent(getContext(), SkanwordGameActivity.class);
            }
            if (intent != null) {
                // The open event name combines the list's type code with the game's level.
                sendEvent("game_open_" + mGameType.typeCode + "_" + progressModel.getLevel());
                intent.putExtra("GAME_ID", progressModel.getRealGameIdString());
                intent.putExtra("GAME_TYPE_EXTRA", mGameType.typeCode);
                intent.putExtra("GAME_DIFFICULTY_EXTRA", progressModel.getLevel());
                startActivity(intent);
            }

        } else {

            // A blocking ad type is announced on the EventBus and the game is parked.
            // onMessageEvent resumes it after a completed video ad.
            AdsDialogFragment.DialogType type = AdRequiredDialog.typeForAdBlock(blockAdType);
            EventBus.getDefault().post(new AdRequiredDialog.AdsBlockedEvent(type));
            savedGame = progressModel;
        }
    }

    private void showDailyBonusInfo() {

        // The bonus counts as ready when the stored flag is set or its timer has reached zero or
        // below. Claiming it then needs a connection and is requested through a sticky
        // DailyBonusEvent.
        if (PreferencesManager.getSharedInstance().getBoolPref(CustomApplication.getInstance(), "DAILY_BONUS_RICHED") || (SettingsManager.getSharedInstance().getDailyBonusSettings() != null && SettingsManager.getSharedInstance().getDailyBonusSettings().timeToBonus() <= 0)) {

            if (!Utils.isOnline(getActivity())) {
                Utils.showErrorDialog(getActivity(), new Error(getActivity().getString(R.string.daily_bonus_need_internet)));

            } else {
                EventBus.getDefault().postSticky(new DailyBonusEvent(true));
            }

        } else {
            // Before the bonus is ready, a dialog shows the next-bonus text instead.
            sendEvent("daily_info");
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            adb.setTitle(getString(R.string.daily_bonus_info_title));
            adb.setMessage(SettingsManager.getSharedInstance().getDailyBonusSettings().getNextBonusText());
            adb.setPositiveButton(getString(R.string.ok_button_name), (dialog, which) -> {
            });
            adb.show();
        }
    }

    @Override
    public void setFilters(ArrayList<String> selectedFilters) {
        // Only the reference is replaced. The new filters take effect at the next updateList.
        this.selectedFilters = selectedFilters;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdRequiredDialog.AdsRequiredDialogEvent event) {

        // Only a completed video ad resumes the parked game. Other dialog types and incomplete
        // events are ignored.
        if (event.isComplete() && event.getType() == AdsDialogFragment.DialogType.ADS_REQUIRED_VIDEO) {
            openGame(null);
        }
    }
}
