/*
 * Stores puzzle progress and downloaded game data in two tables of a SQLCipher-encrypted database.
 * Each call opens the database through the DataBaseManager singleton with DB_PASSWORD. createTable
 * and onUpgrade build and migrate the schema. Progress methods synchronize on progressMutex and
 * game methods on gamesMutex, and progress writes run either inline or on the AsyncTask pool.
 * restoreProgresses walks every progress row, fills missing preview data from the stored game
 * through retrieveGame and saveProgress, and hands a filtered map to a delegate;
 * retrieveGamesAsync runs it in the background and delivers the map on the main looper.
 */
package org.torrinex.global.database;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.torrinex.global.models.GameModel;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.models.crossword.CrosswordModel;
import org.torrinex.global.models.network.RestoreProgressResponseModel;
import org.torrinex.global.models.skanword.SkanwordModel;
import org.torrinex.global.utils.Utils;

public final class GamesTableManager {

    private static final String TAG = "GamesTableManager";

    // Key of the encrypted database
    private static final String DB_PASSWORD = "DB_PASSWORD_PLACEHOLDER";

    /**
     * Progress table, one row per game id (the primary key); each COLUMN_ constant below is the
     * literal SQL column name.
     */
    private static final String TABLE_PROGRESS = "TABLE_PROGRESS";
    private static final String COLUMN_GAME_ID = "COLUMN_GAME_ID";
    private static final String COLUMN_ANSWERS = "COLUMN_ANSWERS";
    private static final String COLUMN_ORIGINAL_MASK = "COLUMN_ORIGINAL_MASK";
    private static final String COLUMN_HINTS = "COLUMN_HINTS";
    private static final String COLUMN_SYNC_HASH = "COLUMN_SYNC_HASH";
    private static final String COLUMN_FINISHED = "COLUMN_FINISHED";

    /**
     * Table of downloaded game payloads keyed by game id; COLUMN_GAME_TYPE and
     * COLUMN_DOWNLOAD_TIME are also columns of the progress table.
     */
    private static final String TABLE_GAMES = "TABLE_GAMES";
    private static final String COLUMN_GAME_TYPE = "COLUMN_GAME_TYPE";
    private static final String COLUMN_GAME_RAW_DATA = "COLUMN_GAME_RAW_DATA";
    private static final String COLUMN_DELETABLE = "COLUMN_DELETABLE";
    private static final String COLUMN_DOWNLOAD_TIME = "COLUMN_DOWNLOAD_TIME";


    /**
     * Preview columns of the progress table, filled by restoreProgresses through setPreviewData
     * and added to old databases by the version-8 migration group.
     */
    private static final String COLUMN_WIDTH = "COLUMN_WIDTH";
    private static final String COLUMN_HEIGHT = "COLUMN_HEIGHT";
    private static final String COLUMN_LEVEL = "COLUMN_LEVEL";
    private static final String COLUMN_QUESTIONS_COUNT = "COLUMN_QUESTIONS_COUNT";
    private static final String COLUMN_QUESTIONS_COUNT_SOLVED = "COLUMN_QUESTIONS_COUNT_SOLVED";
    private static final String COLUMN_KEYWORD = "COLUMN_KEYWORD";
    private static final String COLUMN_IMAGES_URLS = "COLUMN_IMAGES_URLS";


    /**
     * Migration statements applied by onUpgrade, each adding one column; the number in a name
     * gives only its order and is not the schema version it belongs to (step 4 runs below version
     * 5, step 5 below version 7).
     */
    private static final String DATABASE_ALTER_TEAM_1 = "ALTER TABLE "
            + TABLE_PROGRESS + " ADD COLUMN " + COLUMN_ORIGINAL_MASK + "  TEXT";

    private static final String DATABASE_ALTER_TEAM_2 = "ALTER TABLE "
            + TABLE_PROGRESS + " ADD COLUMN " + COLUMN_SYNC_HASH + "  TEXT";

    private static final String DATABASE_ALTER_TEAM_3 = "ALTER TABLE "
            + TABLE_PROGRESS + " ADD COLUMN " + COLUMN_FINISHED + "  INT";

    /**
     * Rows that exist when this runs get deletable 10, while createTable declares a default of 1;
     * removeGames deletes only the value 1 and retrieveGame reads only 1 as deletable, so such
     * rows count as not deletable.
     */
    private static final String DATABASE_ALTER_TEAM_4 = "ALTER TABLE "
            + TABLE_GAMES + " ADD COLUMN " + COLUMN_DELETABLE + "  INT DEFAULT 10";

    private static final String DATABASE_ALTER_TEAM_5 = "ALTER TABLE "
            + TABLE_GAMES + " ADD COLUMN " + COLUMN_DOWNLOAD_TIME + " INT DEFAULT 0";

    private static final String DATABASE_ALTER_TEAM_6 = "ALTER TABLE "
            + TABLE_PROGRESS + " ADD COLUMN " + COLUMN_DOWNLOAD_TIME + " INT DEFAULT 0";

    private static final String DATABASE_ALTER_TEAM_7 = "ALTER TABLE "
            + TABLE_PROGRESS + " ADD COLUMN " + COLUMN_LEVEL + " INT DEFAULT 0";

    private static final String DATABASE_ALTER_TEAM_8 = "ALTER TABLE "
            + TABLE_PROGRESS + " ADD COLUMN " + COLUMN_HEIGHT + " INT DEFAULT 0";

    private static final String DATABASE_ALTER_TEAM_9 = "ALTER TABLE "
            + TABLE_PROGRESS + " ADD COLUMN " + COLUMN_WIDTH + " INT DEFAULT 0";

    private static final String DATABASE_ALTER_TEAM_10 = "ALTER TABLE "
            + TABLE_PROGRESS + " ADD COLUMN " + COLUMN_QUESTIONS_COUNT + " INT DEFAULT 0";

    private static final String DATABASE_ALTER_TEAM_11 = "ALTER TABLE "
            + TABLE_PROGRESS + " ADD COLUMN " + COLUMN_QUESTIONS_COUNT_SOLVED + " INT DEFAULT 0";

    private static final String DATABASE_ALTER_TEAM_12 = "ALTER TABLE "
            + TABLE_PROGRESS + " ADD COLUMN " + COLUMN_GAME_TYPE + " INT DEFAULT 0";

    private static final String DATABASE_ALTER_TEAM_13 = "ALTER TABLE "
            + TABLE_PROGRESS + " ADD COLUMN " + COLUMN_KEYWORD + "  TEXT";

    private static final String DATABASE_ALTER_TEAM_14 = "ALTER TABLE "
            + TABLE_PROGRESS + " ADD COLUMN " + COLUMN_IMAGES_URLS + " TEXT";

    /**
     * Lock objects: every progress-table method synchronizes on progressMutex and every
     * games-table method on gamesMutex.
     */
    private final Integer progressMutex = 0;
    private final Integer gamesMutex = 0;
    /**
     * saveGames sets this and checks it before each game; removeGames and removeGame clear it
     * before taking the lock, so a removal issued while a batch is being written makes the batch
     * skip the games it has not reached yet.
     */
    boolean mSavingGames = false;

    /**
     * Creates both tables with their full current column sets; IF NOT EXISTS makes a second call
     * do nothing, and any SQL failure is only printed.
     */
    void createTable(net.sqlcipher.database.SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + TABLE_PROGRESS
                    + "("
                    + COLUMN_GAME_ID + " VARCHAR( 255 ) PRIMARY KEY NOT NULL, "
                    + COLUMN_ANSWERS + " TEXT, "
                    + COLUMN_ORIGINAL_MASK + " TEXT, "
                    + COLUMN_SYNC_HASH + " TEXT, "
                    + COLUMN_FINISHED + " INT, "
                    + COLUMN_HINTS + " TEXT, "
                    + COLUMN_LEVEL + " INT DEFAULT 0, "
                    + COLUMN_HEIGHT + " INT DEFAULT 0, "
                    + COLUMN_QUESTIONS_COUNT + " INT DEFAULT 0, "
                    + COLUMN_QUESTIONS_COUNT_SOLVED + " INT DEFAULT 0, "
                    + COLUMN_WIDTH + " INT DEFAULT 0, "
                    + COLUMN_GAME_TYPE + " INT, "
                    + COLUMN_DOWNLOAD_TIME + " INT DEFAULT 0, "
                    + COLUMN_KEYWORD + " TEXT, "
                    + COLUMN_IMAGES_URLS + " TEXT" + ")");

            // Here deletable defaults to 1, unlike the migration above, which uses 10 for rows
            // that already exist.
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + TABLE_GAMES
                    + "("
                    + COLUMN_GAME_ID + " VARCHAR( 255 ) PRIMARY KEY NOT NULL, "
                    + COLUMN_GAME_TYPE + " INT, "
                    + COLUMN_DELETABLE + " INT DEFAULT 1, "
                    + COLUMN_DOWNLOAD_TIME + " INT DEFAULT 0, "
                    + COLUMN_GAME_RAW_DATA + " TEXT"
                    + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every progress row; it has the same effect as clearProgresses, but failures are
     * caught and printed here instead of thrown.
     */
    public void clearRecordsTable() {
        synchronized (progressMutex) {
            try {
                net.sqlcipher.database.SQLiteDatabase db = DataBaseManager
                        .getInstance(null).getWritableDatabase(DB_PASSWORD);
                db.execSQL("delete from "+ TABLE_PROGRESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs each step whose gate is above oldVersion, in ascending order; newVersion is never read.
     * For example, oldVersion 3 skips steps 1 and 2 and runs step 3, step 4, step 5 and the whole
     * version-8 group. Every gate has its own try, so a step that fails does not stop the later
     * gates.
     */
    public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            try {
                db.execSQL(DATABASE_ALTER_TEAM_1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 3) {
            try {
                db.execSQL(DATABASE_ALTER_TEAM_2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 4) {
            try {
                db.execSQL(DATABASE_ALTER_TEAM_3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 5) {
            try {
                db.execSQL(DATABASE_ALTER_TEAM_4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // No gate tests version 6, so databases at version 5 and at version 6 both get the games
        // download-time column here.
        if (oldVersion < 7) {
            try {
                db.execSQL(DATABASE_ALTER_TEAM_5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // All nine statements share one try, so the first one that fails skips the rest of this
        // group.
        if (oldVersion < 8) {
            try {
                db.execSQL(DATABASE_ALTER_TEAM_6);
                db.execSQL(DATABASE_ALTER_TEAM_7);
                db.execSQL(DATABASE_ALTER_TEAM_8);
                db.execSQL(DATABASE_ALTER_TEAM_9);
                db.execSQL(DATABASE_ALTER_TEAM_10);
                db.execSQL(DATABASE_ALTER_TEAM_11);
                db.execSQL(DATABASE_ALTER_TEAM_12);
                db.execSQL(DATABASE_ALTER_TEAM_13);
                db.execSQL(DATABASE_ALTER_TEAM_14);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as saveProgress(model, true): the write is queued on the AsyncTask pool and may not
     * have happened when this returns.
     */
    public void saveProgress(ProgressModel progressModel) {
        saveProgress(progressModel, true);
    }

    /**
     * Writes the whole row with CONFLICT_REPLACE, so an existing row for the id is replaced and
     * every column takes its value from the model. When asyn is false the write runs on the
     * calling thread and is done on return; otherwise it waits for progressMutex on a pool thread.
     */
    public void saveProgress(ProgressModel progressModel, boolean asyn) {

        Runnable run = () -> {
            synchronized (progressMutex) {
                try {
                    net.sqlcipher.database.SQLiteDatabase db = DataBaseManager
                            .getInstance(null).getWritableDatabase(DB_PASSWORD);
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_GAME_ID, progressModel.getGameId());
                    values.put(COLUMN_ANSWERS, progressModel.getAnswers());
                    values.put(COLUMN_HINTS, progressModel.getHints());
                    values.put(COLUMN_SYNC_HASH, progressModel.getSyncHash());
                    values.put(COLUMN_ORIGINAL_MASK,
                            progressModel.getOriginalMask());
                    // Bound as 1 or 0, which matches the cursor.getInt(5) == 1 test in
                    // modelFromCursor.
                    values.put(COLUMN_FINISHED, progressModel.isFinished());
                    values.put(COLUMN_HEIGHT, progressModel.getHeight());
                    values.put(COLUMN_WIDTH, progressModel.getWidth());
                    values.put(COLUMN_LEVEL, progressModel.getLevel());
                    values.put(COLUMN_QUESTIONS_COUNT,
                            progressModel.getQuestionsCount());
                    values.put(COLUMN_QUESTIONS_COUNT_SOLVED,
                            progressModel.getSolvedQuestionsCount());
                    values.put(COLUMN_GAME_TYPE, progressModel.getGameType());
                    values.put(COLUMN_DOWNLOAD_TIME,
                            progressModel.getDownloadTime());
                    values.put(COLUMN_KEYWORD, progressModel.getKeyword());
                    // Joined with the __,__ token, e.g. [a, b] becomes a__,__b, which
                    // modelFromCursor splits back apart. When the list is null the column is left
                    // out, and because REPLACE writes a new row it ends up NULL, which reads back
                    // as an empty list.
                    if (progressModel.getImagesUrls() != null) {
                        values.put(COLUMN_IMAGES_URLS, TextUtils.join("__,__", progressModel.getImagesUrls()));
                    }
                    db.insertWithOnConflict(TABLE_PROGRESS, null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    Log.v("a", "saveProgress - " + progressModel.getGameId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (asyn) {
            AsyncTask.execute(run);
        } else {
            run.run();
        }

    }

    /**
     * Only updates existing rows. An id with no row matches nothing and is ignored. The writes run
     * on the AsyncTask pool after this method returns, holding the lock.
     */
    public void saveProgressSyncHash(
            final List<ProgressModel.ProgressSyncModel> progressSyncModels) {
        AsyncTask.execute(() -> {
            synchronized (progressMutex) {
                // The database is fetched again for each item, and an exception on one item is
                // printed before the loop moves on to the next.
                for (ProgressModel.ProgressSyncModel progressSyncModel : progressSyncModels) {
                    try {
                        net.sqlcipher.database.SQLiteDatabase db = DataBaseManager
                                .getInstance(null).getWritableDatabase(DB_PASSWORD);
                        ContentValues values = new ContentValues();
                        values.put(COLUMN_SYNC_HASH,
                                progressSyncModel.getHash());
                        values.put(COLUMN_FINISHED,
                                progressSyncModel.isFinished());

                        // Only the hash and finished flag change; answers, hints and preview
                        // columns keep their stored values.
                        db.update(TABLE_PROGRESS, values, COLUMN_GAME_ID
                                + "=?", new String[]{progressSyncModel
                                .getProgressId()});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * Unlike clearRecordsTable, nothing is caught here, so any database exception reaches the
     * caller.
     */
    public void clearProgresses() {
        synchronized (progressMutex) {
            net.sqlcipher.database.SQLiteDatabase db = DataBaseManager
                    .getInstance(null).getWritableDatabase(DB_PASSWORD);
            db.delete(TABLE_PROGRESS, null, null);
        }
    }

    /**
     * Queues the import on the AsyncTask pool, like the two-argument form with asyn true.
     */
    public void importProgress(
            final RestoreProgressResponseModel.ProgressResponseModel progress) {
        importProgress(progress, true);
    }

    /**
     * An existing row is updated in place, so its original mask, sizes, counts, type, keyword and
     * image URLs are kept, and so are its answers and hints when the server sends none. A game
     * with no row gets a new one holding only what the server sent.
     */
    public void importProgress(
            final RestoreProgressResponseModel.ProgressResponseModel progress, boolean asyn) {

        Runnable run = () -> {
            synchronized (progressMutex) {
                for (ProgressModel.ProgressSyncModel progressSyncModel : progress
                        .getAllProgress()) {
                    try {
                        net.sqlcipher.database.SQLiteDatabase db = DataBaseManager
                                .getInstance(null).getWritableDatabase(DB_PASSWORD);
                        ContentValues values = new ContentValues();
                        values.put(COLUMN_GAME_ID,
                                progressSyncModel.getProgressId());
                        // Null answers or hints are left out of the values, so an update keeps the
                        // stored ones and a new row gets NULL there.
                        if (progressSyncModel.getAnswers() != null) {
                            values.put(COLUMN_ANSWERS,
                                    progressSyncModel.getAnswers());
                        }
                        if (progressSyncModel.getHints() != null) {
                            values.put(COLUMN_HINTS,
                                    progressSyncModel.getHints());
                        }
                        values.put(COLUMN_FINISHED,
                                progressSyncModel.isFinished());
                        values.put(COLUMN_SYNC_HASH,
                                progressSyncModel.getHash());
                        // Updates first and inserts only when no row matched. For example, a
                        // stored id gives num 1 and no insert, while a new id gives num 0 and then
                        // an insert, whose row id (or -1 on failure) is what gets logged.
                        long num = db.update(TABLE_PROGRESS, values, COLUMN_GAME_ID + "=?",
                                new String[]{progressSyncModel.getProgressId()});
                        if (num < 1) {
                            num = db.insertWithOnConflict(TABLE_PROGRESS,
                                    null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                        Log.v("a", "importProgress" + num);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        if (asyn) {
            AsyncTask.execute(run);
        } else {
            run.run();
        }

    }

    /**
     * Collects the ids of rows whose original mask is not NULL, so rows created only by
     * importProgress, which never sets a mask, are left out. It returns an empty set for an empty
     * table or a failed query.
     */
    public Set<String> getUserDBProgress() {

        synchronized (progressMutex) {
            Set<String> ids = new HashSet<>();
            try {
                net.sqlcipher.database.SQLiteDatabase db = DataBaseManager
                        .getInstance(null).getReadableDatabase(DB_PASSWORD);
                String[] columns = {COLUMN_GAME_ID, COLUMN_ORIGINAL_MASK};
                Cursor cursor = db.query(TABLE_PROGRESS, columns, null, null,
                        null, null, null);
                while (cursor.moveToNext()) {
                    try {
                        String gameId = cursor.getString(0);
                        String originalMask = cursor.getString(1);
                        if (originalMask != null) {
                            ids.add(gameId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        cursor.close();
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ids;
        }
    }

    /**
     * The game id is the primary key, so at most one row matches. It returns null when no row
     * exists or the row cannot be read.
     */
    public ProgressModel getProgress(String gameId) {
        synchronized (progressMutex) {
            ProgressModel model = null;
            try {
                Cursor cursor = progressTableCursor(gameId);
                while (cursor.moveToNext()) {
                    try {
                        model = modelFromCursor(cursor);
                        // Stops after the first row; the cursor is closed just below.
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        cursor.close();
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return model;
        }
    }

    /**
     * Runs on the calling thread while holding progressMutex and always calls the delegate exactly
     * once before releasing it. If reading fails midway, the delegate gets whatever was collected
     * up to that point, which may be an empty map.
     */
    public void restoreProgresses(Set<String> idsList, String gameType, int gameTypeCode,
                                  @NonNull ProgressDBRetrieveDelegate delegate) {
        synchronized (progressMutex) {
            Map<String, ProgressModel> progresses = new HashMap<>();
            try {
                Cursor cursor = progressTableCursor(null);
                while (cursor.moveToNext()) {
                    try {
                        ProgressModel model = modelFromCursor(cursor);

                        // An empty idsList means no filter. Otherwise each row is matched by
                        // getRealGameIdString, not by the stored game id.
                        if (idsList.size() > 0 && !idsList.contains(model.getRealGameIdString())) {
                            continue;
                        }

                        // A width below 1 marks a row without preview data. It is filled from the
                        // stored game and saved again through the async saveProgress, whose write
                        // waits for progressMutex and so lands after this method returns. Rows
                        // whose game is no longer stored are skipped.
                        if (model.getWidth() < 1) {
                            GameModel game = retrieveGame(gameTypeCode, model.getRealGameIdString(), gameType);
                            if (game == null) {
                                continue;
                            }
                            model.setPreviewData(game);
                            saveProgress(model);
                        }
                        // A finished game whose game was deleted (delete solved) stays out of the list.
                        if (model.isFinished() && retrieveGame(gameTypeCode, model.getRealGameIdString(), gameType) == null) {
                            continue;
                        }

                        // Keeps only rows of the requested type code that have an original mask,
                        // keyed by stored game id; a row skipped here may still have been re-saved
                        // above.
                        if (model.getGameType() == gameTypeCode && model.getOriginalMask() != null) {
                            progresses.put(model.getGameId(), model);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            delegate.progressRetrieved(progresses);
        }
    }

    /**
     * A null gameId selects every row. The order of this column list fixes the indexes
     * modelFromCursor reads, so the two must change together.
     */
    private Cursor progressTableCursor(String gameId) {
        net.sqlcipher.database.SQLiteDatabase db = DataBaseManager.getInstance(null).getReadableDatabase(DB_PASSWORD);
        String[] columns = {COLUMN_GAME_ID, COLUMN_ANSWERS, COLUMN_HINTS, COLUMN_ORIGINAL_MASK, COLUMN_SYNC_HASH, COLUMN_FINISHED, COLUMN_LEVEL, COLUMN_HEIGHT, COLUMN_WIDTH, COLUMN_QUESTIONS_COUNT, COLUMN_QUESTIONS_COUNT_SOLVED, COLUMN_GAME_TYPE, COLUMN_DOWNLOAD_TIME, COLUMN_KEYWORD, COLUMN_IMAGES_URLS};
        return db.query(TABLE_PROGRESS, columns, gameId != null ? COLUMN_GAME_ID + "=?" : null,
                gameId != null ? new String[]{gameId} : null, null, null, null);
    }

    /**
     * Builds a model from one row of progressTableCursor, reading columns by index. finished is
     * true only when the stored value is exactly 1.
     */
    private ProgressModel modelFromCursor(Cursor cursor) {
        String gameId = cursor.getString(0);
        String[] answers = Utils.getArrayFromString(cursor.getString(1));
        boolean[] hints = Utils.getBoolArrayFromString(cursor.getString(2));
        String originalMask = cursor.getString(3);
        String syncHash = cursor.getString(4);
        boolean finished = cursor.getInt(5) == 1;
        int level = cursor.getInt(6);
        int height = cursor.getInt(7);
        int width = cursor.getInt(8);
        int questionsC = cursor.getInt(9);
        int questionsSolvedC = cursor.getInt(10);
        int gameType = cursor.getInt(11);
        long downloadTime = cursor.getLong(12);
        String keyword = cursor.getString(13);
        String imagesUrls = cursor.getString(14);
        // Read back with TextUtils.split, the twin of the TextUtils.join that saveProgress writes
        // with, so a row without URLs (null or "") yields an empty list, not [""].
        if (imagesUrls == null) {
            imagesUrls = "";
        }

        return new ProgressModel(gameId, answers, hints, originalMask, syncHash)
                .setFinished(finished)
                .setLevel(level)
                .setHeight(height)
                .setWidth(width)
                .setQuestionsCount(questionsC)
                .setSolvedQuestionsCount(questionsSolvedC)
                .setType(gameType)
                .setDownloadTime(downloadTime)
                .setKeyword(keyword)
                .setImagesUrls(Arrays.asList(TextUtils.split(imagesUrls, "__,__")));
    }

    /**
     * Looks up a game by id and numeric type. gameTag picks the model class, "cross" for
     * CrosswordModel and "scan" for SkanwordModel, and any other tag skips the row. It returns
     * null when no row matches, the tag is unknown or reading fails.
     */
    public GameModel retrieveGame(int gameType, String gameId, String gameTag) {

        synchronized (gamesMutex) {
            try {
                net.sqlcipher.database.SQLiteDatabase db = DataBaseManager
                        .getInstance(null).getReadableDatabase(DB_PASSWORD);
                Cursor cursor = db.query(
                        TABLE_GAMES,
                        new String[]{COLUMN_GAME_ID, COLUMN_GAME_RAW_DATA,
                                COLUMN_DELETABLE,COLUMN_DOWNLOAD_TIME},
                        COLUMN_GAME_ID + "=? AND " + COLUMN_GAME_TYPE + "=?",
                        new String[]{gameId, gameType+""}, null,
                        null, null);
                while (cursor.moveToNext()) {
                    try {
                        String gid = cursor.getString(0);
                        String rawData = cursor.getString(1);
                        GameModel gameModel = null;
                        if (gameTag.equals("cross")) {
                            gameModel = new CrosswordModel();
                        } else if (gameTag.equals("scan")) {
                            gameModel = new SkanwordModel();
                        }
                        if (gameModel == null) {
                            continue;
                        }
                        gameModel.setId(gid);
                        gameModel.setRawData(rawData);
                        // Deletable only for a stored 1, the same value removeGames deletes by;
                        // rows migrated with 10 read as false.
                        gameModel.setDeletable(cursor.getInt(2) == 1);
                        gameModel.setDownloadTime(cursor.getLong(3));
                        gameModel.setGameTypeCode(gameType);
                        // The cursor is closed here because this return leaves the loop before the
                        // close after it.
                        cursor.close();
                        return gameModel;
                    } catch (Exception e) {
                        e.printStackTrace();
                        cursor.close();
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Runs restoreProgresses on the AsyncTask pool and posts its map to the context's main looper.
     * The gameTag string fills restoreProgresses' gameType parameter and the int gameType fills
     * its gameTypeCode.
     */
    public void retrieveGamesAsync(Context context,int gameType, String gameTag, Set<String> gameIds, ProgressDBRetrieveDelegate retrieveDelegate) {
        AsyncTask.execute(() -> restoreProgresses(gameIds,gameTag,gameType, progress -> {
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(() -> {
                // A null delegate is accepted, and the result is then dropped.
                if (retrieveDelegate != null)
                    retrieveDelegate.progressRetrieved(progress);
            });
        }));
    }

    /**
     * Holds gamesMutex for the whole batch; each saveGame takes the same monitor again, which Java
     * allows because monitors are reentrant. Each game is stored under its own getGameTypeCode.
     */
    public void saveGames(List<GameModel> games) {
        mSavingGames = true;
        synchronized (gamesMutex) {
            for (GameModel gameModel : games) {
                if (mSavingGames)
                    saveGame(gameModel, gameModel.getGameTypeCode());
            }
        }
    }

    /**
     * Inserts or replaces the row for the game id. A parsed model is written as Gson JSON of the
     * whole object, otherwise the text of its JSON object is stored; the gameType argument, not
     * the model's own code, goes into the type column.
     */
    public void saveGame(GameModel gameWeb, int gameType) {
        synchronized (gamesMutex) {
            try {
                net.sqlcipher.database.SQLiteDatabase db = DataBaseManager
                        .getInstance(null).getWritableDatabase(DB_PASSWORD);
                ContentValues values = new ContentValues();
                values.put(COLUMN_GAME_ID, gameWeb.getId());
                values.put(COLUMN_GAME_TYPE, gameType);
                values.put(COLUMN_DELETABLE, gameWeb.isDeletable() ? 1 : 0);
                values.put(COLUMN_DOWNLOAD_TIME, gameWeb.downloadTime);
                values.put(COLUMN_GAME_RAW_DATA,
                        gameWeb.isParsed() ? new Gson().toJson(gameWeb) : gameWeb
                                .getJsonObject().toString());
                db.insertWithOnConflict(TABLE_GAMES, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                Log.d(TAG, "saving game " + gameWeb.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes only rows whose deletable column is 1, so games saved with isDeletable false (stored
     * as 0) and migrated rows holding 10 remain.
     */
    public void removeGames() {
        mSavingGames = false;
        synchronized (gamesMutex) {
            try {
                net.sqlcipher.database.SQLiteDatabase db = DataBaseManager
                        .getInstance(null).getWritableDatabase(DB_PASSWORD);
                db.delete(TABLE_GAMES, COLUMN_DELETABLE + "=?", new String[]{"1"});
                Log.d(TAG, "delete all games ");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the row for the id whatever its deletable value, and clearing mSavingGames also
     * stops any batch save that is still running.
     */
    public void removeGame(String gameId) {
        mSavingGames = false;
        synchronized (gamesMutex) {
            try {
                net.sqlcipher.database.SQLiteDatabase db = DataBaseManager
                        .getInstance(null).getWritableDatabase(DB_PASSWORD);
                db.delete(TABLE_GAMES, COLUMN_GAME_ID + "=?", new String[]{gameId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback that takes a list of progress models together with a crossword-mode flag.
     */
    public interface ProgressRetrieveDelegate {
        void progressRetrieved(List<ProgressModel> progresses, boolean crossMode);
    }

    /**
     * Receives progress models keyed by stored game id. restoreProgresses calls it while still
     * holding progressMutex, and retrieveGamesAsync passes the map on to its own delegate on the
     * main thread.
     */
    public interface ProgressDBRetrieveDelegate {
        void progressRetrieved(Map<String, ProgressModel> progresses);
    }

}
