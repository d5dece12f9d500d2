/*
 * Stores polygon contours as one row per point and rebuilds them as paths. insertArea writes each
 * LatLngPath point with the path's sequence as the area id and the point's list index as its
 * order. loadAreas reads the rows sorted by area id and order, then regroups them into paths in
 * their original point order. Every method except the constructor uses the handle that open()
 * creates from the shared helper, so open() must run before any insert, clear or load.
 */
package com.quanenor.terminal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.quanenor.terminal.types.LatLngPath;

import java.util.ArrayList;
import java.util.List;

public class AreaContourDao {
    private final AreaContourDbHelper dbHelper;
    /**
     * Stays null until open() runs; each other method dereferences it directly.
     */
    private SQLiteDatabase database;
    private final String[] columns = {
        AreaContourDbHelper.COLUMN_ID,
        AreaContourDbHelper.COLUMN_AREA_ID,
        AreaContourDbHelper.COLUMN_ORDER,
        AreaContourDbHelper.COLUMN_LAT,
        AreaContourDbHelper.COLUMN_LNG
    };


    public AreaContourDao(Context context) {
        dbHelper = AreaContourDbHelper.getInstance(context);
    }

    private static class AreaContourRow {
        public int areaId;
        public double lat;
        public double lng;
    }

    /**
     * Maps only the current cursor row. The id and order columns are not read because the query
     * already sorts by order and loadAreas groups by area id.
     */
    private AreaContourRow toRow(Cursor cursor) {
        AreaContourRow row = new AreaContourRow();
        row.areaId = cursor.getInt(cursor.getColumnIndex(AreaContourDbHelper.COLUMN_AREA_ID));
        row.lat = cursor.getDouble(cursor.getColumnIndex(AreaContourDbHelper.COLUMN_LAT));
        row.lng = cursor.getDouble(cursor.getColumnIndex(AreaContourDbHelper.COLUMN_LNG));
        return row;
    }


    public void insertArea(LatLngPath area) {
        // The order is the point's index, so a path with points A, B, C is stored with orders 0,
        // 1, 2 and comes back from loadAreas as A, B, C.
        for (int i = 0; i < area.points.size(); ++i)
            insertContourPoint(area.sequence, i, area.points.get(i).getLatitude(), area.points.get(i).getLongitude());
    }

    public void insertAreas(List<LatLngPath> areas) {
        for (LatLngPath area: areas)
            insertArea(area);
    }

    public boolean insertContourPoint(int areaId, int order, double latitude, double longitude) {
        ContentValues values = new ContentValues();
        values.put(AreaContourDbHelper.COLUMN_AREA_ID, areaId);
        values.put(AreaContourDbHelper.COLUMN_ORDER, order);
        values.put(AreaContourDbHelper.COLUMN_LAT, latitude);
        values.put(AreaContourDbHelper.COLUMN_LNG, longitude);
        // insert returns -1 when the row cannot be written, and that is turned into false here.
        long insertId = database.insert(AreaContourDbHelper.TABLE, null, values);

        return insertId != -1;
    }

    public void clear() {
        database.delete(AreaContourDbHelper.TABLE, null, null);
    }

    public synchronized void flush() {}

    public ArrayList<LatLngPath> loadAreas() {
        ArrayList<LatLngPath> areas = new ArrayList<>();
        // Sorting by area id first keeps each area's rows together, which the grouping loop
        // depends on; the order column then restores the point sequence inside each area.
        String order = AreaContourDbHelper.COLUMN_AREA_ID + ", " + AreaContourDbHelper.COLUMN_ORDER;
        Cursor cursor = database.query(AreaContourDbHelper.TABLE, columns, null, null, null, null, order);
        // On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        // -1 means no path has been started yet, so the grouping relies on no stored area id being
        // -1. For example, rows (3,0), (3,1), (7,0) yield two paths: area 3 with two points and
        // area 7 with one.
        int previousAreaId = -1;
        // rows come sorted by area; a new path starts whenever the area id changes
        while (!cursor.isAfterLast()) {
            AreaContourRow row = toRow(cursor);
            if (previousAreaId != row.areaId) {
                areas.add(new LatLngPath());
                areas.get(areas.size() - 1).sequence = row.areaId;
                previousAreaId = row.areaId;
            }
            areas.get(areas.size() - 1).points.add(new LatLng(row.lat, row.lng));
            cursor.moveToNext();
        }
        cursor.close();
        return areas;
    }

    public synchronized void open() {
        // A second call keeps the existing handle. The method is synchronized so that concurrent
        // calls on the same DAO fetch the handle only once.
        if (database == null)
            database = dbHelper.getWritableDatabase();
    }
}
