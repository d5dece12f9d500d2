/*
 * Describes one tariff segment of a taximeter summary: tariff id, price, per-kilometre and
 * per-hour rates, and an impulse count, all nullable. It is parcelled as part of
 * TaximeterSummary's row list. Its writeToParcel and Parcel constructor encode the five fields in
 * the same order, each as a presence byte followed by the value when present.
 */
package com.quanenor.common;

import android.os.Parcel;
import android.os.Parcelable;

public class TaximeterSummaryRow implements Parcelable {
    private Integer tariffId;
    private Double price;

    /**
     * price, pricePerKm and pricePerHour have setters but no getters here, so outside this class
     * they are visible only through toString and the parcel.
     */
    private Double pricePerKm;
    private Double pricePerHour;

    private Integer impulses;

    public TaximeterSummaryRow() {
    }

    public Integer getImpulses() {
        return impulses;
    }

    public Integer getTariffId() {
        return tariffId;
    }

    public TaximeterSummaryRow setImpulses(Integer impulses) {
        this.impulses = impulses;
        return this;
    }

    public TaximeterSummaryRow setPrice(Double price) {
        this.price = price;
        return this;
    }

    public TaximeterSummaryRow setPricePerHour(Double pricePerHour) {
        this.pricePerHour = pricePerHour;
        return this;
    }

    public TaximeterSummaryRow setPricePerKm(Double pricePerKm) {
        this.pricePerKm = pricePerKm;
        return this;
    }

    public TaximeterSummaryRow setTariffId(Integer tariffId) {
        this.tariffId = tariffId;
        return this;
    }
    @Override
    public String toString() {
        // Log output is labelled TaximeterSummaryImpulseRow, not the class name.
        return "TaximeterSummaryImpulseRow{" +
                "tariffId=" + tariffId +
                ", price=" + price +
                ", pricePerKm=" + pricePerKm +
                ", pricePerHour=" + pricePerHour +
                ", impulses=" + impulses +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Worked example: tariffId 3, price null, pricePerKm 2.8, pricePerHour null and impulses
        // 40 are written as 1,3 then 0, then 1,2.8, then 0, then 1,40. A null field costs only its
        // single 0 byte.
        if (this.tariffId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.tariffId);
        }
        if (this.price == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.price);
        }
        if (this.pricePerKm == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.pricePerKm);
        }
        if (this.pricePerHour == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.pricePerHour);
        }
        if (this.impulses == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.impulses);
        }
    }

    /**
     * Reads the presence byte before each value, in write order. A field added here must also be
     * added at the same spot in writeToParcel, or later rows in the enclosing list are misread.
     */
    protected TaximeterSummaryRow(Parcel in) {
        if (in.readByte() == 0) {
            this.tariffId = null;
        } else {
            this.tariffId = in.readInt();
        }
        if (in.readByte() == 0) {
            this.price = null;
        } else {
            this.price = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.pricePerKm = null;
        } else {
            this.pricePerKm = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.pricePerHour = null;
        } else {
            this.pricePerHour = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.impulses = null;
        } else {
            this.impulses = in.readInt();
        }
    }

    /**
     * TaximeterSummary passes this CREATOR to createTypedArrayList to rebuild each row, and
     * newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<TaximeterSummaryRow> CREATOR = new Parcelable.Creator<TaximeterSummaryRow>() {
        @Override
        public TaximeterSummaryRow createFromParcel(Parcel source) {
            return new TaximeterSummaryRow(source);
        }

        @Override
        public TaximeterSummaryRow[] newArray(int size) {
            return new TaximeterSummaryRow[size];
        }
    };
}
