/*
 * Holds one SMS thread message as loaded by SmsMessageDao and lets it travel between Android
 * components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them: id, content, date as milliseconds, thread id, and incoming as 1 or 0.
 * Changing one side without the other breaks unparcelling.
 */
package com.quanenor.terminal.database;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanenor.terminal.R;

import java.util.Date;

public class Message implements Parcelable {
    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public Date getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public Boolean getIncoming() {
        return incoming;
    }

    public int getThreadId() {
        return threadId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setIncoming(Boolean incoming) {
        this.incoming = incoming;
    }

    public void setThreadId(int id) {
        threadId = id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Thread 0 gives an empty label, 65535 gives the dispatcher string resource, and any other id
     * gives "T" plus the number, so 12 becomes "T12".
     */
    public String getThreadLabel(Context context) {
        if (getThreadId() == 0)
            return "";
        if (getThreadId() == 65535)
            return context.getString(R.string.dispatcher);
        return "T" + getThreadId();
    }

    public void setUnread(Boolean unread) {

    }

    long id;
    int threadId;
    String content;
    Date date;
    Boolean incoming;

    public Message() {

    }

    public Message(Parcel in) {
        id = in.readLong();
        content = in.readString();
        // The date travels as epoch milliseconds and is rebuilt as a new Date object.
        date = new Date(in.readLong());
        threadId = in.readInt();
        // Only 1 reads as true; any other value reads as false.
        incoming = in.readInt() == 1;
    }

    @Override
    public String toString() {
        return threadId + " " + content;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(content);
        // date and incoming must both be non-null at this point, because getTime and the unboxing
        // in the ternary throw on null.
        dest.writeLong(date.getTime());
        dest.writeInt(threadId);
        dest.writeInt(incoming ? 1 : 0);
    }

    /**
     * Android uses this to rebuild Message objects and arrays from a Parcel.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {

        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
