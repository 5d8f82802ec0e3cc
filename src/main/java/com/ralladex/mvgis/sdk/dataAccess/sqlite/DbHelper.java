/*
 * Opens the app's SQLite database "mvgis.db" at version 1, with nothing created in onCreate or
 * onUpgrade. Instead, tables are created on demand from an MVBaseColumns description. The insert,
 * update, delete and select methods each take a table name and filter on one column by equality,
 * with the compared value passed as a bound argument.
 */
package com.ralladex.mvgis.sdk.dataAccess.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Holds the most recent CREATE TABLE statement, and stays null until makeCreateTableSQL runs.
	 */
	private String sqlCreateEntries;
	private static final String DATABASE_NAME = "mvgis.db";

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
		sqlCreateEntries = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void makeCreateTableSQL(MVBaseColumns mvColumns) {
		String columns = "";
		// For [("name","TEXT"), ("age","INTEGER")], this builds "name TEXT,age INTEGER," before
		// the trailing comma is cut, giving "CREATE TABLE IF NOT EXISTS t (_id INTEGER PRIMARY
		// KEY,name TEXT,age INTEGER )". An empty list makes the substring call throw.
		for (Pair<String, String> columnAndType : mvColumns.getColumns()) {
			columns = columns.concat(String.format("%s %s,", columnAndType.first,
					columnAndType.second));
		}
		// drop the trailing comma
		columns = columns.substring(0, columns.length() - 1);

		sqlCreateEntries = "CREATE TABLE IF NOT EXISTS " + mvColumns.getTableName() + " (" +
            		   MVBaseColumns._ID + " INTEGER PRIMARY KEY,"
            		   + columns
            		   + " )";

		getWritableDatabase().execSQL(sqlCreateEntries);
	}

	public long insert(String tableName, ContentValues values) {
		// Returns the new row ID, or -1 if the insert fails.
		return getWritableDatabase().insert(tableName, null, values);
	}

	public int update(String tableName, ContentValues values,
			String whereColumn, String condition) {
		// The column name is placed into the SQL text itself, and only the condition value is
		// bound to the placeholder.
		String selection = whereColumn + " = ?";
		String[] selectionArgs = {condition};
		// Returns the number of rows that were changed.
		return getWritableDatabase().update(tableName, values, selection,
				selectionArgs);
	}

	public void delete(String tableName, String whereColumn, String condition) {
		String selection = whereColumn + " = ?";
		String[] selectionArgs = {condition};
		getWritableDatabase().delete(tableName, selection, selectionArgs);
	}

	public Cursor select(String tableName, String[] selectColumns,
			String whereColumn, String condition, String sortCondition) {
		String selection = whereColumn + " = ?";
		String[] selectionArgs = {condition};
		// The sort condition becomes the ORDER BY clause, and null leaves the order up to SQLite.
		// The caller must close the returned cursor.
		return getReadableDatabase().query(tableName, selectColumns, selection,
				selectionArgs, null, null, sortCondition);
	}
}
