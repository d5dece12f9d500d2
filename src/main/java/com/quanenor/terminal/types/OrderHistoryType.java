/*
 * Records one history entry for an order: the order id, the pickup date, a state code, a source
 * code and a "from" text. isFinished classifies entries by their source code. The Parcelable
 * support writes the date as epoch milliseconds followed by the nested OrderIDType, and the
 * constructor reads them back in that same order.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

// class to describe the history of each order
public class  OrderHistoryType implements Parcelable {
    public OrderIDType orderId;
    public Date pickupDate;
    public int  state;
    public String from;
    public int source;

    /**
     * orderId starts as null; toString and writeToParcel allow for that case.
     */
    public OrderHistoryType() {
        this.orderId = null;
        this.pickupDate = new Date();
        this.from = new String();
        this.state = 0;
        this.source = 0;
    }

    public String getFrom() {
        return this.from;
    }

    /**
     * Only source codes 5, 7 and 8 count as finished; state is not consulted.
     */
    public boolean isFinished() {
        return ((this.source == 5) ||
                (this.source == 8) ||
                (this.source == 7));
    }

    public String toString() {
        return "OrderHistoryType{" +
                "id=" + ((this.orderId != null) ? this.orderId.toString() : "null") +
                ", pickupDate=" + this.pickupDate +
                ", state=" + this.state +
                ", source=" + this.source +
                ", from=" + ((this.from != null) ? this.from : "null") +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // pickupDate must be non-null here, because getTime is called on it; it is stored as
        // milliseconds since the epoch.
        dest.writeLong(this.pickupDate.getTime());
        dest.writeParcelable(this.orderId, flags);
        dest.writeString(this.from);
        dest.writeInt(this.state);
        dest.writeInt(this.source);
    }

    /**
     * Reads in the write order: date, id, from, state, source.
     */
    protected OrderHistoryType(Parcel in) {
        this.pickupDate = new Date(in.readLong());
        this.orderId = in.readParcelable(OrderIDType.class.getClassLoader());
        this.from = in.readString();
        this.state = in.readInt();
        this.source = in.readInt();
    }

    public static final Creator<OrderHistoryType> CREATOR = new Creator<OrderHistoryType>() {
        @Override
        public OrderHistoryType createFromParcel(Parcel source) {
            return new OrderHistoryType(source);
        }

        @Override
        public OrderHistoryType[] newArray(int size) {
            return new OrderHistoryType[size];
        }
    };
}
