/*
 * Carries two order counters, pending and completed, both starting at zero. It is sent through
 * Parcels as two ints, pending first, and the Parcel constructor reads them back in that order.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderSummaryType implements Parcelable {
    public int pendingCount;
    public int completedCount;

    /**
     * Leaves both counters at Java's default of 0.
     */
    public OrderSummaryType() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.pendingCount);
        dest.writeInt(this.completedCount);
    }

    public OrderSummaryType(Parcel in) {
        this.pendingCount = in.readInt();
        this.completedCount = in.readInt();
    }

    /**
     * Rebuilds instances from the Parcel constructor, which expects the pending count first.
     */
    public static final Creator<com.quanenor.terminal.types.OrderSummaryType> CREATOR = new Creator<com.quanenor.terminal.types.OrderSummaryType>() {
        @Override
        public com.quanenor.terminal.types.OrderSummaryType createFromParcel(Parcel source) {
            return new com.quanenor.terminal.types.OrderSummaryType(source);
        }

        @Override
        public com.quanenor.terminal.types.OrderSummaryType[] newArray(int size) {
            return new com.quanenor.terminal.types.OrderSummaryType[size];
        }
    };
}
