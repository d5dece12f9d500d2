/*
 * Holds one driver's identity and contact fields and the driver's preference list, and turns them
 * into an Android Parcel and back. writeToParcel and the Parcel constructor must keep the same
 * field order: the id, then six strings, then the typed preference list. CREATOR is what Android
 * calls to rebuild the object from that Parcel.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A driver of the taxi, as the server sends it with the taxi's base info.
 */
public class TaxiDriverType implements Parcelable {

    public int id = 0;
    public String firstName = "";
    public String lastName = "";
    public String phoneNumber = "";
    public String login = "";
    public String licenseNumber = "";
    public String email = "";
    public ArrayList<MyPreferenceType> preferences = new ArrayList<MyPreferenceType>();

    public TaxiDriverType() {
    }

    public String getLabel() {
        // The trim drops the joining space when one part is empty: firstName "A" with an empty
        // lastName gives "A", and both empty give "".
        return (firstName + " " + lastName).trim();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.login);
        dest.writeString(this.licenseNumber);
        dest.writeString(this.email);
        dest.writeTypedList(this.preferences);
    }

    protected TaxiDriverType(Parcel in) {
        this.id = in.readInt();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.phoneNumber = in.readString();
        this.login = in.readString();
        this.licenseNumber = in.readString();
        this.email = in.readString();
        // Matches writeTypedList in writeToParcel, and rebuilds each element through
        // MyPreferenceType.CREATOR.
        this.preferences = in.createTypedArrayList(MyPreferenceType.CREATOR);
    }

    public static final Creator<TaxiDriverType> CREATOR = new Creator<TaxiDriverType>() {
        @Override
        public TaxiDriverType createFromParcel(Parcel source) {
            return new TaxiDriverType(source);
        }

        @Override
        public TaxiDriverType[] newArray(int size) {
            return new TaxiDriverType[size];
        }
    };
}
