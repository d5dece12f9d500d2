/*
 * Records the outcome of a taximeter run: prices before and after discount, start price, distance
 * in kilometres, impulse value, begin and end times, the discount and whether it is a percentage,
 * and a list of per-tariff rows. ReceiptBuilder copies its prices, discount, times and distance
 * into ReceiptData and also stores the whole object there, which is how it travels inside a
 * parcelled receipt. Its writeToParcel and Parcel constructor mirror each other field by field.
 * Both end with the rows, which are handled by TaximeterSummaryRow's own parcel code.
 */
package com.quanenor.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TaximeterSummary implements Parcelable {
    private Double priceBeforeDiscount;
    private Double price;
    private Double startPrice;
    private Double distanceInKm;

    /**
     * startPrice and impulseValue have setters but no getters here, so outside this class they
     * surface only through toString and the parcel.
     */
    private Double impulseValue;

    private String begin;
    private String end;
    /**
     * This defaults to true on a new instance. The Parcel constructor overwrites it with the
     * decoded value, which can be null.
     */
    private Boolean discountIsPercent = true;
    private Double discount;

    private List<TaximeterSummaryRow> rows;

    /**
     * New instances start with an empty list, so getRows is non-null for them. The Parcel
     * constructor takes whatever list was written, which comes back as null if a null list was
     * parcelled.
     */
    public TaximeterSummary() {
        rows = new ArrayList<>();
    }

    public String getBegin() {
        return begin;
    }

    public Double getDiscount() {
        return discount;
    }

    public Boolean getDiscountIsPercent() {
        return discountIsPercent;
    }

    public Double getDistanceInKm() {
        return distanceInKm;
    }

    public String getEnd() {
        return end;
    }

    public Double getPrice() {
        return price;
    }

    public Double getPriceBeforeDiscount() {
        return priceBeforeDiscount;
    }

    /**
     * This returns the live list rather than a copy, so adding rows through it changes this
     * summary and what it later parcels.
     */
    public List<TaximeterSummaryRow> getRows() {
        return rows;
    }

    public TaximeterSummary setBegin(String begin) {
        this.begin = begin;
        return this;
    }

    public TaximeterSummary setDiscount(Double discount) {
        this.discount = discount;
        return this;
    }

    public TaximeterSummary setDiscountIsPercent(Boolean discountIsPercent) {
        this.discountIsPercent = discountIsPercent;
        return this;
    }

    public TaximeterSummary setDistanceInKm(Double distanceInKm) {
        this.distanceInKm = distanceInKm;
        return this;
    }

    public TaximeterSummary setEnd(String end) {
        this.end = end;
        return this;
    }

    public TaximeterSummary setImpulseValue(Double impulseValue) {
        this.impulseValue = impulseValue;
        return this;
    }

    public TaximeterSummary setPrice(Double price) {
        this.price = price;
        return this;
    }

    public TaximeterSummary setPriceBeforeDiscount(Double priceBeforeDiscount) {
        this.priceBeforeDiscount = priceBeforeDiscount;
        return this;
    }

    public TaximeterSummary setStartPrice(Double startPrice) {
        this.startPrice = startPrice;
        return this;
    }

    @Override
    public String toString() {
        // Log output uses the label TaximeterSummaryImpulse, so search logs for that text rather
        // than the class name.
        return "TaximeterSummaryImpulse{" +
                "priceBeforeDiscount=" + priceBeforeDiscount +
                ", price=" + price +
                ", startPrice=" + startPrice +
                ", distanceInKm=" + distanceInKm +
                ", impulseValue=" + impulseValue +
                ", begin=" + begin +
                ", end=" + end +
                ", discountIsPercent=" + discountIsPercent +
                ", discount=" + discount +
                ", rows=" + rows +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each nullable double gets a presence byte. A price of 12.5 writes 1 then 12.5, while
        // null writes only 0.
        if (this.priceBeforeDiscount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.priceBeforeDiscount);
        }
        if (this.price == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.price);
        }
        if (this.startPrice == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.startPrice);
        }
        if (this.distanceInKm == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.distanceInKm);
        }
        if (this.impulseValue == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.impulseValue);
        }
        dest.writeString(this.begin);
        dest.writeString(this.end);
        // The Boolean is one byte with three states: null becomes 0, true becomes 1 and false
        // becomes 2.
        dest.writeByte((byte) (this.discountIsPercent == null ? 0 : this.discountIsPercent ? 1 : 2));
        if (this.discount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.discount);
        }
        // writeTypedList writes the row count, then each row through
        // TaximeterSummaryRow.writeToParcel, and a null list is recorded so it can read back as
        // null.
        dest.writeTypedList(this.rows);
    }

    /**
     * Reads in the same order writeToParcel writes. A field inserted on only one side shifts every
     * later value, including the row list.
     */
    protected TaximeterSummary(Parcel in) {
        if (in.readByte() == 0) {
            this.priceBeforeDiscount = null;
        } else {
            this.priceBeforeDiscount = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.price = null;
        } else {
            this.price = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.startPrice = null;
        } else {
            this.startPrice = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.distanceInKm = null;
        } else {
            this.distanceInKm = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.impulseValue = null;
        } else {
            this.impulseValue = in.readDouble();
        }
        this.begin = in.readString();
        this.end = in.readString();
        byte tmpDiscountIsPercent = in.readByte();
        // Byte 0 restores null, 1 restores true, and any other byte, such as the 2 written for
        // false, restores false.
        this.discountIsPercent = tmpDiscountIsPercent == 0 ? null : tmpDiscountIsPercent == 1;
        if (in.readByte() == 0) {
            this.discount = null;
        } else {
            this.discount = in.readDouble();
        }
        // Rows are rebuilt through TaximeterSummaryRow.CREATOR, so the row class's read order must
        // match its own write order.
        this.rows = in.createTypedArrayList(TaximeterSummaryRow.CREATOR);
    }

    public static final Parcelable.Creator<TaximeterSummary> CREATOR = new Parcelable.Creator<TaximeterSummary>() {
        @Override
        public TaximeterSummary createFromParcel(Parcel source) {
            return new TaximeterSummary(source);
        }

        @Override
        public TaximeterSummary[] newArray(int size) {
            return new TaximeterSummary[size];
        }
    };
}
