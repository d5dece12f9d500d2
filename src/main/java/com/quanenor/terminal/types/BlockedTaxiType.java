/*
 * Parcelable record of a blocked taxi with its number, optional suffix, block start time and note;
 * getDisplayName builds the label shown for it.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Object defines a blocked taxi.
 */
public class BlockedTaxiType implements Parcelable {
    public int number = 0;
    public Date blockedSince = new Date();
    public String suffix = "";
    public String note;

    public BlockedTaxiType() {}

    /**
     * Prefixes T to the number and appends the suffix when it is non-empty, e.g. 12 with suffix B
     * gives T12B, and 12 with an empty suffix gives T12; suffix must not be null.
     */
    public String getDisplayName() {
        return "T" + (!suffix.isEmpty() ? String.valueOf(number) + suffix : number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is time, number, note, suffix, and the Parcel constructor reads in that
        // same order.
        dest.writeLong(this.blockedSince.getTime());
        dest.writeInt(this.number);
        dest.writeString(this.note);
        dest.writeString(this.suffix);
    }

    protected BlockedTaxiType(Parcel in) {
        this.blockedSince = new Date(in.readLong());
        this.number = in.readInt();
        this.note = in.readString();
        this.suffix = in.readString();
    }

    public static final Parcelable.Creator<BlockedTaxiType> CREATOR = new Parcelable.Creator<BlockedTaxiType>() {
        @Override
        public BlockedTaxiType createFromParcel(Parcel source) {
            return new BlockedTaxiType(source);
        }

        @Override
        public BlockedTaxiType[] newArray(int size) {
            return new BlockedTaxiType[size];
        }
    };
}
