/*
 * Defines the area_contours table in area_contours.db and hands out one shared SQLiteOpenHelper
 * for it. getInstance creates the helper on the first call and returns the same object afterwards.
 * A version bump drops and recreates the table, so stored contours are lost on upgrade.
 */
package com.quanenor.terminal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AreaContourDbHelper extends SQLiteOpenHelper {

    public static final String TABLE = "area_contours";
    public static final String DB_NAME = "area_contours.db";
    public static final int DB_VERSION = 1;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_AREA_ID = "area_id";
    public static final String COLUMN_ORDER = "_order";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LNG = "lng";

    /**
     * The column names match those AreaContourDao reads and writes. _id is an INTEGER PRIMARY KEY,
     * so SQLite assigns it on insert because the DAO never sets it.
     */
    public static final String DATABASE_CREATE = "CREATE TABLE " +
            TABLE + "(" +
                COLUMN_ID   + " INTEGER PRIMARY KEY," +
                COLUMN_AREA_ID  + " INTEGER," +
                COLUMN_ORDER + " INTEGER," +
                COLUMN_LAT  + " REAL,"+
                COLUMN_LNG  + " REAL" +
            ");";

    private static AreaContourDbHelper instance;

    public static AreaContourDbHelper getInstance(Context context) {
        // Created on the first call with that call's context; later calls return the same helper
        // whatever context they pass.
        if (instance == null)
            instance = new AreaContourDbHelper(context);
        return instance;
    }

    private AreaContourDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped before onCreate rebuilds it, so all stored rows are discarded.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}
