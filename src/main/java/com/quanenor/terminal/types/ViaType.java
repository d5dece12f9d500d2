/*
 * A stop on an order's route, holding its place, coordinates, target coordinates, arrival,
 * departure and planned dates. It also holds a wait time, passenger and luggage counts, a kind
 * code and a confirmed flag. isPickUp and isDropOff read the kind code, hasValidDate checks
 * plannedDate, and isSameAs compares all fields and backs equals. Copies come from the copy
 * constructor or through the Parcelable, whose constructor reads fields in writeToParcel's order.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanenor.terminal.util.DateUtils;

import java.util.Date;

public class ViaType implements Parcelable {
    public long id = 0;
    public long orderId = 0;
    public String name = "";
    public int zoneId = 0;
    public String street = "";
    public String city = "";
    public double latitude = 0.0;
    public double longitude = 0.0;
    public String description = "";
    public int number = 0;
    public Date arrivalDate = new Date();
    public Date departureDate = new Date();
    public int stopIndex = 0;
    public int waitMinutes = 0;
    public int passengerCount = 0;
    public int luggageCount = 0;
    public double targetLatitude = 0;
    public double targetLongitude = 0.0;
    public Date plannedDate = new Date();
    public int kind = 0;
    public boolean confirmed = false;

    public ViaType() {
    }

    public String getName() {
        return name;
    }

    public boolean hasValidDate() {
        // Only plannedDate is checked; arrivalDate and departureDate play no part.
        return DateUtils.isValidDate(this.plannedDate);
    }

    public boolean isDropOff() {
        // Kind 2 is a drop-off and isPickUp below tests 1, so the default 0 and any other value
        // count as neither.
        return this.kind == 2;
    }

    public boolean isPickUp() {
        return this.kind == 1;
    }

    public boolean isSameAs(ViaType i) {
        // Compares all 21 fields; strings and dates use equals and must be non-null on this side,
        // while doubles are compared with ==.
        return i != null &&
                this.id == i.id &&
                this.orderId == i.orderId &&
                this.name.equals(i.name) &&
                this.zoneId == i.zoneId &&
                this.street.equals(i.street) &&
                this.city.equals(i.city) &&
                this.latitude == i.latitude &&
                this.longitude == i.longitude &&
                this.description.equals(i.description) &&
                this.number == i.number &&
                this.arrivalDate.equals(i.arrivalDate) &&
                this.departureDate.equals(i.departureDate) &&
                this.stopIndex == i.stopIndex &&
                this.waitMinutes == i.waitMinutes &&
                this.passengerCount == i.passengerCount &&
                this.luggageCount == i.luggageCount &&
                this.targetLatitude == i.targetLatitude &&
                this.targetLongitude == i.targetLongitude &&
                this.plannedDate.equals(i.plannedDate) &&
                this.kind == i.kind &&
                this.confirmed == i.confirmed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Renders the number and name, such as "3. Station" for number 3 and name "Station".
        return this.number + ". " + this.getName();
    }

    @Override
    public boolean equals(Object obj) {
        return !(obj instanceof ViaType) ? false : this.isSameAs((ViaType) obj);
    }

    @Override
    public int hashCode() {
        // Mixes only id, orderId, number and kind, all of which isSameAs also compares, so equal
        // stops share a hash while stops differing elsewhere may collide. Each long is folded to
        // an int by XOR-ing its high and low halves. For example, id 5, orderId 0, number 2 and
        // kind 1 give 5, then 155, then 4807, then 149018.
        int result = (int) (this.id ^ (this.id >>> 32));
        result = 31 * result + (int) (this.orderId ^ (this.orderId >>> 32));
        result = 31 * result + this.number;
        result = 31 * result + this.kind;
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The wire order differs from declaration order: kind and confirmed follow the counts and
        // coordinates, and the three dates come last as epoch milliseconds, so they must be
        // non-null. The Parcel constructor mirrors this sequence exactly, so a new field must go
        // at the same place in both.
        dest.writeLong(this.id);
        dest.writeLong(this.orderId);
        dest.writeString(this.name);
        dest.writeInt(this.zoneId);
        dest.writeString(this.street);
        dest.writeString(this.city);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.description);
        dest.writeInt(this.number);
        dest.writeInt(this.stopIndex);
        dest.writeInt(this.waitMinutes);
        dest.writeInt(this.passengerCount);
        dest.writeInt(this.luggageCount);
        dest.writeDouble(this.targetLatitude);
        dest.writeDouble(this.targetLongitude);
        dest.writeInt(this.kind);
        dest.writeByte(this.confirmed ? (byte) 1 : (byte) 0);
        dest.writeLong(this.arrivalDate.getTime());
        dest.writeLong(this.departureDate.getTime());
        dest.writeLong(this.plannedDate.getTime());
    }

    public ViaType(ViaType i) {
        this.id = i.id;
        this.orderId = i.orderId;
        this.name = i.name;
        this.zoneId = i.zoneId;
        this.street = i.street;
        this.city = i.city;
        this.latitude = i.latitude;
        this.longitude = i.longitude;
        this.description = i.description;
        this.number = i.number;
        // Dates are copied into new Date objects, so edits to one stop's times leave the source
        // untouched; strings are shared.
        this.arrivalDate = new Date(i.arrivalDate.getTime());
        this.departureDate = new Date(i.departureDate.getTime());
        this.stopIndex = i.stopIndex;
        this.waitMinutes = i.waitMinutes;
        this.passengerCount = i.passengerCount;
        this.luggageCount = i.luggageCount;
        this.targetLatitude = i.targetLatitude;
        this.targetLongitude = i.targetLongitude;
        this.plannedDate = new Date(i.plannedDate.getTime());
        this.kind = i.kind;
        this.confirmed = i.confirmed;
    }

    protected ViaType(Parcel in) {
        this.id = in.readLong();
        this.orderId = in.readLong();
        this.name = in.readString();
        this.zoneId = in.readInt();
        this.street = in.readString();
        this.city = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.description = in.readString();
        this.number = in.readInt();
        this.stopIndex = in.readInt();
        this.waitMinutes = in.readInt();
        this.passengerCount = in.readInt();
        this.luggageCount = in.readInt();
        this.targetLatitude = in.readDouble();
        this.targetLongitude = in.readDouble();
        this.kind = in.readInt();
        this.confirmed = in.readByte() != 0;
        this.arrivalDate = new Date(in.readLong());
        this.departureDate = new Date(in.readLong());
        this.plannedDate = new Date(in.readLong());
    }

    public static final Creator<ViaType> CREATOR = new Creator<ViaType>() {
        @Override
        public ViaType createFromParcel(Parcel source) {
            return new ViaType(source);
        }

        @Override
        public ViaType[] newArray(int size) {
            return new ViaType[size];
        }
    };
}
