/*
 * Owns orders.db and its orders table, shared through getInstance and used by OrderDao. The table
 * has pickup and rise times plus two sets of location and address columns, the second set marked
 * by the _to suffix. An upgrade drops and recreates the table, so stored orders are discarded.
 */
package com.quanenor.terminal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OrdersDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_ORDERS = "orders";
    public static final String DB_NAME = "orders.db";
    public static final int DB_VERSION = 1;

    /**
     * OrderDao fills this with the order's own id rather than leaving it to SQLite.
     */
    public static final String COLUMN_ID = "_id";
    /**
     * Stored as yyyy-MM-dd HH:mm:ss text; OrderDao's month queries compare this column as a
     * string.
     */
    public static final String COLUMN_PICKUP_DATE = "pickup";
    public static final String COLUMN_RISE_DATE = "rise";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_AREA = "area";
    public static final String COLUMN_STREET_NAME = "street_name";
    public static final String COLUMN_STREET_NUMBER = "street_number";
    public static final String COLUMN_STREET_NUMBER_MORE = "street_number_more";
    /**
     * The _to columns repeat the six columns above with the same types.
     */
    public static final String COLUMN_LATITUDE_TO = "latitude_to";
    public static final String COLUMN_LONGITUDE_TO = "longitude_to";
    public static final String COLUMN_AREA_TO = "area_to";
    public static final String COLUMN_STREET_NAME_TO = "street_name_to";
    public static final String COLUMN_STREET_NUMBER_TO = "street_number_to";
    public static final String COLUMN_STREET_NUMBER_MORE_TO = "street_number_more_to";

    private static final String TABLE_CREATE =
        "CREATE TABLE " + TABLE_ORDERS + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY," +
            COLUMN_PICKUP_DATE + " DATETIME," +
            COLUMN_RISE_DATE + " DATETIME," +
            COLUMN_LATITUDE + " REAL," +
            COLUMN_LONGITUDE + " REAL," +
            COLUMN_AREA + " INTEGER," +
            COLUMN_STREET_NAME + " TEXT," +
            COLUMN_STREET_NUMBER + " INTEGER," +
            COLUMN_STREET_NUMBER_MORE + " TEXT," +
            COLUMN_LATITUDE_TO + " REAL," +
            COLUMN_LONGITUDE_TO + " REAL," +
            COLUMN_AREA_TO + " INTEGER," +
            COLUMN_STREET_NAME_TO + " TEXT," +
            COLUMN_STREET_NUMBER_TO + " INTEGER," +
            COLUMN_STREET_NUMBER_MORE_TO + " TEXT" +
         ");";

    private static OrdersDbHelper instance;

    public static OrdersDbHelper getInstance(Context context) {
        // Created on the first call with that call's context; later calls return the same helper.
        if (instance == null)
            instance = new OrdersDbHelper(context);
        return instance;
    }

    private OrdersDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ORDERS);
        onCreate(db);
    }
}
