/*
 * Persists string key/value pairs in the preferences table and reads them back. save inserts a new
 * row on each call without looking for an existing key, so replacing a set of preferences needs
 * clear() before saveAll(). loadAll returns every row as a Preference2. Every method uses the
 * handle from open(), which must run first.
 */
package com.quanenor.terminal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PreferenceDao {
    private final PreferencesDbHelper dbHelper;
    private SQLiteDatabase database;
    private final String[] columns = {
        PreferencesDbHelper.COLUMN_ID,
        PreferencesDbHelper.COLUMN_KEY,
        PreferencesDbHelper.COLUMN_VALUE
    };

    public PreferenceDao(Context context) {
        dbHelper = PreferencesDbHelper.getInstance(context);
    }

    /**
     * key and value are public and mutable. The private constructor serves toPreference, which
     * fills both fields from a row.
     */
    public static class Preference2 {
        private Preference2() {
            key = "";
            value = "";
        }

        public Preference2(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String key;
        public String value;
    }

    private Preference2 toPreference(Cursor cursor) {
        Preference2 preference = new Preference2();
        preference.key = cursor.getString(cursor.getColumnIndex(PreferencesDbHelper.COLUMN_KEY));
        preference.value = cursor.getString(cursor.getColumnIndex(PreferencesDbHelper.COLUMN_VALUE));
        return preference;
    }

    public boolean save(Preference2 preference) {
        ContentValues values = new ContentValues();
        values.put(PreferencesDbHelper.COLUMN_KEY, preference.key);
        values.put(PreferencesDbHelper.COLUMN_VALUE, preference.value);
        // Saving the same key again adds another row rather than replacing the first, because the
        // table has no unique constraint on key.
        long insertId = database.insert(PreferencesDbHelper.TABLE_PREFERENCES, null, values);
        return insertId != -1;
    }

    public void saveAll(ArrayList<Preference2> preferences) {
        for (Preference2 pref: preferences)
            save(pref);
    }

    public void clear() {
        database.delete(PreferencesDbHelper.TABLE_PREFERENCES, null, null);
    }

    public synchronized void flush() {}

    public ArrayList<Preference2> loadAll() {
        ArrayList<Preference2> preferences = new ArrayList<>();
        Cursor cursor = database.query(PreferencesDbHelper.TABLE_PREFERENCES, columns, null, null, null, null, null);
        // On an empty table the loop is skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Preference2 pref = toPreference(cursor);
            preferences.add(pref);
            cursor.moveToNext();
        }
        cursor.close();
        return preferences;
    }

    public synchronized void open() {
        if (database == null)
            database = dbHelper.getWritableDatabase();
    }
}
