/*
 * Customer record as sent by the dispatch server, passed between Android components as a
 * Parcelable; String fields start empty and the id starts at 0.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A customer known to the dispatch server, found by phone number or NIP. An id of 0 means none.
 */
public class CustomerType implements Parcelable {

    /**
     * Written and read as a long, and it is the first value in the parcel.
     */
    public long id = 0;
    public String name = "";
    public String phoneNumber = "";
    public String email = "";
    public String nip = "";
    public String street = "";
    public String city = "";
    public String postCode = "";
    public String company = "";
    public String comment = "";
    public String login = "";
    public String cardNumber = "";

    public CustomerType() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: the id first, then the eleven strings from name to
        // cardNumber. The two lists must stay aligned, or later values land in the wrong fields.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.email);
        dest.writeString(this.nip);
        dest.writeString(this.street);
        dest.writeString(this.city);
        dest.writeString(this.postCode);
        dest.writeString(this.company);
        dest.writeString(this.comment);
        dest.writeString(this.login);
        dest.writeString(this.cardNumber);
    }

    /**
     * A String field left null by the sender comes back as null, not as an empty string.
     */
    protected CustomerType(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.phoneNumber = in.readString();
        this.email = in.readString();
        this.nip = in.readString();
        this.street = in.readString();
        this.city = in.readString();
        this.postCode = in.readString();
        this.company = in.readString();
        this.comment = in.readString();
        this.login = in.readString();
        this.cardNumber = in.readString();
    }

    /**
     * Required by Parcelable: Android finds this factory by the field name CREATOR.
     */
    public static final Creator<CustomerType> CREATOR = new Creator<CustomerType>() {
        @Override
        public CustomerType createFromParcel(Parcel source) {
            return new CustomerType(source);
        }

        @Override
        public CustomerType[] newArray(int size) {
            return new CustomerType[size];
        }
    };
}
