/*
 * A text message between a sender id and a recipient id, with its date, text and visible,
 * delivered and read flags, made Parcelable. Only CREATOR can rebuild one from a Parcel, because
 * the Parcel constructor is private; it reads fields in the order writeToParcel writes them.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class TextMessageType implements Parcelable {
    public int messageId;
    public int senderId;
    public int recipientId;
    public Date date = new Date();
    public String text = "";
    public boolean visible = true;
    public boolean delivered = false;
    public boolean read = false;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.messageId);
        dest.writeInt(this.senderId);
        dest.writeInt(this.recipientId);
        // The date travels as epoch milliseconds, so it must be non-null here; the reader creates
        // a fresh Date and sets that time on it.
        dest.writeLong(this.date.getTime());
        dest.writeString(this.text);
        // Each flag is one byte, 1 for true and 0 for false.
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
        dest.writeByte(this.delivered ? (byte) 1 : (byte) 0);
        dest.writeByte(this.read ? (byte) 1 : (byte) 0);
    }

    public TextMessageType() {
    }

    private TextMessageType(Parcel in) {
        this.messageId = in.readInt();
        this.senderId = in.readInt();
        this.recipientId = in.readInt();
        this.date = new Date();
        this.date.setTime(in.readLong());
        this.text = in.readString();
        this.visible = in.readByte() != 0;
        this.delivered = in.readByte() != 0;
        this.read = in.readByte() != 0;
    }

    public static final Parcelable.Creator<TextMessageType> CREATOR = new Parcelable.Creator<TextMessageType>() {
        @Override
        public TextMessageType createFromParcel(Parcel source) {
            return new TextMessageType(source);
        }

        @Override
        public TextMessageType[] newArray(int size) {
            return new TextMessageType[size];
        }
    };
}
