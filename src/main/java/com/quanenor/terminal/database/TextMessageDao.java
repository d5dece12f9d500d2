/*
 * Mirrors the dashboard message list, received as TextMessageType objects, in dashboard.db, keyed
 * by the server message id. saveAll upserts each message and then deletes any stored message whose
 * id is not in the list, so the table ends up holding exactly that list. The unread column drives
 * the visible flag on load. It is set on first insert, left alone on later saves unless asked, and
 * cleared by markRead. open() must run before any other call.
 */
package com.quanenor.terminal.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TextMessageDao {
    private final DashboardDbHelper dbHelper;
    private SQLiteDatabase database;
    private final String[] columns = {
            DashboardDbHelper.COLUMN_ID,
            DashboardDbHelper.COLUMN_CONTENT,
            DashboardDbHelper.COLUMN_DATE,
            DashboardDbHelper.COLUMN_UNREAD,
            DashboardDbHelper.COLUMN_DELIVERED,
            DashboardDbHelper.COLUMN_MESSAGE_ID
    };

    public TextMessageDao(Context context) {
        dbHelper = DashboardDbHelper.getInstance(context);
    }

    /**
     * Builds a NOT IN clause from the list, so ids 4 and 9 give "message_id NOT IN (4, 9)". An
     * empty list takes the else branch and deletes every row.
     */
    private void deleteAllExcept(List<TextMessageType> messages) {
        int size = messages.size();
        if (size > 0) {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append(DashboardDbHelper.COLUMN_MESSAGE_ID);
            whereClause.append(" NOT IN (");
            // The loop stops one short so the last id is appended without a trailing comma.
            for(int i=0; i<size-1; i++){
                whereClause.append(messages.get(i).messageId);
                whereClause.append(", ");
            }
            whereClause.append(messages.get(size - 1).messageId);
            whereClause.append(")");
            database.delete(DashboardDbHelper.TABLE_DASHBOARD, whereClause.toString(), null);
        } else
            database.delete(DashboardDbHelper.TABLE_DASHBOARD, null, null);
    }

    public void save(TextMessageType textMessage) {
        // Passing false keeps the stored unread state of a row that already exists.
        upsert(textMessage, false);
    }

    @SuppressLint("SimpleDateFormat")
    private TextMessageType toTextMessage(Cursor cursor) {
        TextMessageType textMessage = new TextMessageType();
        textMessage.messageId = cursor.getInt(cursor.getColumnIndex(DashboardDbHelper.COLUMN_MESSAGE_ID));
        textMessage.text = cursor.getString(cursor.getColumnIndex(DashboardDbHelper.COLUMN_CONTENT));
        // The unread column is exposed as visible, and read is set to true on every loaded
        // message.
        textMessage.visible = cursor.getInt(cursor.getColumnIndex(DashboardDbHelper.COLUMN_UNREAD)) == 1;
        textMessage.delivered = cursor.getInt(cursor.getColumnIndex(DashboardDbHelper.COLUMN_DELIVERED)) == 1;
        textMessage.read = true;

        try {
            // Parsing stops after the minutes, so the stored seconds are dropped; on failure the
            // date falls back to the start of today.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            textMessage.date = f.parse(cursor.getString(cursor.getColumnIndex(DashboardDbHelper.COLUMN_DATE)));
        } catch (ParseException e) {
            e.printStackTrace();
            textMessage.date = DateUtils.currentDayStart();
        }

        return textMessage;
    }

    public void upsert(TextMessageType textMessage, boolean setUnread) {
        // Counts the rows with this message id to choose between insert and update; the UNIQUE
        // constraint on message_id would make a plain second insert fail.
        Cursor countCursor = database.rawQuery("SELECT COUNT(1) FROM " + DashboardDbHelper.TABLE_DASHBOARD + " WHERE " + DashboardDbHelper.COLUMN_MESSAGE_ID + " = " + textMessage.messageId, null);
        countCursor.moveToFirst();

        if (countCursor.getInt(0) <= 0) {
            ContentValues values = new ContentValues();
            values.put(DashboardDbHelper.COLUMN_CONTENT, textMessage.text);

            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put(DashboardDbHelper.COLUMN_DATE, f.format(textMessage.date));
            // A newly seen message always starts unread (true is stored as 1), whatever setUnread
            // is.
            values.put(DashboardDbHelper.COLUMN_UNREAD, true);
            values.put(DashboardDbHelper.COLUMN_DELIVERED, textMessage.delivered);
            values.put(DashboardDbHelper.COLUMN_MESSAGE_ID, textMessage.messageId);
            database.insert(DashboardDbHelper.TABLE_DASHBOARD, null, values);
        } else {
            ContentValues values = new ContentValues();
            values.put(DashboardDbHelper.COLUMN_DELIVERED, textMessage.delivered);
            values.put(DashboardDbHelper.COLUMN_CONTENT, textMessage.text);

            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put(DashboardDbHelper.COLUMN_DATE, f.format(textMessage.date));

            // Without setUnread the unread column is left out of the update, so a message already
            // marked read stays read.
            if(setUnread)
                values.put(DashboardDbHelper.COLUMN_UNREAD, 1);
            database.update(DashboardDbHelper.TABLE_DASHBOARD, values,
                    DashboardDbHelper.COLUMN_MESSAGE_ID + "=" + textMessage.messageId, null);
        }
        // Closed after both branches, since the count was read before the branch was chosen.
        countCursor.close();
    }

    public synchronized void flush() {}

    public boolean deleteAll() {
        return database.delete(DashboardDbHelper.TABLE_DASHBOARD, null, null) > 0;
    }

    public void saveAll(List<TextMessageType> messages) {
        for (TextMessageType message: messages)
            save(message);
        // Removes the rows whose ids are absent from messages, so the table matches the list just
        // saved.
        deleteAllExcept(messages);
    }

    public ArrayList<TextMessageType> loadAll() {
        ArrayList<TextMessageType> textMessages = new ArrayList<>();
        // Sorting on the date text gives newest first.
        Cursor cursor = database.query(DashboardDbHelper.TABLE_DASHBOARD, columns, null, null, null, null, DashboardDbHelper.COLUMN_DATE + " DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TextMessageType message = toTextMessage(cursor);
            textMessages.add(message);
            cursor.moveToNext();
        }
        cursor.close();
        return textMessages;
    }

    public int countUnread() {
        // Counts rows with unread set to 1 across the whole table.
        Cursor cursor = database.rawQuery("SELECT COUNT(1) FROM " + DashboardDbHelper.TABLE_DASHBOARD + " WHERE " + DashboardDbHelper.COLUMN_UNREAD + " = 1", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public void markRead(int messageId) {
        ContentValues values = new ContentValues();
        values.put(DashboardDbHelper.COLUMN_UNREAD, 0);
        // Only the flag changes; the row stays and loadAll still returns it, now with visible
        // false.
        database.update(DashboardDbHelper.TABLE_DASHBOARD, values, DashboardDbHelper.COLUMN_MESSAGE_ID + "=" + messageId, null);

    }

    public synchronized void open() {
        if (database == null)
            database = dbHelper.getWritableDatabase();
    }
}
