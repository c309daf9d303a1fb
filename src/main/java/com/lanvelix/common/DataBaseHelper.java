/*
 * A stateful wrapper around the qraudit.db SQLite file. createDatabase runs OpenHelper to create
 * or upgrade the schema and then closes the file. After that, openDatabase opens it read-write for
 * doSearch, getResult and doUpdate, and closeDatabase closes it. Each instance keeps one cursor
 * and one results array, so only one query can be walked at a time. Each getResult call also
 * overwrites the array it returned before.
 */
package com.lanvelix.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Class for access to the QRAudit SQLlite database.
 */

public class DataBaseHelper {

	private static final String DATABASE_NAME = "qraudit.db";

	Context myContext;
	SQLiteDatabase db;
	Cursor cursor;
	OpenHelper openHelper;
	String[] results;
	int colCount;

	/**
	 * 
	 * For general SQL queries. Call openDatabase before running queries
	 * and closeDatabase when done.
	 * 
	 * @param context
	 */
	public DataBaseHelper(Context context) {

		myContext = context;
		this.db = null;
		this.cursor = null;
	}

	/**
	 * Create or upgrade the local database
	 * 
	 */
	public void createDatabase() {
		openHelper = new OpenHelper(myContext);
		this.db = openHelper.getWritableDatabase();
		closeDatabase();
	}

	public void openDatabase() {
		try {
			// Failures are swallowed and db stays null. Any later query or transaction call then
			// throws NullPointerException.
			db = SQLiteDatabase.openDatabase(myContext
					.getDatabasePath(DATABASE_NAME).getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true only if a read-only open succeeds. The test handle is closed at once and the db
	 * field is left untouched.
	 */
	public boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {

			checkDB = SQLiteDatabase.openDatabase(myContext
					.getDatabasePath(DATABASE_NAME).getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (Exception e) {
			// database doesn't exist yet.
		}

		if (checkDB != null) {

			checkDB.close();

		}

		return checkDB == null ? false : true;
	}

	public void closeDatabase() {
		if (db != null) {
			db.close();
			this.db = null;
		}

	}

	/*
	 * General Query method. Must be a Select query expecting string results
	 * 
	 * Call doSearch("select ResultID,ResultChar from Results order by ResultChar asc"
	 * ); String[] result; while((result=db.getResult())!=null) { String
	 * resultID=result[0]; String resultChar = result[1]; }
	 */

	public int doSearch(String SearchLine) throws SQLException {
		int rec_count;

		if (SearchLine == null)
			throw new android.database.SQLException();

		try {
			cursor = db.rawQuery(SearchLine, null);
		} catch (android.database.SQLException ex) {
			throw ex;
		}

		// The results array is sized to the query's columns and reused for every row.
		colCount = cursor.getColumnCount(); // Get and keep Column count
		rec_count = cursor.getCount();
		results = new String[colCount]; // Create results string array
		return rec_count;
	}

	public String[] getResult() throws SQLException {
		// When the rows run out, the cursor is closed and cleared, so a later closeCursor does
		// nothing.
		if (cursor.moveToNext()) {
			for (int x = 0; x < colCount; x++) {
				results[x] = cursor.getString(x);
			}
			return results;
		} else {
			cursor.close();
			cursor = null;
			return null;
		}
	}

	public void closeCursor() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	/**
	 * Position is zero-based. Outside 0 to count-1 it returns null and closes the cursor.
	 */
	public String[] getResult(int position) throws SQLException {

		if (cursor.moveToPosition(position)) {

			for (int x = 0; x < colCount; x++) {
				results[x] = cursor.getString(x);
			}
			return results;
		} else {
			cursor.close();
			return null;
		}

	}
	
	public void doUpdate(String Line) throws SQLException {

		try {
			db.execSQL(Line);
		} catch (android.database.SQLException ex) {
			throw ex;
		}

	}
	
	/**
	 * Changes are committed only if transactionDone runs before stopTransaction. Otherwise
	 * endTransaction rolls them back.
	 */
	public void startTransaction() {
		db.beginTransaction();
	}
	
	public void transactionDone(){
		db.setTransactionSuccessful();
	}
	
	public void stopTransaction(){
		
		db.endTransaction();
		
	}
}
