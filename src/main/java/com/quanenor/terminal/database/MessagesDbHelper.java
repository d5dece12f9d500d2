/*
 * Owns messages.db with the SMS messages table that SmsMessageDao reads and writes, shared through
 * getInstance. The schema is at version 2, where thread ids are TEXT. onUpgrade migrates a version
 * 1 database by rebuilding the table and copying its rows, and does nothing for any other version
 * pair.
 */
package com.quanenor.terminal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessagesDbHelper extends SQLiteOpenHelper {
    static public final String TABLE_MESSAGES = "messages";
    public static final int DB_VERSION = 2;
    public static final String DB_NAME = "messages.db";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_INCOMING = "incoming";
    public static final String COLUMN_UNREAD = "unread";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_THREAD_ID = "thread_id";

    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_MESSAGES + "(" +
                    COLUMN_ID   + " INTEGER PRIMARY KEY," +
                    COLUMN_CONTENT  + " TEXT," +
                    COLUMN_THREAD_ID    + " TEXT," +
                    COLUMN_INCOMING + " INTEGER," +
                    COLUMN_UNREAD   + " INTEGER," +
                    COLUMN_DATE     + " DATETIME" +
            ");";

    private static MessagesDbHelper instance;

    public static MessagesDbHelper getInstance(Context context) {
        if (instance == null)
            instance = new MessagesDbHelper(context);
        return instance;
    }

    private MessagesDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String message = "oldVersion=" + oldVersion + " newVersion=" + newVersion;
        // Only the step from 1 to 2 is handled; any other version pair leaves the table as it is.
        if (oldVersion == 1 && newVersion == 2) {
            // version 2 stores thread ids as text; copy the old rows over with the id cast
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " RENAME TO " + TABLE_MESSAGES + "_old;");
            db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_CONTENT + " TEXT, "
                    + COLUMN_THREAD_ID + " TEXT, "
                    + COLUMN_INCOMING + " INTEGER, "
                    + COLUMN_UNREAD + " INTEGER, "
                    + COLUMN_DATE + " DATETIME);");
            // _id is left out of the column lists, so the copied rows receive new ids in the
            // rebuilt table.
            db.execSQL("INSERT INTO " + TABLE_MESSAGES + "(" + COLUMN_CONTENT + ", " + COLUMN_THREAD_ID + ", " +
                    COLUMN_INCOMING + ", " + COLUMN_UNREAD + ", " + COLUMN_DATE + ") SELECT " +
                    COLUMN_CONTENT + ", cast(" + COLUMN_THREAD_ID + " AS TEXT), " +
                    COLUMN_INCOMING + ", " + COLUMN_UNREAD + ", " + COLUMN_DATE + " FROM " + TABLE_MESSAGES + "_old;");
            // The old table is dropped only after the INSERT ... SELECT has read from it.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES + "_old");

        }

    }
}
