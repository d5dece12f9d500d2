/*
 * Keeps a local record of orders so the app can count the orders in the current month and prune
 * older ones. insert stores each order's id with its pickup and rise times. deleteOld removes rows
 * picked up before the first day of the month two months back, and countThisMonth counts rows
 * whose pickup falls in the current calendar month. Every method uses the handle created by
 * open(), which must be called first.
 */
package com.quanenor.terminal.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderDao {
    private final OrdersDbHelper dbHelper;
    private SQLiteDatabase database;
    private final String[] columns = {
            OrdersDbHelper.COLUMN_ID,
            OrdersDbHelper.COLUMN_PICKUP_DATE,
            OrdersDbHelper.COLUMN_RISE_DATE,
            OrdersDbHelper.COLUMN_LATITUDE,
            OrdersDbHelper.COLUMN_LONGITUDE,
            OrdersDbHelper.COLUMN_AREA,
            OrdersDbHelper.COLUMN_STREET_NAME,
            OrdersDbHelper.COLUMN_STREET_NUMBER,
            OrdersDbHelper.COLUMN_STREET_NUMBER_MORE,
            OrdersDbHelper.COLUMN_LATITUDE_TO,
            OrdersDbHelper.COLUMN_LONGITUDE_TO,
            OrdersDbHelper.COLUMN_AREA_TO,
            OrdersDbHelper.COLUMN_STREET_NAME_TO,
            OrdersDbHelper.COLUMN_STREET_NUMBER_TO,
            OrdersDbHelper.COLUMN_STREET_NUMBER_MORE_TO,
    };

    public OrderDao(Context context) {
        dbHelper = OrdersDbHelper.getInstance(context);
    }

    public boolean insert(OrderType order) {
        ContentValues values = new ContentValues();
        // The order id becomes the primary key, so inserting the same order twice fails and
        // returns false.
        values.put(OrdersDbHelper.COLUMN_ID, order.orderId.orderId);

        // This text form sorts in time order, which lets SQLite compare the column with date() and
        // Datetime() results as plain strings.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        values.put(OrdersDbHelper.COLUMN_PICKUP_DATE, f.format(order.pickupDate));
        f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        values.put(OrdersDbHelper.COLUMN_RISE_DATE, f.format(order.riseDate));

        // The location and address columns get fixed zero or empty values; only the id and the two
        // times come from the order.
        values.put(OrdersDbHelper.COLUMN_LATITUDE, 0.0d);
        values.put(OrdersDbHelper.COLUMN_LONGITUDE, 0.0d);
        values.put(OrdersDbHelper.COLUMN_AREA, 0);
        values.put(OrdersDbHelper.COLUMN_STREET_NAME, "");
        values.put(OrdersDbHelper.COLUMN_STREET_NUMBER, 0);
        values.put(OrdersDbHelper.COLUMN_STREET_NUMBER_MORE, "");

        values.put(OrdersDbHelper.COLUMN_LATITUDE_TO, 0.0d);
        values.put(OrdersDbHelper.COLUMN_LONGITUDE_TO, 0.0d);
        values.put(OrdersDbHelper.COLUMN_AREA_TO, 0);
        values.put(OrdersDbHelper.COLUMN_STREET_NAME_TO, "");
        values.put(OrdersDbHelper.COLUMN_STREET_NUMBER_TO, 0);
        values.put(OrdersDbHelper.COLUMN_STREET_NUMBER_MORE_TO, "");
        // -1 signals that the row was not written, for example because of a duplicate id.
        long insertId = database.insert(OrdersDbHelper.TABLE_ORDERS, null, values);
        return insertId != -1;
    }

    public synchronized void flush() {}

    public boolean deleteAll() {
        return database.delete(OrdersDbHelper.TABLE_ORDERS, null, null) > 0;
    }

    @SuppressLint("SimpleDateFormat")
    public boolean deleteOld() {
        // Takes the start of the current month in server time and moves it back two months. Any
        // time in the fifth month gives the first day of the third month at 00:00, so rows from
        // the third month onward are kept.
        Date twoMonthsBefore = DateUtils.addMonths(DateUtils.startOfMonth(DateUtils.currentServerTime()), -2);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The cutoff is formatted to the minute and wrapped in Datetime(), which adds the seconds
        // for the string comparison. The method returns true only if at least one row was deleted.
        return database.delete(OrdersDbHelper.TABLE_ORDERS, OrdersDbHelper.COLUMN_PICKUP_DATE + " < Datetime('" + f.format(twoMonthsBefore) + "')", null) > 0;
    }

    public int countThisMonth() {
        // The month bounds come from SQLite's own 'now', which is UTC, rather than from DateUtils.
        // A pickup at 00:00:00 on the first day of this month is counted; one on the first day of
        // next month is not.
        Cursor cursor = database.query(OrdersDbHelper.TABLE_ORDERS, columns,
                OrdersDbHelper.COLUMN_PICKUP_DATE + ">= date('now','start of month') " +
                "and " + OrdersDbHelper.COLUMN_PICKUP_DATE + "< date('now','start of month','+1 month')",
                null, null, null,
                OrdersDbHelper.COLUMN_PICKUP_DATE + " DESC");
        // Only the row count is used, so the chosen columns and the DESC order do not affect the
        // result.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public synchronized void open() {
        if (database == null)
            database = dbHelper.getWritableDatabase();
    }
}
