/*
 * Keeps the player's games and their per-game progress in step across three places: the local
 * database, an in-memory map, and the server. Game data arrives from the bundled init data or from
 * network responses and goes through addGames. There, parseModelResponses builds the models and
 * getProgressModel creates or loads each one's progress. The models are saved on a background
 * thread before the main thread is notified. getGamesList loads one game type's progress from the
 * database into the shared map, and returnGames filters and sorts it for the UI.
 * uploadGameProgress and restoreGameProgress then push or pull progress against the server.
 * initUser must finish before syncing, because both sync paths check preference flags that
 * initUser sets.
 */
package org.torrinex.global.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.activities.CustomActivity;
import org.torrinex.global.database.DataBaseManager;
import org.torrinex.global.database.GamesTableManager;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.events.utils.EventsSender;
import org.torrinex.global.managers.network.NetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.GameModel;
import org.torrinex.global.models.GamesRequestModel;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.models.crossword.CrosswordModel;
import org.torrinex.global.models.network.BonusRequestResponseModel;
import org.torrinex.global.models.network.FreeGamesResponseModel;
import org.torrinex.global.models.network.GameBaseModel;
import org.torrinex.global.models.network.GameRequestResponseModel;
import org.torrinex.global.models.network.GameResponseModel;
import org.torrinex.global.models.network.InitResponseModel;
import org.torrinex.global.models.network.RestoreProgressResponseModel;
import org.torrinex.global.models.network.UserModel;
import org.torrinex.global.models.network.UserStatResponseModel;
import org.torrinex.global.models.network.settings.GameTypeResponseModel;
import org.torrinex.global.models.skanword.SkanwordModel;
import org.torrinex.global.utils.Crosses;
import org.torrinex.global.utils.Utils;
import org.torrinex.global.widgets.dialogs.AdRequiredDialog;
import org.torrinex.global.widgets.dialogs.AdsDialogFragment;
import org.torrinex.skanwords.CustomApplication;
import org.torrinex.skanwords.R;

/**
 * Single shared instance that also sends analytics events under its simple class name, with the
 * application as the event context.
 */
public class GameManager implements EventsSender {

    /*
 *                      SINGLETON
 */

    private static GameManager sharedInstance = null;

    /*
     *  MODELS
     */
    private Map<String, ProgressModel> progress = null;
    /**
     * Monitor held while the progress map is copied, while getProgressModel inserts into it, and
     * while uploadGameProgress takes its snapshot. The field is never reassigned in this class, so
     * every one of those blocks locks the same object.
     */
    private Integer progressMutex = 1;
    /**
     * Game type whose progress the map currently holds. getGamesList compares against it to reuse
     * the cache, and getProgressModel only adds models of this type. initUser sets it to the
     * skanword type.
     */
    private int mCurrentGameType = 0;
    /**
     * Set while a database retrieval for getGamesList is running. A second getGamesList call that
     * misses the cache during that time does nothing, and its delegate is never called.
     */
    private boolean inProgress = false;
    /**
     * Whether the last list returned was the active or the inactive games. getProgressModel only
     * adds a model to the map when the game's active state equals this flag.
     */
    boolean activeList = false;

    /**
     * Ids of games being downloaded by checkoutGames. While it is non-empty, another checkout
     * starts nothing. It is cleared when the batch has been stored or the request fails.
     */
    private ArrayList<String> gamesToDownload = new ArrayList<>();

    /**
     * Bundled init data parsed by initUser on first launch. addGames merges its games into the
     * first add that runs after this is set.
     */
    private InitResponseModel initResponseModel = null;

    /*
    *   METHODS
     */

    public static GameManager getSharedInstance() {
        // Created lazily on first use, and init is called straight away so the instance receives
        // UserUpdateEvent through onMessageEvent.
        if (sharedInstance == null) {
            sharedInstance = new GameManager();
            sharedInstance.init();
        }

        return sharedInstance;
    }


    /**
     * Called when addGames has finished: on the main thread after saving, or at once when there is
     * nothing to save. clearData also calls it synchronously.
     */
    public interface GamesAddListener {
        void gamesAddComplete();
    }

    /**
     * Registers with the default EventBus; getSharedInstance calls this right after construction.
     */
    public void init() {
        EventBus.getDefault().register(this);
    }

    /**
     * Returns the first progress, in the map's iteration order, whose game is active for the user
     * and has no answer. Returns null when none matches or the map was never loaded.
     */
    public ProgressModel getNextGame() {

        if (progress != null) {
            // A copy taken under the lock, as in returnGames, in the map's own order.
            Map<String, ProgressModel> copy;
            synchronized (progressMutex) {
                copy = new LinkedHashMap<>(progress);
            }
            for (String key : copy.keySet()) {
                // Map keys hold the game id times three, so integer division recovers the id. For
                // example, key "51" gives 51 / 3 = 17, which becomes "17".
                String id = "" + Integer.valueOf(key) / 3;
                if (UserManager.getSharedInstance().isGameActive(id) && !copy.get(key).hasAnswer()) {
                    return copy.get(key);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * True while initUser is setting up the user, either the local import or the network init.
     * During that time initUser returns true at once and checkoutGames does nothing.
     */
    private boolean initting = false;

    /**
     * Gives the delegate the games of one type, filtered to the active or inactive set. The map is
     * reused when it already holds this type. Otherwise it is read from the database, and then
     * progress is uploaded before the list is returned.
     */
    public void getGamesList(Activity context, int gamesType, boolean active, GamesTableManager.ProgressRetrieveDelegate delegate) {
        // An empty map never counts as cached, so a type with no stored games hits the database on
        // every call.
        if (mCurrentGameType == gamesType && progress != null && progress.keySet().size() > 0) {
            returnGames(active, delegate);
        } else if (!inProgress) {
            inProgress = true;
            // The database read is given the type's model name from the settings and the user's
            // game list; the lambda runs once the retrieval completes.
            DataBaseManager.getInstance().getRecordsTableManager().retrieveGamesAsync(context, gamesType, getTypeModelNameForCode(gamesType), UserManager.getSharedInstance().getUserGames(true), progresses -> {


                mCurrentGameType = gamesType;
                inProgress = false;

                // For a non-main type with nothing stored, when the active list is wanted and
                // settings are loaded, free games are requested. The empty list is still returned
                // now, and addGames later posts GamesListUpdateEvent once the games are saved.
                if (progresses.keySet().size() < 1) {
                    if (SettingsManager.getSharedInstance().hasSettings() && !SettingsManager.getSharedInstance().isGameTypeMain(gamesType) && active) {
                        requestFreeGames(context, gamesType);
                    }

                }

                // Replaces the whole map, so progress held for a previously shown type is dropped
                // here.
                progress = progresses;

                uploadGameProgress(context);

                returnGames(active, delegate);
            });
        }
    }

    /**
     * Copies the map under the lock and keeps the entries whose game id is in the user's active or
     * inactive set. An empty set keeps every entry. The result is sorted with the shared
     * comparator, and hasLocked reports whether any entry was left out.
     */
    private void returnGames(boolean active, GamesTableManager.ProgressRetrieveDelegate delegate) {
        if (delegate != null) {
            List<ProgressModel> models = new ArrayList<>();

            boolean hasLocked = false;

            // Stored so that getProgressModel adds only models matching the list now on screen.
            activeList = active;

            // Sends an event named after the map size, for example "retrieved_12" for twelve
            // entries.
            EventManager.getInstance().sendCustomEvent(this, "retrieved_" + progress.size());

            Set<String> listGames;
            if (active) {
                listGames = UserManager.getSharedInstance().getActiveGames();
            } else {
                listGames = UserManager.getSharedInstance().getInactiveGames();
            }

            // Iterate over a copy taken under the lock (in the map's own order), since
            // getProgressModel may add to the map from a background thread during this loop.
            Map<String, ProgressModel> copy;
            synchronized (progressMutex) {
                copy = new LinkedHashMap<>(progress);
            }
            for (String key : copy.keySet()) {
                String id = "" + Integer.valueOf(key) / 3;

                // For key "51" the id is "17". It is kept if the set contains "17" or the set is
                // empty; otherwise it counts as locked.
                if (listGames.contains(id) || listGames.isEmpty()) {
                    models.add(copy.get(key));
                } else {
                    hasLocked = true;
                }
            }

            Collections.sort(models, GamesUtils.getSharedInstance().getComparator());

            delegate.progressRetrieved(models, hasLocked);
        }
    }

    /**
     * Removes finished games from the database and from the in-memory map, so the list drops them.
     */
    public void removeFinishedGames(Context context) {
        if (progress != null) {
            // Removal goes through the iterator, which is how entries can be dropped from the map
            // during iteration without a ConcurrentModificationException.
            Iterator<Map.Entry<String, ProgressModel>> it = progress.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ProgressModel> pair = it.next();
                if (pair.getValue().isFinished()) {
                    // The database row is removed by the real game id, while the map entry is
                    // removed through the iterator.
                    removeGameWithId("" + pair.getValue().getRealGameId());
                    it.remove();
                }
            }

            // Posted whenever the map exists, even when nothing was removed.
            EventBus.getDefault().post(new GamesListUpdateEvent());
        }

    }

    /**
     * Reads the stored game of the given type using that type's model name, and returns its parsed
     * form, or null when no row is found.
     */
    public GameModel getGame(int gameType, String id) {
        GameModel g = DataBaseManager.getInstance().getRecordsTableManager().retrieveGame(gameType, id, getTypeModelNameForCode(gameType));
        return g != null ? g.parse() : null;
    }

    private void removeGameWithId(String id) {
        DataBaseManager.getInstance().getRecordsTableManager().removeGame(id);
    }

    /**
     * Posted on the EventBus after games are added, removed or unlocked, so that list screens
     * reload.
     */
    public class GamesListUpdateEvent {
    }

    /**
     * Requests the daily games only when the user's daily model asks for a forced update, and
     * applies any user data in the response.
     */
    private void checkDailyGames() {
        UserModel.DailyModel dailyModel = UserManager.getSharedInstance().getUserDaily();
        if (dailyModel != null && dailyModel.isForceUpdate()) {
            NetworkManager.getSharedInstance().requestDailyGames(CustomApplication.getInstance().getApplicationContext(), new NetworkManager.NetworkRequestObserver<BonusRequestResponseModel>(BonusRequestResponseModel.class) {
                @Override
                public void onComplete(BonusRequestResponseModel responseObject) {
                    if (responseObject.user != null) {
                        UserManager.getSharedInstance().updateUserData(CustomApplication.getInstance().getApplicationContext(), responseObject.user);
                    }
                    super.onComplete(responseObject);
                }

                @Override
                public void onFail(Error error) {
                    super.onFail(error);
                }

                @Override
                public void onFinal() {
                    super.onFinal();
                }
            });
        }
    }

    /**
     * Downloads games the user owns that have no stored progress. It is skipped while a full
     * progress restore is pending, because the restore replaces local data, and while the user is
     * being set up, when the bundled games are still being imported and no activity has started.
     */
    private void checkoutGames(Context context) {
        // Both guards must pass: no user setup is under way and no progress restore is pending.
        if (!initting && !(PreferencesManager.getSharedInstance().getBoolPref(context, "NEED_RESTORE_PROGRESS"))) {

            // Progress keys already in the database, in the times-three key form.
            Set<String> ids = DataBaseManager.getInstance().getRecordsTableManager().getUserDBProgress();

            // A non-empty list means a download is still running, so this call starts nothing.
            if (gamesToDownload.size() <= 0) {
                for (String game : UserManager.getSharedInstance().getUserGames(false)) {
                    // A user game "17" is checked as key "51"; it is queued when no stored
                    // progress has that key.
                    String id = "" + (Integer.valueOf(game) * 3);

                    if (!ids.contains(id)) {
                        gamesToDownload.add(game);
                    }
                }

                if (gamesToDownload.size() > 0) {
                    // Uses whichever activity is current. The dialog is dismissed in onFinal
                    // whether the request succeeds or fails.
                    ProgressDialog dialog = Utils.showProgressDialog(CustomActivity.getCurrentActivity(), CustomActivity.getCurrentActivity().getString(R.string.processing));
                    NetworkManager.getSharedInstance().retrieveGames(CustomActivity.getCurrentActivity(), gamesToDownload, new NetworkManager.NetworkRequestObserver<GameRequestResponseModel>(GameRequestResponseModel.class) {
                        @Override
                        public void onComplete(GameRequestResponseModel responseObject) {
                            super.onComplete(responseObject);
                            // After the games are saved, the list is cleared and the check runs
                            // again. Any game still lacking stored progress triggers another
                            // request; when none is missing, nothing is sent.
                            addGames(CustomActivity.getCurrentActivity(), responseObject.games, false, () -> {
                                gamesToDownload.clear();
                                checkoutGames(context);
                            });
                        }

                        @Override
                        public void onFail(Error error) {
                            // Clearing the list lets the next UserUpdateEvent try the download
                            // again.
                            gamesToDownload.clear();
                            super.onFail(error);
                        }

                        @Override
                        public void onFinal() {
                            super.onFinal();
                            Utils.dismissDialog(dialog);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the "bonus reached" flag before the request and sets it back on failure, together
     * with a retry time, so the bonus can be claimed again. The doubled flag is read up front and
     * reset in onFinal on either outcome. Settings are refreshed afterwards.
     */
    public void receiveDailyBonus(Activity context) {
        PreferencesManager.getSharedInstance().setBoolPref(context, "DAILY_BONUS_RICHED", false);
        boolean doubled = PreferencesManager.getSharedInstance().getBoolPref(context, "DAILY_BONUS_DOUBLED");

        NetworkManager.getSharedInstance().requestDailyBonus(context, doubled, new NetworkManager.NetworkRequestObserver<BonusRequestResponseModel>(BonusRequestResponseModel.class) {
            @Override
            public void onComplete(BonusRequestResponseModel bonusRequestResponseModel) {
                // Bonus games are added with upload enabled, so progress is sent once they are
                // saved.
                GameManager.getSharedInstance().addGames(context, bonusRequestResponseModel.games, true, null);
                if (bonusRequestResponseModel.user != null) {
                    UserManager.getSharedInstance().addDailyBonus(bonusRequestResponseModel.user.hintsCount, doubled);
                }
                // The event name ends with the mode, for example "daily_receivedoubled" or
                // "daily_receivesimple".
                EventManager.getInstance().sendCustomEvent(GameManager.this, "daily_receive" + (doubled ? "doubled" : "simple"), null);
            }

            @Override
            public void onFail(Error error) {
                SettingsManager.getSharedInstance().setRetryTime(100);
                PreferencesManager.getSharedInstance().setBoolPref(context, "DAILY_BONUS_RICHED", true);

            }

            @Override
            public void onFinal() {
                super.onFinal();
                PreferencesManager.getSharedInstance().setBoolPref(context, "DAILY_BONUS_DOUBLED", false);
                SettingsManager.getSharedInstance().updateSettings(context,false);
            }
        });
    }

    /**
     * Returns null both when settings hold no types and when any entry in the array is null.
     * Callers treat null as "no types" and fall back to defaults.
     */
    public GameTypeResponseModel[] getGameTypes() {
        new TypeToken<GameTypeResponseModel[]>() {
        }.getType();

        GameTypeResponseModel[] types = SettingsManager.getSharedInstance().getGameTypes();

        if (types != null) {
            for (GameTypeResponseModel gameTypeResponseModel : types) {
                if (gameTypeResponseModel == null) {
                    return null;
                }
            }
        }

        return types;
    }

    /**
     * Finds a game's progress in three steps: the map, then the database, then a new model built
     * from the game. A progress without an original mask gets one, along with preview data, and is
     * saved. The progress joins the map only under the conditions checked below.
     * parseModelResponses calls this from a background thread.
     */
    public ProgressModel getProgressModel(GameModel model) {

        if (progress == null) {
            progress = new HashMap<>();
        }

        // For model id "17" the key is "51". A non-numeric id makes Integer.valueOf throw
        // NumberFormatException.
        String id = "" + (Integer.valueOf(model.getId()) * 3);

        ProgressModel progressModel = progress.get(id);

        if (progressModel == null) {
            progressModel = DataBaseManager.getInstance().getRecordsTableManager().getProgress(id);
        }

        if (progressModel == null) {
            progressModel = new ProgressModel(model);

        }

        // Runs only the first time a progress is seen without a mask. A progress already finished
        // gets the original mask as its answers.
        if (progressModel.getOriginalMask() == null) {
            progressModel.setOriginalMask(GamesUtils.getSharedInstance().getOriginalMaskFromModel(model));
            if (progressModel.isFinished()) {
                progressModel.setAnswers(progressModel.getOriginalMask());
            }

            progressModel.setPreviewData(model);

            DataBaseManager.getInstance(null).getRecordsTableManager().saveProgress(progressModel, false);
        }


        // Added only when the key is absent, the progress belongs to the type currently loaded,
        // and the game's active state matches the list last returned. Other progress is returned
        // without being cached.
        if (!progress.containsKey(id) && mCurrentGameType == progressModel.getGameType() && UserManager.getSharedInstance().isGameActive(model.getId()) == activeList) {
            synchronized (progressMutex) {
                // The map entry is keyed by the progress's own game id, not by the local key
                // computed above.
                progress.put(progressModel.getGameId(), progressModel);
            }
        }

        return progressModel;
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
     * Falls back to "scan" when the types are missing, no type matches or the match has no model
     * code.
     */
    public String getTypeModelNameForCode(int gameType) {

        // Each lookup goes through getGameTypes, so an array with a null entry also leads to
        // "scan".
        GameTypeResponseModel[] types = getGameTypes();

        if (types == null) {
            return "scan";
        }

        for (GameTypeResponseModel gameTypeResponseModel : types) {
            // The first type with this code and a non-null model code wins; a match whose model
            // code is null does not stop the search.
            if ((gameTypeResponseModel.typeCode == gameType) && gameTypeResponseModel.typeModelCode != null) {
                return gameTypeResponseModel.typeModelCode;
            }
        }

        return "scan";
    }

    /**
     * The restore flag is set before the request and cleared only on success, so after a failure
     * uploadGameProgress tries the restore again instead of uploading.
     */
    public void restoreProgress(Activity activity) {
        PreferencesManager.getSharedInstance().setBoolPref(activity, "NEED_RESTORE_PROGRESS", true);
        restoreGameProgress(activity);
    }


    /**
     * Returns true when the user is already initialised or setup is running, and false when this
     * call has just started setup. On first launch it imports the bundled data locally, then calls
     * itself again to run the network init.
     */
    public boolean initUser(Activity activity) {

        if (PreferencesManager.getSharedInstance().isUserInitted(activity) || initting) {
            return true;
        }


        // Stores the current time in milliseconds under the video ads key.
        PreferencesManager.getSharedInstance().setLongPref(activity, "VIDEO_ADS_SHOW_TIME_KEY", new Date().getTime());

        mCurrentGameType = GameModel.SKAN_GAME_TYPE;

        if (!PreferencesManager.getSharedInstance().getBoolPref(activity, "INIT_USER_LOCAL_KEY")) {
            initting = true;
            //create new user from bundled local data
            initResponseModel = new Gson().fromJson(Utils.getLocale().equals("en")?Crosses.initStringEn.toString():Crosses.initString.toString(), InitResponseModel.class);

            UserManager.getSharedInstance().updateUserData(activity, initResponseModel.user);

            for (GameResponseModel gameData : initResponseModel.games) {
                // Bundled games are marked non-deletable before they are imported.
                gameData.setDeletable(false);
            }
            // Set before the import finishes, so the recursive call made when it completes takes
            // the network branch.
            PreferencesManager.getSharedInstance().setBoolPref(activity, "INIT_USER_LOCAL_KEY", true);

            // Passing null games still imports the bundled ones, because addGames merges
            // initResponseModel's games while LOCAL_GAMES_IMPORTED is unset. The listener clears
            // the setup flag and re-enters this method.
            GameManager.getSharedInstance().addGames(activity, null, false, () -> {
                initting = false;
                GameManager.getSharedInstance().initUser(activity);
            });
        } else {
            initting = true;

            NetworkManager.getSharedInstance().initUser(activity, new NetworkManager.NetworkRequestObserver<InitResponseModel>(InitResponseModel.class) {
                        @Override
                        public void onComplete(InitResponseModel responseModel) {
                            if (responseModel.user != null) {
                                // When the server marks the user as updated, the tutorial is
                                // closed, a progress restore is scheduled and the user data is
                                // replaced. Otherwise only the init data is applied.
                                if (responseModel.user.update) {
                                    TutorialManager.getSharedInstance().saveTutorialStep(activity, TutorialManager.TUTORIAL_CLOSED);
                                    PreferencesManager.getSharedInstance().setBoolPref(activity, "NEED_RESTORE_PROGRESS", true);
                                    UserManager.getSharedInstance().updateUserData(activity, responseModel.user);
                                } else {
                                    UserManager.getSharedInstance().setInitData(activity, responseModel.user);
                                }
                            }
                            // The restore below runs only if the update branch scheduled it.
                            PreferencesManager.getSharedInstance().setBoolPref(activity, "USER_INITTED_KEY", true);
                            restoreGameProgress(activity);
                            SettingsManager.getSharedInstance().checkSettings(activity);

                        }

                        @Override
                        public void onFail(Error error) {
                            // While online, a failure retries at once, posted so that onFinal first
                            // clears the setup flag. Offline, an empty add still lets the bundled
                            // games be imported.
                            if (Utils.isOnline(activity)) {
                                new Handler(activity.getMainLooper()).post(() -> GameManager.getSharedInstance().initUser(activity));
                            } else {
                                GameManager.getSharedInstance().addGames(activity, new GameResponseModel[0], false, null);
                            }
                        }

                        @Override
                        public void onFinal() {
                            initting = false;
                            // Records that at least one network init attempt has ended.
                            PreferencesManager.getSharedInstance().setBoolPref(activity, "USER_INIT_TRY_KEY", true);
                        }
                    }
            );
        }

        return false;


    }


    /**
     * Does nothing until the user is initialised. Returned games are added with upload enabled.
     */
    private void requestFreeGames(Activity context, int gameType) {

        if (PreferencesManager.getSharedInstance().isUserInitted(context)) {
            ProgressDialog dialog = Utils.showProgressDialog(context, context.getString(R.string.processing));
            NetworkManager.getSharedInstance().requestFreeGames(context, gameType, new NetworkManager.NetworkRequestObserver<FreeGamesResponseModel>(FreeGamesResponseModel.class) {
                @Override
                public void onComplete(FreeGamesResponseModel responseModel) {
                    if (responseModel != null && responseModel.games != null) {
                        GameManager.getSharedInstance().addGames(context, responseModel.games, true, null);
                    }
                }

                @Override
                public void onFinal() {
                    super.onFinal();
                    Utils.dismissDialog(dialog);
                }
            });
        }
    }

    /**
     * Buys or fetches the listed games. Hints are charged only after the server answers. The user
     * data is then updated with the local hint count kept, and a singular or plural unlock message
     * is shown. On failure a non-null request is stored for checkIncompleteRequests to replay.
     */
    public void requestGames(Activity context, int price, ArrayList<GameBaseModel> games) {
        ProgressDialog dialog = Utils.showProgressDialog(context, context.getString(R.string.processing));
        NetworkManager.getSharedInstance().requestGames(context, games, new NetworkManager.NetworkRequestObserver<GameRequestResponseModel>(GameRequestResponseModel.class) {
            @Override
            public void onComplete(GameRequestResponseModel responseModel) {
                if (responseModel != null) {
                    // The price is charged before the games check below, so a response without
                    // games still costs the hints.
                    if (price > 0) {
                        UserManager.getSharedInstance().payHints(price);
                    }

                    if (responseModel.games == null) {
                        Utils.showErrorDialog(context, new Error(context.getString(R.string.error_request)));
                        return;
                    } else {
                        addGames(context, responseModel.games, true, null);
                    }

                    if (responseModel.user != null) {
                        // Overrides the server's hint count with the local one, which already has
                        // the payment taken off.
                        responseModel.user.hintsCount = UserManager.getSharedInstance().getUserHintsCount();
                    }

                    UserManager.getSharedInstance().updateUserData(context, responseModel.user);

                    if (games != null) {
                        // For example, two returned games show the plural "games unlocked" message
                        // and one shows the singular one.
                        if (responseModel.games.length > 1) {
                            Utils.showMessageDialog(context, context.getString(R.string.games_unlocked_title), context.getString(R.string.games_unlocked_message));
                        } else {
                            Utils.showMessageDialog(context, context.getString(R.string.game_unlocked_title), context.getString(R.string.game_unlocked_message));
                        }
                    }
                }
            }

            @Override
            public void onFail(Error error) {
                if (games != null) {
                    saveGamesRequest(context, price, games);
                }
                Utils.showErrorDialog(context, new Error(context.getString(R.string.error_request)));
            }

            @Override
            public void onFinal() {
                super.onFinal();
                Utils.dismissDialog(dialog);
            }
        });
    }

    /**
     * Success depends on the response's completion state, not just on the request finishing. On
     * success the price is charged, the user data is applied, and events ask for a list reload and
     * for the video-ads dialog.
     */
    public void unlockGame(Activity context, int price, String gameId) {
        ProgressDialog dialog = Utils.showProgressDialog(context, context.getString(R.string.processing));
        NetworkManager.getSharedInstance().unlockGame(context, gameId, new NetworkManager.NetworkRequestObserver<BonusRequestResponseModel>(BonusRequestResponseModel.class) {
            @Override
            public void onComplete(BonusRequestResponseModel responseModel) {

                if (!responseModel.isComplete()) {
                    Utils.showErrorDialog(context, new Error(context.getString(R.string.error_request)));
                } else {
                    if (price > 0) {
                        UserManager.getSharedInstance().payHints(price);
                    }
                    if (responseModel.user != null) {
                        UserManager.getSharedInstance().updateUserData(CustomApplication.getInstance().getApplicationContext(), responseModel.user);
                    }
                    EventBus.getDefault().post(new GamesListUpdateEvent());
                    EventBus.getDefault().post(new AdRequiredDialog.AdsRequiredDialogEvent(AdsDialogFragment.DialogType.ADS_REQUIRED_VIDEO, true));
                }
            }

            @Override
            public void onFail(Error error) {
                Utils.showErrorDialog(context, new Error(context.getString(R.string.error_request)));
            }

            @Override
            public void onFinal() {
                super.onFinal();
                Utils.dismissDialog(dialog);
            }
        });
    }

    /**
     * Hands the win to UserManager to add the prize hints, optionally doubled.
     */
    public void gameFinished(Context context, int count, boolean doubled) {
        UserManager.getSharedInstance().addWinningHints(count, doubled);
    }

    /**
     * Levels 1, 2 and 3 map to the easy, medium and hard variants. The result is 1 when types are
     * missing, no type has the code, the level is outside 1–3, or the variant is absent. For
     * example, level 2 with a medium prize of 5 returns 5, and level 4 returns 1.
     */
    public int getGameWinPrize(Context context, int gameType, int level) {

        GameTypeResponseModel type = null;

        if (getGameTypes() == null) {
            return 1;
        }

        for (GameTypeResponseModel gType : getGameTypes()) {
            if (gType.typeCode == gameType) {
                type = gType;
                break;
            }
        }

        if (type != null) {
            switch (level) {
                case 1: {
                    if (type.variants != null && type.variants.easy != null) {
                        return type.variants.easy.winPrize;
                    }
                }
                // The break is reached only when the variant is missing, which falls through to
                // the default of 1.
                break;

                case 2: {
                    if (type.variants != null && type.variants.medium != null) {
                        return type.variants.medium.winPrize;
                    }
                }
                break;

                case 3: {
                    if (type.variants != null && type.variants.hard != null) {
                        return type.variants.hard.winPrize;
                    }
                }
                break;
            }
        }

        return 1;
    }

    public void keywordSolved(Context context) {
        UserManager.getSharedInstance().addKeywordHints();
    }

    /**
     * Wraps a single game in a list so the batch request path handles it.
     */
    public void requestGame(Activity context, int price, GameBaseModel game) {
        ArrayList<GameBaseModel> games = new ArrayList<>();
        games.add(game);

        requestGames(context, price, games);
    }

    /**
     * The stored requests are cleared before they are replayed. Any replay that fails again saves
     * itself once more through requestGames.
     */
    private void checkGamesRequests(Activity context) {
        ArrayList<GamesRequestModel> models = PreferencesManager.getSharedInstance().getGamesRequestModels(context);
        if (models != null && models.size() >= 0) {
            PreferencesManager.getSharedInstance().clearGamesRequestModels(context);
            for (GamesRequestModel model : models) {
                requestGames(context, model.getPrice(), model.getGames());
            }
        }
    }

    private void saveGamesRequest(Context context, int price, ArrayList<GameBaseModel> games) {
        GamesRequestModel model = new GamesRequestModel(games, price);

        PreferencesManager.getSharedInstance().addGamesRequestModel(context, model);
    }

    /**
     * Wipes stored games, stored progress and the in-memory map, then calls the listener
     * synchronously on the caller's thread.
     */
    private void clearData(GamesAddListener listener) {
        DataBaseManager.getInstance().getRecordsTableManager().removeGames();
        DataBaseManager.getInstance().getRecordsTableManager().clearProgresses();
        if (progress == null) {
            progress = new HashMap<>();
        }

        progress.clear();

        if (listener != null) {
            listener.gamesAddComplete();
        }
    }

    /**
     * Null games become an empty array. The first call made while bundled data is present merges
     * those games in once. With nothing to add, the listener runs at once and no dialog is shown.
     * Otherwise the models are parsed and saved on a background thread, and the rest runs back on
     * the main thread.
     */
    private void addGames(Activity context, GameResponseModel[] games, boolean sendProgress, GamesAddListener listener) {

        if (games == null) {
            games = new GameResponseModel[]{};
        }

        //первые игры надо импортить и вливать в основной массив игр
        if (!PreferencesManager.getSharedInstance().getBoolPref(context, "LOCAL_GAMES_IMPORTED") && initResponseModel != null) {
            // The given games come first and the bundled games are appended after them.
            games = Utils.concatenate(games, initResponseModel.games);
            // The flag is set here, before saving completes, so a later call never merges the
            // bundled games again.
            PreferencesManager.getSharedInstance().setBoolPref(context, "LOCAL_GAMES_IMPORTED", true);

        }

        if (games.length < 1) {
            if (listener != null) {
                listener.gamesAddComplete();
            }
            return;
        }

        final GameResponseModel[] fGames = games;

        ProgressDialog dialog = Utils.showProgressDialog(context, context.getString(R.string.processing));
        // Parsing and saving run on AsyncTask's shared executor. parseModelResponses also writes
        // progress rows through getProgressModel.
        AsyncTask.execute(() -> {
            List<GameModel> gameModels = parseModelResponses(fGames);

            DataBaseManager.getInstance().getRecordsTableManager().saveGames(gameModels);

            Handler mainHandler = new Handler(context.getMainLooper());

            // On the main thread, in order: the dialog is dismissed, the listener runs, the
            // list-update event is posted, and progress is uploaded if requested.
            Runnable myRunnable = () -> {
                Utils.dismissDialog(dialog);

                if (listener != null) {
                    listener.gamesAddComplete();
                }
                EventBus.getDefault().post(new GamesListUpdateEvent());

                if (sendProgress) {
                    uploadGameProgress(context);
                }
            };

            mainHandler.post(myRunnable);
        });
    }

    /**
     * Builds a crossword model for type "cross" and a skanword model for type "scan", and skips
     * any other type. Each model is stamped with the current time and its progress is created or
     * loaded.
     */
    private List<GameModel> parseModelResponses(GameResponseModel[] games) {
        List<GameModel> gameModels = new ArrayList<>();

        for (GameResponseModel gameData : games) {
            GameModel gameModel = null;
            if (gameData.type.equals("cross")) {
                gameModel = new CrosswordModel();
            } else if (gameData.type.equals("scan")) {

                gameModel = new SkanwordModel();
            }

            if (gameModel != null) {

                gameModel.setDeletable(gameData.isDeletable());
                gameModel.setId(gameData.id);
                gameModel.setRawData(gameData.data);
                gameModel.setDownloadTime(new Date().getTime());
                gameModel.setGameTypeCode(gameData.typeCode);
                ProgressModel p = getProgressModel(gameModel);
                // Only games whose progress has a positive width are returned for saving. Their
                // progress was already saved by getProgressModel.
                if (p.getWidth() > 0) {
                    gameModels.add(gameModel);
                }
            }
        }
        return gameModels;
    }


    /*   Sync utils   */

    public void uploadGameProgress(Activity context) {

        // Nothing is sent until the map is loaded and the network init has succeeded.
        if (progress == null || !PreferencesManager.getSharedInstance().getBoolPref(context, "USER_INITTED_KEY")) {
            return;
        }

        // A pending restore takes the place of the upload.
        if (PreferencesManager.getSharedInstance().getBoolPref(context, "NEED_RESTORE_PROGRESS")) {
            restoreGameProgress(context);
            return;
        }

        AsyncTask.execute(() -> {
            ArrayList<ProgressModel.ProgressSyncModel> progressModels = new ArrayList<>();

            StringBuilder oldProgressHash = new StringBuilder();

            // The snapshot is sorted by real game id so that the hash string is built in a fixed
            // order.
            synchronized (progressMutex) {
                List<ProgressModel> values = new ArrayList<>(progress.values());
                Collections.sort(values, (progressModel1, progressModel2) -> {
                    int id0 = progressModel1.getRealGameId();
                    int id1 = progressModel2.getRealGameId();
                    return Integer.compare(id0, id1);
                });

                for (ProgressModel progressModel : values) {
                    // Every progress whose hash differs from its empty hash adds "id_hash-". For
                    // example, games 4 and 9 with hashes a and b give "4_a-9_b-".
                    if (!progressModel.getSyncHash().equals(progressModel.getEmptySyncHash())) {
                        oldProgressHash.append(progressModel.getRealGameId()).append("_").append(progressModel.getSyncHash()).append("-");
                    }
                    // Only progress whose stored hash differs from its current hash is sent.
                    if (!progressModel.getSyncHash().equals(progressModel.getCurrentSyncHash())) {
                        progressModels.add(progressModel.getProgressSyncModel());
                    }
                }
            }

            if (progressModels.size() >= 1) {
                // The request carries both the MD5 of the joined hash string and the string
                // itself, and is sent only when at least one progress has changed.
                NetworkManager.getSharedInstance().sendGamesProgress(context, progressModels, Utils.md5(oldProgressHash.toString()), oldProgressHash.toString(), new NetworkManager.NetworkRequestObserver<UserStatResponseModel>(UserStatResponseModel.class) {
                    @Override
                    public void onComplete(UserStatResponseModel responseModel) {
                        // When the server asks for a progress update, an event is posted and
                        // nothing is applied. Otherwise the user data and the returned sync hashes
                        // are stored.
                        if (responseModel.isUpdateProgress()) {
                            EventBus.getDefault().post(new ProgressNeedUpdateEvent());
                        } else {
                            UserManager.getSharedInstance().updateUserData(context, responseModel.getUser());
                            updateSyncHashes(responseModel.getProgressModels());
                        }

                    }

                    @Override
                    public void onFail(Error error) {

                    }
                });
            }

        });
    }

    /**
     * Posted when the server's reply to an upload says local progress must be updated.
     */
    public class ProgressNeedUpdateEvent {
    }

    /**
     * Runs only while the restore flag is set. It clears the last played game id, fetches the
     * server progress, and on success clears the flag, wipes local data and applies the server
     * progress. A failure leaves the flag set.
     */
    private void restoreGameProgress(Activity activity) {
        if (PreferencesManager.getSharedInstance().getBoolPref(activity, "NEED_RESTORE_PROGRESS")) {
            PreferencesManager.getSharedInstance().setStringPref(CustomApplication.getInstance().getApplicationContext(), "LAST_PLAYED_GAME_ID_KEY_", null);
            ProgressDialog dialog = Utils.showProgressDialog(activity, activity.getString(R.string.restoring_progress));
            NetworkManager.getSharedInstance().restoreProgress(activity, new NetworkManager.NetworkRequestObserver<RestoreProgressResponseModel>(RestoreProgressResponseModel.class) {


                @Override
                public void onComplete(RestoreProgressResponseModel responseModel) {
                    PreferencesManager.getSharedInstance().setBoolPref(activity, "NEED_RESTORE_PROGRESS", false);

                    // clearData calls this listener synchronously, so the server progress is
                    // applied only after the map and tables have been emptied.
                    clearData(() -> {
                        updateProgress(responseModel.getProgress());
                        SettingsManager.getSharedInstance().updateSettings(activity);
                    });
                }

                @Override
                public void onFail(Error error) {

                }

                @Override
                public void onFinal() {
                    super.onFinal();

                    Utils.dismissDialog(dialog);

                }
            });

        }
    }

    /**
     * Updates the hash of each returned progress that is in the map, then writes all returned
     * hashes to the database, including those not in memory.
     */
    private void updateSyncHashes(List<ProgressModel.ProgressSyncModel> progressModels) {
        if (progressModels != null) {
            for (ProgressModel.ProgressSyncModel progressSyncModel : progressModels) {
                String id = progressSyncModel.getProgressId();

                if (progress.containsKey(id)) {
                    progress.get(id).setSyncHash(progressSyncModel.getHash());
                }
            }
            DataBaseManager.getInstance().getRecordsTableManager().saveProgressSyncHash(progressModels);
        }
    }

    /**
     * For each server progress, the model is taken from the map or else the database. Its hash,
     * its hints when present, its finished state and its answers are updated. The whole server set
     * is then imported into the database.
     */
    private void updateProgress(RestoreProgressResponseModel.ProgressResponseModel progressModels) {
        for (ProgressModel.ProgressSyncModel progressSyncModel : progressModels.getAllProgress()) {

            String id = progressSyncModel.getProgressId();
            ProgressModel progressModel = progress.get(id);

            if (progressModel == null) {
                progressModel = DataBaseManager.getInstance().getRecordsTableManager().getProgress(id);
            }

            if (progressModel != null) {
                progressModel.setSyncHash(progressSyncModel.getHash());
                if (progressSyncModel.getHints() != null) {
                    progressModel.setHints(progressSyncModel.getHints());
                }
                if (progressSyncModel.isFinished()) {
                    // A finished progress takes the original mask as its answers. This is written
                    // onto the sync model, so both the in-memory model below and the database
                    // import receive it.
                    progressSyncModel.setAnswers(progressModel.getOriginalMask());
                }
                progressModel.setFinished(progressSyncModel.isFinished());
                progressModel.setAnswers(progressSyncModel.getAnswers());
            }
        }

        DataBaseManager.getInstance().getRecordsTableManager().importProgress(progressModels, false);
    }

    /**
     * Stored game requests are replayed only when the device is online.
     */
    public void checkIncompleteRequests(Activity context) {
        if (Utils.isOnline(context)) {
            checkGamesRequests(context);
        }
    }

    /**
     * Runs on the main thread whenever user data changes: the daily games are checked, then any
     * owned games without stored progress are downloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserManager.UserUpdateEvent event) {
        checkDailyGames();
        checkoutGames(CustomApplication.getInstance());
    }

}
