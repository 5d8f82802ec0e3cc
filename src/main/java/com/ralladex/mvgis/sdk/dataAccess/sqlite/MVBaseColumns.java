/*
 * Describes a table for DbHelper: its name and its column name and type pairs. The _id key column
 * is inherited from BaseColumns.
 */
package com.ralladex.mvgis.sdk.dataAccess.sqlite;

import android.provider.BaseColumns;
import android.util.Pair;

import java.util.List;

public class MVBaseColumns implements BaseColumns {

	private String tableName;
	private List<Pair<String, String>> columns;

	public MVBaseColumns(String tableName, List<Pair<String, String>> columns) {

		// Both values are required, and the list is kept by reference, not copied.
		if (null == tableName || null == columns) {
			throw new NullPointerException();
		}

		this.tableName = tableName;
		this.columns = columns;
	}

	public String getTableName() {
		return tableName;
	}

	public List<Pair<String, String>> getColumns() {
		return columns;
	}
}
