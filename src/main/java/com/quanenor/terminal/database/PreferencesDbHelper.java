/*
 * Owns preferences.db with one table of _id, key and value columns, shared through getInstance and
 * used by PreferenceDao. An upgrade drops and recreates the table, discarding the saved
 * preferences.
 */
package com.quanenor.terminal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PreferencesDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_PREFERENCES = "preferences";
    public static final String DB_NAME = "preferences.db";
    public static final int DB_VERSION = 1;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";

    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_PREFERENCES + "(" +
                    COLUMN_ID   + " INTEGER PRIMARY KEY," +
                    COLUMN_KEY  + " TEXT," +
                    COLUMN_VALUE   + " TEXT" +
            ");";

    private static PreferencesDbHelper instance;

    public static PreferencesDbHelper getInstance(Context context) {
        // Created on the first call; later calls return the same helper whatever context they
        // pass.
        if (instance == null)
            instance = new PreferencesDbHelper(context);
        return instance;
    }

    private PreferencesDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREFERENCES);
        onCreate(db);
    }
}
