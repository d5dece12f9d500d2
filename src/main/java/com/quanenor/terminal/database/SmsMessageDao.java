/*
 * Stores SMS conversation messages grouped into threads keyed by a string thread id. It serves
 * single threads, unread incoming messages, per-thread summaries and unread counts. insert writes
 * the date as yyyy-MM-dd HH:mm:ss text and reads the new row back as a Message. The load methods
 * parse dates with a pattern that stops at the minutes, and an unparseable date becomes the start
 * of the current day. Outgoing rows are written as read, so with the code shown the unread sums
 * count incoming messages only. open() must run before any other call.
 */
package com.quanenor.terminal.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanenor.terminal.types.SmsMessageType;
import com.quanenor.terminal.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SmsMessageDao {
    private final MessagesDbHelper dbHelper;
    private SQLiteDatabase database;
    private final String[] columns = {
            MessagesDbHelper.COLUMN_ID,
            MessagesDbHelper.COLUMN_CONTENT,
            MessagesDbHelper.COLUMN_DATE,
            MessagesDbHelper.COLUMN_INCOMING,
            MessagesDbHelper.COLUMN_UNREAD,
            MessagesDbHelper.COLUMN_THREAD_ID
    };

    public SmsMessageDao(Context context) {
        dbHelper = MessagesDbHelper.getInstance(context);
    }

    public Message insert(String threadId, String content, Boolean incoming, Date date) {
        ContentValues values = new ContentValues();
        values.put(MessagesDbHelper.COLUMN_THREAD_ID, threadId);
        values.put(MessagesDbHelper.COLUMN_CONTENT, content);
        // Uses the same text format as contains(), so a stored date matches a later lookup to the
        // second.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        values.put(MessagesDbHelper.COLUMN_DATE, f.format(date));
        values.put(MessagesDbHelper.COLUMN_INCOMING, incoming ? 1 : 0);
        // Unread follows incoming: a received message starts unread and a sent one starts read.
        values.put(MessagesDbHelper.COLUMN_UNREAD, incoming ? 1 : 0);
        long insertId = database.insert(MessagesDbHelper.TABLE_MESSAGES, null, values);
        // An empty column array makes the query return every column. If the insert failed,
        // insertId is -1, no row matches, and toMessage on the empty cursor throws.
        Cursor cursor = database.query(MessagesDbHelper.TABLE_MESSAGES,
                new String[] {}, MessagesDbHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Message message = toMessage(cursor);
        cursor.close();
        return message;
    }

    /**
     * True when the thread already holds this text at this time: the server's full list (request
     * 226) sends again the messages it sent before.
     */
    public boolean contains(String threadId, String content, Date date) {
        // The date is formatted exactly as insert stores it, and all three columns are compared as
        // plain text equality.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Cursor cursor = database.query(MessagesDbHelper.TABLE_MESSAGES, columns,
                MessagesDbHelper.COLUMN_THREAD_ID + " = ? AND " + MessagesDbHelper.COLUMN_CONTENT + " = ? AND " + MessagesDbHelper.COLUMN_DATE + " = ?",
                new String[] {threadId, content, f.format(date)}, null, null, null);
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    @SuppressLint("SimpleDateFormat")
    private Message toMessage(Cursor cursor) {
        Message message = new Message();
        message.setId(cursor.getLong(cursor.getColumnIndex(MessagesDbHelper.COLUMN_ID)));
        message.setContent(cursor.getString(cursor.getColumnIndex(MessagesDbHelper.COLUMN_CONTENT)));
        message.setIncoming(cursor.getInt(cursor.getColumnIndex(MessagesDbHelper.COLUMN_INCOMING)) == 1);
        message.setUnread(cursor.getInt(cursor.getColumnIndex(MessagesDbHelper.COLUMN_UNREAD)) == 1);
        // getInt converts the TEXT thread id to a number, so a non-numeric id reads as 0, which
        // Message labels as empty.
        message.setThreadId(cursor.getInt(cursor.getColumnIndex(MessagesDbHelper.COLUMN_THREAD_ID)));

        try {
            // Parsing stops after the minutes, so the seconds written by insert are dropped; a
            // stored 14:05:37 loads as 14:05.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            message.setDate(f.parse(cursor.getString(cursor.getColumnIndex(MessagesDbHelper.COLUMN_DATE))));
        } catch (ParseException e) {
            e.printStackTrace();
            message.setDate(DateUtils.currentDayStart());
        }

        return message;
    }

    public void saveSms(SmsMessageType sms) {
        // The recipient becomes the thread id, and the message is stored as outgoing and therefore
        // as read.
        insert(sms.recipient, sms.text, false, sms.sentDate);
    }

    public synchronized void flush() {}

    public boolean deleteAll() {
        return database.delete(MessagesDbHelper.TABLE_MESSAGES, null, null) > 0;
    }

    public boolean deleteById(long messageId) {
        // Returns true only if a row with this id existed.
        return database.delete(MessagesDbHelper.TABLE_MESSAGES, MessagesDbHelper.COLUMN_ID + "=" + messageId, null) > 0;
    }

    public boolean deleteByThread(String threadId) {
        return database.delete(MessagesDbHelper.TABLE_MESSAGES, MessagesDbHelper.COLUMN_THREAD_ID + "= ?",
                new String[] {String.valueOf(threadId)}) > 0;
    }

    public ArrayList<Message> loadUnreadIncoming(String threadId) {
        ArrayList<Message> messages = new ArrayList<>();
        // Sorting on the date text gives oldest first for this format.
        Cursor cursor = database.query(MessagesDbHelper.TABLE_MESSAGES, columns,
                MessagesDbHelper.COLUMN_THREAD_ID + "= ?" +
                        " AND " + MessagesDbHelper.COLUMN_UNREAD + " = 1" +
                        " AND " + MessagesDbHelper.COLUMN_INCOMING + " = 1",
                new String[] {String.valueOf(threadId)}, null, null,
                MessagesDbHelper.COLUMN_DATE);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Message message = toMessage(cursor);
            messages.add(message);
            cursor.moveToNext();
        }
        cursor.close();
        return messages;
    }

    public ArrayList<Message> loadThread(String threadId) {
        ArrayList<Message> messages = new ArrayList<>();
        Cursor cursor = database.query(MessagesDbHelper.TABLE_MESSAGES, columns,
                MessagesDbHelper.COLUMN_THREAD_ID + "= ?", new String[] {String.valueOf(threadId)}, null,
                null,
                MessagesDbHelper.COLUMN_DATE);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Message message = toMessage(cursor);
            messages.add(message);
            cursor.moveToNext();
        }
        cursor.close();
        return messages;
    }

    @SuppressLint("SimpleDateFormat")
    private ThreadSummary toThreadSummary(Cursor cursor) {
        ThreadSummary threadSummary = new ThreadSummary();
        threadSummary.setThreadId(cursor.getString(cursor.getColumnIndex(MessagesDbHelper.COLUMN_THREAD_ID)));

        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Reads the thread_date alias from the summary query; like the other loads, it is
            // truncated to the minute.
            threadSummary.setDate(f.parse(cursor.getString(cursor.getColumnIndex("thread_date"))));
        } catch (ParseException e) {
            e.printStackTrace();
            threadSummary.setDate(DateUtils.currentDayStart());
        }
        threadSummary.setContent(cursor.getString(cursor.getColumnIndex("thread_content")));
        threadSummary.setUnreadCount(cursor.getInt(cursor.getColumnIndex("thread_numb_unread")));
        return threadSummary;
    }

    public ArrayList<ThreadSummary> loadThreadSummaries() {
        ArrayList<ThreadSummary> threadSummaries = new ArrayList<>();
        // Returns one row per thread: the sum of its unread flags, plus the content and date of
        // its newest message picked by the two correlated subqueries. Grouping also by thread_date
        // and thread_content does not split a thread, because both are fixed per thread. For
        // example, thread "5" with an unread message at 10:00 and a read "ok" at 11:00 yields
        // unread 1, content "ok" and date 11:00. The newest thread comes first.
        Cursor cursor = database.rawQuery(
                "select m1." + MessagesDbHelper.COLUMN_THREAD_ID + ", sum(m1." + MessagesDbHelper.COLUMN_UNREAD + ") as thread_numb_unread, " +
                        "(select m2." + MessagesDbHelper.COLUMN_CONTENT + " from " + MessagesDbHelper.TABLE_MESSAGES + " as m2 where m2." + MessagesDbHelper.COLUMN_THREAD_ID + " = m1." + MessagesDbHelper.COLUMN_THREAD_ID + " order by date desc limit 1) as thread_content, " +
                        "(select m2." + MessagesDbHelper.COLUMN_DATE + " from " + MessagesDbHelper.TABLE_MESSAGES + " as m2 where m2." + MessagesDbHelper.COLUMN_THREAD_ID + " = m1." + MessagesDbHelper.COLUMN_THREAD_ID + " order by date desc limit 1) as thread_date " +
                        "from " + MessagesDbHelper.TABLE_MESSAGES + " AS m1 group by thread_date, m1." + MessagesDbHelper.COLUMN_THREAD_ID + ", " +
                        "thread_content order by thread_date desc", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ThreadSummary threadSummary = toThreadSummary(cursor);
            threadSummaries.add(threadSummary);
            cursor.moveToNext();
        }
        cursor.close();
        return threadSummaries;
    }

    public int countUnread() {
        // Counts across all threads. COUNT always returns exactly one row, so moveToFirst and
        // getInt(0) work even on an empty table and give 0.
        Cursor cursor = database.rawQuery("SELECT COUNT(1) FROM " + MessagesDbHelper.TABLE_MESSAGES + " WHERE " + MessagesDbHelper.COLUMN_UNREAD + " = 1", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public void markThreadRead(String threadId) {
        ContentValues values = new ContentValues();
        values.put(MessagesDbHelper.COLUMN_UNREAD, 0);
        // Clears the flag on every message of the thread, incoming or outgoing.
        database.update(MessagesDbHelper.TABLE_MESSAGES, values,  MessagesDbHelper.COLUMN_THREAD_ID + "= ?",
                new String[] {String.valueOf(threadId)});
    }

    public synchronized void open() {
        if (database == null)
            database = dbHelper.getWritableDatabase();
    }
}
