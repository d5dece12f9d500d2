/*
 * Compact vehicle identity that can be turned into a display label and passed as a Parcelable. It
 * holds a number, suffix, group, color components and sort order. getFullLabel builds on
 * getNumberText, and the Parcel constructor mirrors writeToParcel field by field.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanenor.terminal.util.StringUtils;

public class TaxiShortInfoType implements Parcelable {
    public int colorRed = 0xFF;
    public int colorGreen = 0xFFFF;
    public int number = 0;
    public int group = 0;
    public int alpha =0xFF;
    public int sortOrder =0xFF;
    public boolean hasSuffix = false;
    public String suffix = "";


    public TaxiShortInfoType() {

    }

    public String getNumberText() {
        // The suffix is appended whenever it is non-empty, regardless of hasSuffix: number 12 with
        // suffix "B" gives "12B", and with an empty suffix just "12".
        String text = String.valueOf(this.number);

        if (StringUtils.isNotEmpty(this.suffix)) {
            text += this.suffix;
        }
        return text;
    }

    public String getFullLabel() {
        // Prefixes the letter T, so the example above becomes "T12B".
        return "T" + this.getNumberText();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.colorRed);
        dest.writeInt(this.colorGreen);
        dest.writeInt(this.number);
        dest.writeInt(this.group);
        dest.writeInt(this.alpha);
        dest.writeInt(this.sortOrder);
        // hasSuffix is written as a single byte, 1 or 0, and read back as true for any non-zero
        // byte.
        dest.writeByte(this.hasSuffix ? (byte) 1 : (byte) 0);
        dest.writeString(this.suffix);
    }

    protected TaxiShortInfoType(Parcel in) {
        this.colorRed = in.readInt();
        this.colorGreen = in.readInt();
        this.number = in.readInt();
        this.group = in.readInt();
        this.alpha = in.readInt();
        this.sortOrder = in.readInt();
        this.hasSuffix = in.readByte() != 0;
        this.suffix = in.readString();
    }

    public static final Creator<TaxiShortInfoType> CREATOR = new Creator<TaxiShortInfoType>() {
        @Override
        public TaxiShortInfoType createFromParcel(Parcel source) {
            return new TaxiShortInfoType(source);
        }

        @Override
        public TaxiShortInfoType[] newArray(int size) {
            return new TaxiShortInfoType[size];
        }
    };
}
