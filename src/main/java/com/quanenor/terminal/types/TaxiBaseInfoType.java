/*
 * Holds a vehicle's base details and moves them between Android components as a Parcelable. The
 * details are the driver, plate, car, seating, flags, preferences and other drivers. writeToParcel
 * and the Parcel constructor must list fields in the same order and with the same types, because a
 * Parcel is read back sequentially without field names. CREATOR wraps that constructor.
 * getDriverLabel, getPreferencesText and getDetailsText turn fields into display text, the last
 * using string resources from the given Context.
 */
package com.quanenor.terminal.types;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanenor.terminal.R;
import com.quanenor.terminal.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TaxiBaseInfoType implements Parcelable {

    public int infoId;
    public String baseCode = "";
    public boolean orderReserved;
    public boolean externalFleet;
    public boolean billsEnabled;
    public boolean billHistoryAllowed;
    public int version;
    public TaxiDriverType driver;
    public String plateNumber;
    public String car;
    public String color;
    public String brand;
    public int seats;
    public int luggage;
    public boolean wheelchairAccess;
    public boolean petsAllowed;
    public String note="";
    public boolean smoking;
    public String label;
    public boolean online = false;
    public boolean busy = false;
    public List<MyPreferenceType> preferences = new ArrayList<MyPreferenceType>();
    public List<TaxiDriverType> drivers = new ArrayList<TaxiDriverType>();

    public String extraOne;
    public String extraTwo;

    public TaxiBaseInfoType() {

    }

    public String getDriverLabel() {
        // Returns an empty string rather than null when no driver is attached.
        return this.driver != null ? this.driver.getLabel() : "";
    }

    public String getPreferencesText() {
        List<String> preferenceNames = new ArrayList<>();
        // Null entries are skipped, so a list of [null, p] yields only p's name; the names are
        // joined with a comma and a space.
        for (MyPreferenceType p : preferences) {
            if (p != null) preferenceNames.add(p.name);
        }
        return StringUtils.joinIterable(", ", preferenceNames, true);
    }

    public String getDetailsText(Context context) {
        List<String> rows = new ArrayList<>();
        // A row is added only when its value is non-null and non-empty, so a car with no plate
        // yields one "label: value" row. Two rows are separated by a blank line, and with none the
        // result is the empty string.
        if (this.car != null && !this.car.isEmpty()) {
            rows.add(context.getString(R.string.car) + ": " + this.car);
        }
        if (this.plateNumber != null && !this.plateNumber.isEmpty()) {
            rows.add(context.getString(R.string.plate_number) + ": " + this.plateNumber);
        }

        return  rows.size() > 0 ? StringUtils.joinIterable("\n\n", rows, false) : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the wire format and does not follow declaration order: infoId, version
        // and driver come first, while baseCode, the four base flags and label come last. A new
        // field must go in at the same position here and in the Parcel constructor.
        dest.writeInt(this.infoId);
        dest.writeInt(this.version);
        dest.writeParcelable(this.driver, flags);
        dest.writeString(this.plateNumber);
        dest.writeString(this.car);
        dest.writeString(this.color);
        dest.writeString(this.brand);
        dest.writeInt(this.seats);
        dest.writeInt(this.luggage);
        // Booleans travel as one byte, 1 for true and 0 for false; the reader treats any non-zero
        // byte as true.
        dest.writeByte(this.wheelchairAccess ? (byte) 1 : (byte) 0);
        dest.writeByte(this.petsAllowed ? (byte) 1 : (byte) 0);
        dest.writeString(this.note);
        dest.writeByte(this.smoking ? (byte) 1 : (byte) 0);
        dest.writeByte(this.online ? (byte) 1 : (byte) 0);
        dest.writeByte(this.busy ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.preferences);
        dest.writeTypedList(this.drivers);
        dest.writeString(this.extraOne);
        dest.writeString(this.extraTwo);
        dest.writeString(this.baseCode);
        dest.writeByte(this.orderReserved ? (byte) 1 : (byte) 0);
        dest.writeByte(this.externalFleet ? (byte) 1 : (byte) 0);
        dest.writeByte(this.billsEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.billHistoryAllowed ? (byte) 1 : (byte) 0);
        dest.writeString(this.label);
    }

    protected TaxiBaseInfoType(Parcel in) {
        this.infoId = in.readInt();
        this.version = in.readInt();
        // The driver is read with TaxiDriverType's class loader so its Parcelable class can be
        // resolved.
        this.driver = in.readParcelable(TaxiDriverType.class.getClassLoader());
        this.plateNumber = in.readString();
        this.car = in.readString();
        this.color = in.readString();
        this.brand = in.readString();
        this.seats = in.readInt();
        this.luggage = in.readInt();
        this.wheelchairAccess = in.readByte() != 0;
        this.petsAllowed = in.readByte() != 0;
        this.note = in.readString();
        this.smoking = in.readByte() != 0;
        this.online = in.readByte() != 0;
        this.busy = in.readByte() != 0;
        // The lists are rebuilt through the element types' CREATOR fields, so preferences and
        // drivers are new list objects after unparceling.
        this.preferences = in.createTypedArrayList(MyPreferenceType.CREATOR);
        this.drivers = in.createTypedArrayList(TaxiDriverType.CREATOR);
        this.extraOne = in.readString();
        this.extraTwo = in.readString();
        this.baseCode = in.readString();
        this.orderReserved = in.readByte() != 0;
        this.externalFleet = in.readByte() != 0;
        this.billsEnabled = in.readByte() != 0;
        this.billHistoryAllowed = in.readByte() != 0;
        this.label = in.readString();
    }

    public static final Creator<TaxiBaseInfoType> CREATOR = new Creator<TaxiBaseInfoType>() {
        @Override
        public TaxiBaseInfoType createFromParcel(Parcel source) {
            return new TaxiBaseInfoType(source);
        }

        @Override
        public TaxiBaseInfoType[] newArray(int size) {
            return new TaxiBaseInfoType[size];
        }
    };
}
