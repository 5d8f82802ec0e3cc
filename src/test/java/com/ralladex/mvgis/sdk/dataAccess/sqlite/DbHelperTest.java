/*
 * Exercises DbHelper against a Robolectric SQLite database: a table is created from MVBaseColumns,
 * two rows are inserted, one is updated, selected and deleted, and the other is checked to still
 * be there. Each query takes one column name and a value to match.
 */
package com.ralladex.mvgis.sdk.dataAccess.sqlite;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import com.ralladex.mvgis.sdk.MVApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    private static ContentValues point(String name, double x) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("x", x);
        return values;
    }

    @Test
    public void keepsRecordsInTables() {
        DbHelper db = new DbHelper(MVApp.getApp());
        MVBaseColumns columns = new MVBaseColumns("points",
                Arrays.asList(Pair.create("name", "TEXT"), Pair.create("x", "REAL")));
        // Called twice on purpose: the test fails if creating a table that already exists throws.
        db.makeCreateTableSQL(columns);
        db.makeCreateTableSQL(columns);

        long id = db.insert("points", point("a", 1.5));
        db.insert("points", point("b", 2.5));
        assertEquals(1, db.update("points", point("a", 9.0), "name", "a"));

        // The selected row keeps the id that insert returned, and its x shows the updated value.
        try (Cursor cursor = db.select("points", new String[]{MVBaseColumns._ID, "x"}, "name", "a", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(id, cursor.getLong(0));
            assertEquals(9.0, cursor.getDouble(1), 0);
        }
        db.delete("points", "name", "a");
        try (Cursor cursor = db.select("points", null, "name", "a", null)) {
            assertEquals(0, cursor.getCount());
        }
        try (Cursor cursor = db.select("points", null, "name", "b", null)) {
            assertEquals(1, cursor.getCount());
        }
    }
}
