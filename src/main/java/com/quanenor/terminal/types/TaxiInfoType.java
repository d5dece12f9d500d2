/*
 * Carries a taxi's live data across Android components as a Parcelable: its short vehicle info,
 * position, rating, capacity and three timestamps. The Parcel constructor reads fields in the same
 * order writeToParcel writes them, and CREATOR wraps that constructor.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class TaxiInfoType implements Parcelable {
    public TaxiShortInfoType vehicle = new TaxiShortInfoType();
    public double latitude = 0;
    public double longitude = 0;
    public Date createdAt = new Date();
    public Date updatedAt = new Date();
    public int rating = 0;
    public int capacity = 0;
    public Date lastSeen = new Date();


    public TaxiInfoType() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.vehicle, flags);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.rating);
        dest.writeInt(this.capacity);
        // Each Date is sent as epoch milliseconds via getTime, so these fields must be non-null
        // when writing; reading builds new Date objects from the longs.
        dest.writeLong(this.createdAt.getTime());
        dest.writeLong(this.updatedAt.getTime());
        dest.writeLong(this.lastSeen.getTime());
    }

    protected TaxiInfoType(Parcel in) {
        // The nested vehicle is read with its own class loader so TaxiShortInfoType can be
        // resolved.
        this.vehicle = in.readParcelable(TaxiShortInfoType.class.getClassLoader());
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.rating = in.readInt();
        this.capacity = in.readInt();
        this.createdAt = new Date(in.readLong());
        this.updatedAt = new Date(in.readLong());
        this.lastSeen = new Date(in.readLong());
    }

    public static final Creator<TaxiInfoType> CREATOR = new Creator<TaxiInfoType>() {
        @Override
        public TaxiInfoType createFromParcel(Parcel source) {
            return new TaxiInfoType(source);
        }

        @Override
        public TaxiInfoType[] newArray(int size) {
            return new TaxiInfoType[size];
        }
    };
}
