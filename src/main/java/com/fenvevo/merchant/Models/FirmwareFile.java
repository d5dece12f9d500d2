/*
 * Carries a firmware download URL, its signature URL, an integer firmware version and an optional
 * mandatory-by date, and lets Android pass the object through a Parcel.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class FirmwareFile implements Parcelable {

    String firmwareUrl, signatureUrl;

    int firmwareVsnInt;

    Date mandatoryBy;

    public FirmwareFile(){
    }

    public String getFirmwareUrl() {
        return firmwareUrl;
    }

    public int getFirmwareVsnInt() {
        return firmwareVsnInt;
    }

    public Date getMandatoryBy() {
        return mandatoryBy;
    }

    public String getSignatureUrl() {
        return signatureUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.firmwareUrl);
        dest.writeString(this.signatureUrl);
        dest.writeInt(this.firmwareVsnInt);
        // A missing date is written as -1 so that the reading constructor can restore null.
        dest.writeLong(this.mandatoryBy != null ? this.mandatoryBy.getTime() : -1);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other mixes up the values.
     */
    protected FirmwareFile(Parcel in) {
        this.firmwareUrl = in.readString();
        this.signatureUrl = in.readString();
        this.firmwareVsnInt = in.readInt();
        long tmpMandatoryBy = in.readLong();
        // -1 is read back as no date.
        this.mandatoryBy = tmpMandatoryBy == -1 ? null : new Date(tmpMandatoryBy);
    }

    /**
     * Android uses this factory to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<FirmwareFile> CREATOR = new Parcelable.Creator<FirmwareFile>() {
        @Override
        public FirmwareFile createFromParcel(Parcel source) {
            return new FirmwareFile(source);
        }

        @Override
        public FirmwareFile[] newArray(int size) {
            return new FirmwareFile[size];
        }
    };
}
