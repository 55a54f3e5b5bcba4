package org.torrinex.global.database;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.logging.Logger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * To get access to the app's database, retrieve a singleton instance via {@link #getInstance(Context)}
 * and then obtain table-specific managers via the getters.
 */
@SuppressLint("NewApi")
public final class DataBaseManager extends SQLiteOpenHelper {
	
	private final static Logger LOG = Logger.getLogger("Crosses DataBaseManager");

	private static final String DATABASE_NAME = "crosses_db";
	/**
	 * Compile-time constant; it is not referenced by any code in this class.
	 */
	static final String DATABASE_PASSWORD = "DATABASE_PASSWORD_PLACEHOLDER";

	private static final int DATABASE_VERSION = 8;

	private static DataBaseManager staticInstance = null;

	private Context mContext;

	private GamesTableManager mRecordsTableManager;

	public static DataBaseManager getInstance() {
		return getInstance(null);
	}


	/**
	 * The first call creates the instance with the application context of the context it is
	 * given, so that call needs a non-null context for the open helper and for loading the
	 * SQLCipher libraries. Later calls only try to store the application context.
	 */
	public static DataBaseManager getInstance(Context context) {
		if (staticInstance == null) {
			staticInstance = new DataBaseManager(context.getApplicationContext());
		} else {
			staticInstance.setContext(context);
		}
		return staticInstance;
	}

	private void setContext(Context context) {
		// Only the first non-null context is kept, and it is converted to the application context
		// so no activity is retained by the singleton.
		if (context != null && mContext == null) {
			this.mContext = context.getApplicationContext();
		}
	}

	private DataBaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The SQLCipher native libraries must be loaded before any database is opened through this
        // helper.
        net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
		mRecordsTableManager = new GamesTableManager();
	}

	public GamesTableManager getRecordsTableManager() {
		return mRecordsTableManager;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		mRecordsTableManager.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOG.info("Upgrading SQLite database from version " + oldVersion + " to version " + newVersion);
		getRecordsTableManager().onUpgrade(db, oldVersion, newVersion);
	}
}
