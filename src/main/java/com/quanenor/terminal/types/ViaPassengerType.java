/*
 * A passenger tied to a stop sequence, with start and end place ids, three timestamps and contact
 * fields. hasStartTime and hasEndTime combine into isComplete, and getName trims a bracketed part
 * off fullName. isSameAs is the field-by-field test behind equals, and hashCode covers the same
 * fields. Instances can be deep-copied through the copy constructor or passed as a Parcelable
 * whose constructor reads fields in writeToParcel's order.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanenor.terminal.util.DateUtils;

import java.util.Arrays;
import java.util.Date;

public class ViaPassengerType implements Parcelable {
    public long id = 0;
    public long sequence = 0;
    public long startPlaceId = 0;
    public long endPlaceId = 0;
    public Date arrivalTime = new Date();
    public Date startTime = new Date();
    public Date endTime = new Date();
    public String fullName = "";
    public String phone = "";
    public String email = "";
    public String note = "";


    public ViaPassengerType() {
    }

    public boolean hasStartTime() {
        // A start time counts only when a start place is set (id above 0) and
        // DateUtils.isValidDate accepts startTime; hasEndTime applies the same rule to the end
        // fields.
        return startPlaceId > 0 && DateUtils.isValidDate(this.startTime);
    }

    public boolean hasEndTime() {
        return endPlaceId > 0 && DateUtils.isValidDate(this.endTime);
    }

    public String getName() {
        if (this.fullName == null)
            return "";
        else {
            // Everything from the character before the first '(' onward is dropped and the rest
            // trimmed: "Abc Def (x)" has '(' at index 8, so substring(0, 7) gives "Abc Def". An
            // index of 0, 1 or -1 returns fullName unchanged.
            int index = this.fullName.indexOf('(');

            if (index > 1)
                return this.fullName.substring(0, index - 1).trim();
            else
                return this.fullName;
        }
    }


    public boolean isComplete() {
        return this.hasStartTime() && this.hasEndTime();
    }

    public boolean isSameAs(ViaPassengerType i) {
        // Compares every field; Date and String fields use equals, so they must be non-null on
        // this side.
        return i != null &&
                this.id == i.id &&
                this.sequence == i.sequence &&
                this.startPlaceId == i.startPlaceId &&
                this.endPlaceId == i.endPlaceId &&
                this.arrivalTime.equals(i.arrivalTime) &&
                this.startTime.equals(i.startTime) &&
                this.endTime.equals(i.endTime) &&
                this.fullName.equals(i.fullName) &&
                this.phone.equals(i.phone) &&
                this.email.equals(i.email) &&
                this.note.equals(i.note);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.sequence);
        dest.writeLong(this.startPlaceId);
        dest.writeLong(this.endPlaceId);
        dest.writeLong(this.arrivalTime.getTime());
        dest.writeLong(this.startTime.getTime());
        dest.writeLong(this.endTime.getTime());
        dest.writeString(this.fullName);
        dest.writeString(this.phone);
        dest.writeString(this.email);
        dest.writeString(this.note);
    }

    public ViaPassengerType(ViaPassengerType i) {
        this.id = i.id;
        this.sequence = i.sequence;
        this.startPlaceId = i.startPlaceId;
        this.endPlaceId = i.endPlaceId;
        // Dates are copied into new Date objects, so changing one passenger's times leaves the
        // other's alone; the strings are shared.
        this.arrivalTime = new Date(i.arrivalTime.getTime());
        this.startTime = new Date(i.startTime.getTime());
        this.endTime = new Date(i.endTime.getTime());
        this.fullName = i.fullName;
        this.phone = i.phone;
        this.email = i.email;
        this.note = i.note;
    }

    public ViaPassengerType(Parcel in) {
        this.id = in.readLong();
        this.sequence = in.readLong();
        this.startPlaceId = in.readLong();
        this.endPlaceId = in.readLong();
        this.arrivalTime = new Date(in.readLong());
        this.startTime = new Date(in.readLong());
        this.endTime = new Date(in.readLong());
        this.fullName = in.readString();
        this.phone = in.readString();
        this.email = in.readString();
        this.note = in.readString();
    }

    @Override
    public boolean equals(Object obj) {
        return !(obj instanceof ViaPassengerType) ? false : this.isSameAs((ViaPassengerType) obj);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that isSameAs compares, so equal passengers share a hash
        // code.
        return Arrays.hashCode(new Object[]{
                this.id, this.sequence, this.startPlaceId, this.endPlaceId,
                this.arrivalTime, this.startTime, this.endTime,
                this.fullName, this.phone, this.email, this.note});
    }

    public static final Creator<ViaPassengerType> CREATOR = new Creator<ViaPassengerType>() {
        @Override
        public ViaPassengerType createFromParcel(Parcel source) {
            return new ViaPassengerType(source);
        }

        @Override
        public ViaPassengerType[] newArray(int size) {
            return new ViaPassengerType[size];
        }
    };
}
