/*
 * Holds a titled amount for an order bill line, starting as an empty title and zero amount. It can
 * be passed between Android components as a Parcelable, with title written first and then amount.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderBillType implements Parcelable {
    public String title;
    public double amount;

    public OrderBillType() {
        title = "";
        amount = 0.0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeDouble(this.amount);
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    public OrderBillType(Parcel in) {
        this.title = in.readString();
        this.amount = in.readDouble();
    }

    public static final Creator<OrderBillType> CREATOR = new Creator<OrderBillType>() {
        @Override
        public OrderBillType createFromParcel(Parcel source) {
            return new OrderBillType(source);
        }

        @Override
        public OrderBillType[] newArray(int size) {
            return new OrderBillType[size];
        }
    };

}
