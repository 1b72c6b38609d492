/*
 * Ships a prebuilt SQLite database from the app assets, copies it into the app's database
 * directory when no readable copy exists, opens it read-write and migrates its schema with SQL raw
 * resources. initDatabase must run first: it builds the shared instance, copies the file if
 * needed, then opens it, and until then sharedInstance() returns null. On opening, the stored
 * schema version is compared with CURRENT_DATABASE_SCHEMA_VERSION, and one migration file is run
 * per missing version step. The SQLiteOpenHelper callbacks are empty, so schema work goes through
 * the asset copy and upgradeDatabase instead.
 */
package com.cylelix.quiz.core.data.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class QuizDatabaseManager extends SQLiteOpenHelper{
	
	/**
	 * Assigned only by initDatabase, and replaced on each call.
	 */
	private static QuizDatabaseManager sharedInstance = null;
	private static final String DATABASE_NAME 					= "Android-QuizFlags-Database.sqlite";
	public static final int  CURRENT_DATABASE_SCHEMA_VERSION 	= 5;
	/**
	 * Format pattern for migration resource names, where step i uses "database_schema_update_i".
	 * For example, step 3 reads the raw resource database_schema_update_3.
	 */
	public static final String DATABASE_SCHEMA_UPDATE_FILE_NAME = "database_schema_update_%d";
	
	public static final void initDatabase(final Context context) throws IOException 
	{
		// The order matters, because openDataBase needs the file that createDataBase copies when
		// it is missing.
		sharedInstance = new QuizDatabaseManager(context);
		sharedInstance.createDataBase();
		sharedInstance.openDataBase();
	}

	public static QuizDatabaseManager sharedInstance()
	{
		return sharedInstance;        
	}
	
	private SQLiteDatabase dataBase;
	private String databasePath;
	private Context context;
	
	private QuizDatabaseManager(Context context) {
		super(context, "Android-QuizFlags-Database.sqlite", null, CURRENT_DATABASE_SCHEMA_VERSION);
		this.context = context;
		// Parent directory plus a trailing slash, so databasePath + DATABASE_NAME gives the full
		// file path used by the check, the copy and the open.
		this.databasePath = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
	}

	public void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();
		if (!dbExist) {
			// Opening through the helper creates the database directory and an empty file, so the
			// asset copy below has a place to write and then overwrites that file.
			this.getWritableDatabase();
			try {
				copyDataBase();
			} catch (IOException e) {
				// A copy failure escapes as an unchecked Error rather than the declared
				// IOException.
				throw new Error("Error copying database");
			}
		}
	}

	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			String path = databasePath + DATABASE_NAME;
			// Any SQLiteException, such as a missing or unreadable file, leaves checkDB null, so
			// the method returns false and a fresh copy follows.
			checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {

		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null;
	}

	private void copyDataBase() throws IOException {
		InputStream myInput = context.getAssets().open(DATABASE_NAME);
		String outFileName = databasePath + DATABASE_NAME;
		OutputStream myOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, and the loop also stops on a zero-length read.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	public void openDataBase() throws SQLException {
		String myPath = databasePath + DATABASE_NAME;
		dataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		// Version 0 is stamped as current without running any migration.
		if (dataBase.getVersion() == 0)
		{
			dataBase.setVersion(CURRENT_DATABASE_SCHEMA_VERSION);
		}

		// For example, a stored version of 3 with a current version of 5 runs files 3 and 4 and
		// then stores 5.
		if (dataBase.getVersion() != CURRENT_DATABASE_SCHEMA_VERSION) {
			this.upgradeDatabase(dataBase.getVersion(), CURRENT_DATABASE_SCHEMA_VERSION);
			dataBase.setVersion(CURRENT_DATABASE_SCHEMA_VERSION);
		}
	}

	@Override
	public synchronized void close() {
		// Closes the handle opened by openDataBase as well as any handle held by the helper
		// itself.
		if (dataBase != null)
			dataBase.close();
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Upgrade the database schema from old version to new version (parameters). 
	 * For each version step, we run the SQL statements (one per line) of the matching raw resource file.  
	 * @param oldVersion Old version of database schema
	 * @param newVersion New version of database schema
	 */
	private void upgradeDatabase(final int oldVersion, final int newVersion)
	{
		Log.d(this.getClass().getName(), "Updating database from " + oldVersion + " to " + newVersion);
		// Runs steps oldVersion through newVersion - 1, one resource per step, in ascending order.
		for (int i = oldVersion; i < newVersion; i ++)
		{
			String filename = String.format(DATABASE_SCHEMA_UPDATE_FILE_NAME, i);
			Log.d(this.getClass().getName(), "Will execute <" + filename + "> migration file");
			// The resource is looked up by name at run time, and the id is passed on unchecked.
			final int resID = context.getResources().getIdentifier(filename, "raw", context.getPackageName());
			executeSQLFromDataFile(resID);
			Log.d(this.getClass().getName(), "Did execute <" + filename + "> migration file");
		}
	}

	/**
	 * Execute SQL commands of a raw resource file, one statement per line.
	 * @param resID Identifier of the raw resource
	 */
	public void executeSQLFromDataFile(final int resID)
	{
		BufferedReader br;
		try 
		{
			br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resID)));
			// Uses the handle set by openDataBase, so that method must have run; upgradeDatabase
			// calls this after the assignment.
			final SQLiteDatabase db = getDataBase();
			// All lines of one file run in a single transaction, committed only if every line
			// executes.
			db.beginTransaction();
			for (String s = br.readLine(); s != null; s = br.readLine()) 
			{
				// Each line must hold exactly one complete SQL statement.
				db.execSQL(s);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			br.close();
		} 
		catch (IOException e) {
			// Read errors are printed and not rethrown, so callers get no failure signal.
			e.printStackTrace();
		} 
	}

	public SQLiteDatabase getDataBase()
	{
		return dataBase;
	}
}
