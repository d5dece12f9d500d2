/*
 * Holds one SMS-style message: id, sender, recipient, sent time, text and the outgoing, delivered
 * and read flags. It travels through Parcels with the three flags written as single bytes. Because
 * outgoing is final, its value is set by a constructor only.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class SmsMessageType implements Parcelable {
    public int messageId;
    public String sender;
    public String recipient;
    public Date sentDate;
    public String text;
    public final boolean outgoing;
    public boolean delivered;
    public boolean read;

    /**
     * sender and recipient stay null here; writeString is called on them as they are.
     */
    public SmsMessageType() {
        sentDate = new Date();
        text = "";
        // Every instance built with this constructor is outgoing, and only the Parcel constructor
        // can produce an incoming message.
        outgoing = true;
        delivered = false;
        read = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.messageId);
        dest.writeString(this.sender);
        dest.writeString(this.recipient);
        // sentDate must be non-null because getTime is called on it.
        dest.writeLong(this.sentDate.getTime());
        dest.writeString(this.text);
        dest.writeByte((byte) (this.outgoing ? 1 : 0));
        dest.writeByte((byte) (this.delivered ? 1 : 0));
        dest.writeByte((byte) (this.read ? 1 : 0));
    }

    private SmsMessageType(Parcel in) {
        this.messageId = in.readInt();
        this.sender = in.readString();
        this.recipient = in.readString();
        this.sentDate = new Date();
        this.sentDate.setTime(in.readLong());
        this.text = in.readString();
        // Any non-zero byte reads back as true, matching the 1 or 0 bytes written above.
        this.outgoing = in.readByte() != 0;
        this.delivered = in.readByte() != 0;
        this.read = in.readByte() != 0;
    }

    public static final Parcelable.Creator<SmsMessageType> CREATOR = new Parcelable.Creator<SmsMessageType>() {
        public SmsMessageType createFromParcel(Parcel source) {
            return new SmsMessageType(source);
        }

        public SmsMessageType[] newArray(int size) {
            return new SmsMessageType[size];
        }
    };
}
