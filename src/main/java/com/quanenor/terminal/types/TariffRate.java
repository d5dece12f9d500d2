/*
 * Pairs a tariff value with an hour, plus an active flag and a rate id, and can be passed through
 * Parcels. equals treats rates as equal when tariff, hour and active all match; rateId is left out
 * of the comparison. The Parcel constructor reads values in the write order: tariff, hour, active
 * byte, rateId.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

public class TariffRate implements Parcelable {
    public double tariff;
    public double hour;
    public boolean active;
    public int rateId;

    /**
     * Leaves active false and rateId 0.
     */
    public TariffRate(double tariff, double hour) {
        this.tariff = tariff;
        this.hour = hour;
    }

    /**
     * Only a strictly positive tariff counts, so 0 and negative values give false.
     */
    public boolean hasTariff() {
        return (tariff > 0);
    }

    /**
     * Uses exact double comparison, so 1.0 and 1.0000001 differ. Two rates that differ only in
     * rateId are equal.
     */
    public boolean equals(Object o) {
        if (o == null) return false;

        if (o == this) return true;

        if (!(o instanceof TariffRate)) return false;


        return ((this.tariff == ((TariffRate) o).tariff)
                && (this.hour == ((TariffRate) o).hour)
                && (this.active == ((TariffRate) o).active));
    }

    @Override
    public String toString() {
        return "(id: " + rateId +
                ", tariff: " + this.tariff +
                ", hour: " + this.hour +
                ", isActive: " + this.active + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.tariff);
        dest.writeDouble(this.hour);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeInt(this.rateId);
    }

    public TariffRate(double tariff, double hour, boolean active, int rateId) {
        this.tariff = tariff;
        this.hour = hour;
        this.active = active;
        this.rateId = rateId;
    }

    protected TariffRate(Parcel in) {
        this.tariff = in.readDouble();
        this.hour = in.readDouble();
        // Any non-zero byte reads as active, matching the 1 or 0 written by writeToParcel.
        this.active = in.readByte() != 0;
        this.rateId = in.readInt();
    }

    public static final Creator<TariffRate> CREATOR = new Creator<TariffRate>() {
        @Override
        public TariffRate createFromParcel(Parcel source) {
            return new TariffRate(source);
        }

        @Override
        public TariffRate[] newArray(int size) {
            return new TariffRate[size];
        }
    };
}
