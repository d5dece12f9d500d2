/*
 * Carries a customer's invoice details between Android components as a Parcelable and gives a
 * one-line address text for display. Fields are public and start as empty strings and zeros.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The data printed on a customer's bill: company, address and tax number (NIP), and, for a
 * company account, its ids and group.
 */
public class CustomerBillDataType implements Parcelable {

    public String name = "";
    public String street = "";
    public String houseNumber = "";
    public String city = "";
    public String postCode = "";
    public String nip = "";
    public int customerId = 0;
    public String email = "";
    public int paymentDays = 0;
    public int discount = 0;
    public int deliveryType = 0;
    public int billCompanyId = 0;
    public int billGroupId = 0;
    public String billGroupName = "";

    public CustomerBillDataType() {
    }

    @Override
    public String toString() {
        // Fields are joined as they are, so blank fields still leave their separators; for
        // example, a missing house number leaves a double space before the comma.
        return name + ", " + street + " " + houseNumber + ", " + postCode + " " + city + ", NIP " + nip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor, field by field
        // and type by type. A new field has to go in at the same place in both, or every later
        // value is read into the wrong field.
        dest.writeString(this.name);
        dest.writeString(this.street);
        dest.writeString(this.houseNumber);
        dest.writeString(this.city);
        dest.writeString(this.postCode);
        dest.writeString(this.nip);
        dest.writeInt(this.customerId);
        dest.writeString(this.email);
        dest.writeInt(this.paymentDays);
        dest.writeInt(this.discount);
        dest.writeInt(this.deliveryType);
        dest.writeInt(this.billCompanyId);
        dest.writeInt(this.billGroupId);
        dest.writeString(this.billGroupName);
    }

    protected CustomerBillDataType(Parcel in) {
        // readString returns null where null was written, so after unparcelling a String field may
        // be null even though it starts as an empty string.
        this.name = in.readString();
        this.street = in.readString();
        this.houseNumber = in.readString();
        this.city = in.readString();
        this.postCode = in.readString();
        this.nip = in.readString();
        this.customerId = in.readInt();
        this.email = in.readString();
        this.paymentDays = in.readInt();
        this.discount = in.readInt();
        this.deliveryType = in.readInt();
        this.billCompanyId = in.readInt();
        this.billGroupId = in.readInt();
        this.billGroupName = in.readString();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild single instances and
     * arrays from a Parcel.
     */
    public static final Creator<CustomerBillDataType> CREATOR = new Creator<CustomerBillDataType>() {
        @Override
        public CustomerBillDataType createFromParcel(Parcel source) {
            return new CustomerBillDataType(source);
        }

        @Override
        public CustomerBillDataType[] newArray(int size) {
            return new CustomerBillDataType[size];
        }
    };
}
