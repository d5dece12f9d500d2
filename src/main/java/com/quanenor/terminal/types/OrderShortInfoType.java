/*
 * Carries the summary of one order: id, pickup and due dates, address, price, notes, preferences,
 * state, payment status, priority and count. Address formatting calls are forwarded to the nested
 * OrderAddressType, and preference matching goes to OrderPreferenceType.matchesPreferences. The
 * Parcelable form writes the nested id, address and preference list, and the Parcel constructor
 * reads each value back in exactly the same order.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

// class to describe the order item
public class OrderShortInfoType implements Parcelable {
    public OrderIDType orderId;
    public Date pickupDate;
    public OrderAddressType address;
    public double price;
    public String pickupNote;
    public String vehicleInfo;
    public String extraInfo;
    public List<OrderPreferenceType> preferences;
    public int state;

    public int paymentStatus;
    public int priority;
    public int count;
    public Date dueDate; // due date for order
    /**
     * The no-argument constructor leaves orderId null but creates an empty address, an empty
     * preference list and current-time dates, so the forwarding methods and writeToParcel can run
     * on a fresh instance.
     */
    public OrderShortInfoType() {
        orderId = null;
        pickupDate = new Date();
        address = new OrderAddressType();
        price = 0;
        pickupNote = new String("");
        vehicleInfo = new String("");
        extraInfo = new String("");
        preferences = new ArrayList<>();
        state = 0;
        paymentStatus = 0;
        priority = 0;
        count = 0;
        dueDate = new Date();
    }

    /**
     * Any non-zero paymentStatus counts as paid.
     */
    public boolean isPaid() {
        return (paymentStatus != 0);
    }


    public String getAddressLine() {
        return address.getAddressLine();
    }

    public String getFullLabel() {
        // Same text as the address's getDisplayAddress: the area name, a space, then the one-line
        // address.
        return (address.getAreaName()) + " " + address.getAddressLine();
    }

    public String getAreaName() {
        return address.getAreaName();
    }

    /**
     * When isNameShortening is true, every preference name is listed; otherwise only visible ones
     * are. Names are joined with ", ". For example, visible "A" and hidden "B" give "A" when false
     * and "A, B" when true. An empty list gives "".
     */
    public String getPreferenceNames(boolean isNameShortening) {
        if (!preferences.isEmpty()) {
            List<String> itemList = new ArrayList<>();
            for (int i = 0; i < preferences.size(); i++) {
                if (isNameShortening || preferences.get(i).visible) {
                    itemList.add(preferences.get(i).name);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < itemList.size(); i++) {
                sb.append(itemList.get(i));
                if (i < (itemList.size() - 1)) {
                    sb.append(", ");
                }
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    public String getShortAddress() {
        return address.getShortAddress();
    }

    public String getShortLabel() {
        return address.getAreaName() + " " + address.getShortAddress();
    }

    /**
     * A null prefs set yields false inside the static helper.
     */
    public boolean matchesPreferences(final Set<String> prefs, boolean isAreaCheckEnabled) {
        return OrderPreferenceType.matchesPreferences(prefs, preferences, isAreaCheckEnabled);
    }

    /**
     * Any non-zero price counts, including a negative one.
     */
    public boolean hasPrice() { return (price != 0); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // pickupDate and dueDate must be non-null because getTime is called on them. priority is
        // written before paymentStatus, and the constructor reads them in that same order.
        dest.writeLong(this.pickupDate.getTime());
        dest.writeParcelable(this.orderId, flags);
        dest.writeParcelable(this.address, flags);
        dest.writeDouble(this.price);
        dest.writeString(this.pickupNote);
        dest.writeString(this.vehicleInfo);
        dest.writeString(this.extraInfo);
        dest.writeTypedList(this.preferences);
        dest.writeInt(this.state);
        dest.writeInt(this.priority);
        dest.writeInt(this.paymentStatus);
        dest.writeInt(this.count);
        dest.writeLong(this.dueDate.getTime());
    }

    protected OrderShortInfoType(Parcel in) {
        this.pickupDate = new Date(in.readLong());
        this.orderId = in.readParcelable(OrderIDType.class.getClassLoader());
        this.address = in.readParcelable(OrderAddressType.class.getClassLoader());
        this.price = in.readDouble();
        this.pickupNote = in.readString();
        this.vehicleInfo = in.readString();
        this.extraInfo = in.readString();
        // Rebuilds the list through OrderPreferenceType.CREATOR, pairing with writeTypedList in
        // writeToParcel.
        this.preferences = in.createTypedArrayList(OrderPreferenceType.CREATOR);
        this.state = in.readInt();
        this.priority = in.readInt();
        this.paymentStatus = in.readInt();
        this.count = in.readInt();
        this.dueDate = new Date(in.readLong());
    }

    public static final Creator<OrderShortInfoType> CREATOR = new Creator<OrderShortInfoType>() {
        @Override
        public OrderShortInfoType createFromParcel(Parcel source) {
            return new OrderShortInfoType(source);
        }

        @Override
        public OrderShortInfoType[] newArray(int size) {
            return new OrderShortInfoType[size];
        }
    };
}
