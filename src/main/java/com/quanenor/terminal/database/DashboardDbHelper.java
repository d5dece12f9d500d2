/*
 * Owns dashboard.db, whose messages table holds the dashboard text messages that TextMessageDao
 * writes and reads. One helper instance is shared through getInstance. onUpgrade drops and
 * recreates the table, discarding any stored rows.
 */
package com.quanenor.terminal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DashboardDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_DASHBOARD = "messages";
    public static final String DB_NAME = "dashboard.db";
    public static final int DB_VERSION = 1;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_UNREAD = "unread";
    public static final String COLUMN_MESSAGE_ID = "message_id";
    /**
     * The delivered flag lives in the column named important, so code must use this constant
     * rather than a guessed column name.
     */
    public static final String COLUMN_DELIVERED = "important";
    public static final String COLUMN_INCOMING = "incoming";

    private static final String TABLE_CREATE =
        "CREATE TABLE " + TABLE_DASHBOARD + "(" +
            COLUMN_ID       + " INTEGER PRIMARY KEY," +
            COLUMN_CONTENT  + " TEXT," +
            COLUMN_INCOMING + " INTEGER," +
            COLUMN_UNREAD + " INTEGER," +
            COLUMN_MESSAGE_ID   + " INTEGER UNIQUE," +
            COLUMN_DELIVERED + " INTEGER," +
            COLUMN_DATE       + " DATETIME" +
         ");";

    private static DashboardDbHelper instance;

    public static DashboardDbHelper getInstance(Context context) {
        // Created on the first call with that call's context; every later call returns the same
        // helper.
        if (instance == null)
            instance = new DashboardDbHelper(context);
        return instance;
    }

    private DashboardDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DASHBOARD);
        onCreate(db);
    }
}
