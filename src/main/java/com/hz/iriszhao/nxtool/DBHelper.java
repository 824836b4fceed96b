/*
 * Opens and versions the SQLite file test.db, which holds testTable, keyed by (mac, date) with val
 * and pv text columns. A new install creates the table, and a version bump rebuilds it while
 * keeping mac, date and val.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{
    private static final String DB_NAME = "test.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * is opened.
     */
    private static final int DB_VERSION = 5;
    public static final String TABLE_NAME = "testTable";
    public static final String TEMP_TABLE = "temp_table";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table if not exists " + TABLE_NAME + " (mac text, date text, val text, pv text, primary key (mac, date))";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for any older version. The rename needs temp_table not to exist yet, and the copy
        // needs the old table to have mac, date and val columns.
        String sql = "alter table " + TABLE_NAME + " rename to " + TEMP_TABLE;
        db.execSQL(sql);
        String newDB = "create table " + TABLE_NAME + " (mac text, date text, val text, pv text, primary key (mac, date))";
        db.execSQL(newDB);
        // The columns are named, so an old table with or without pv copies alike. The pv column
        // gets an empty string.
        String moveData = "insert into " + TABLE_NAME + " (mac, date, val, pv) select mac, date, val, '' from " + TEMP_TABLE;
        db.execSQL(moveData);
        String delTemp = "drop table " + TEMP_TABLE;
        db.execSQL(delTemp);
    }
}
