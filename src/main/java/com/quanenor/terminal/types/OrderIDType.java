/*
 * Wraps a numeric order id so it can be compared, hashed and passed as a Parcelable. Two instances
 * are equal exactly when their long values match, and hashCode folds the same long, so equal ids
 * hash alike.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

// class to store order identification number
public class OrderIDType implements Parcelable {
    public long orderId;

    public OrderIDType() {
        this.orderId = 0;
    }

    public OrderIDType(long value) {
        this.orderId = value;
    }

    /**
     * Returns false for null; otherwise it compares only the long value.
     */
    public boolean isSameId(OrderIDType next) {
        boolean res = false;
        if (next != null) {
            if (next.orderId == this.orderId) {
                res = true;
            }
        }
        return res;
    }

    public boolean equals(Object o)
    {
        if( o instanceof OrderIDType)
           return isSameId((OrderIDType)o);
        else
           return false;
    }

    @Override
    public int hashCode() {
        // XORs the high 32 bits into the low 32 before truncating, the same folding Long.hashCode
        // uses, so ids differing only in their upper bits still tend to hash differently.
        return (int) (this.orderId ^ (this.orderId >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.orderId);
    }

    public OrderIDType(Parcel in) {
        this.orderId = in.readLong();
    }

    public String toString() {
        return "OrderID=" + this.orderId;
    }

    public static final Creator<OrderIDType> CREATOR = new Creator<OrderIDType>() {
        @Override
        public OrderIDType createFromParcel(Parcel source) {
            return new OrderIDType(source);
        }

        @Override
        public OrderIDType[] newArray(int size) {
            return new OrderIDType[size];
        }
    };
}
