/*
 * A numbered position fix with latitude, longitude, an accuracy value and a label, made Parcelable
 * so it can be passed between Android components.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

public class TaxiPositionType implements Parcelable {
    public int index;
    public double lat;
    public double lng;
    public int accuracy;
    public String label = "";

    public TaxiPositionType() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in declaration order, and the Parcel constructor must read them back
        // in that order and with the same types, since a Parcel carries no field names.
        dest.writeInt(this.index);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeInt(this.accuracy);
        dest.writeString(this.label);
    }

    protected TaxiPositionType(Parcel in) {
        this.index = in.readInt();
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.accuracy = in.readInt();
        this.label = in.readString();
    }

    public static final Creator<TaxiPositionType> CREATOR = new Creator<TaxiPositionType>() {
        @Override
        public TaxiPositionType createFromParcel(Parcel source) {
            return new TaxiPositionType(source);
        }

        @Override
        public TaxiPositionType[] newArray(int size) {
            return new TaxiPositionType[size];
        }
    };
}
