/*
 * Describes one order preference (id, name, visibility flag, area flag) and decides whether a set
 * of preference names satisfies an order's preference list. Each general preference of the order
 * must be present in the set. Area preferences are checked only when asked, and then at least one
 * must be present. Booleans are written to Parcels as ints 1 and 0.
 */
package com.quanenor.terminal.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OrderPreferenceType implements Parcelable {
    public int preferenceId;
    public String name;
    public boolean visible;
    public boolean areaPreference;

    public OrderPreferenceType() {
        preferenceId = 0;
        name = "";
        visible = false;
        areaPreference = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.preferenceId);
        dest.writeString(this.name);
        dest.writeInt(this.visible ? 1 : 0);
        dest.writeInt(this.areaPreference ? 1 : 0);
    }

    public OrderPreferenceType(Parcel in) {
        this.preferenceId = in.readInt();
        this.name = in.readString();
        // Only the exact value 1 reads back as true, matching the 1 or 0 written by writeToParcel.
        this.visible = in.readInt() == 1;
        this.areaPreference = in.readInt() == 1;
    }

    public static final Creator<OrderPreferenceType> CREATOR = new Creator<OrderPreferenceType>() {
        @Override
        public OrderPreferenceType createFromParcel(Parcel source) {
            return new OrderPreferenceType(source);
        }

        @Override
        public OrderPreferenceType[] newArray(int size) {
            return new OrderPreferenceType[size];
        }
    };

    /**
     * Returns false when prefs is null. For example, with prefs {"A","X"} and an order having
     * general "A" and area preferences "X" and "Y", the result is true because "A" is present and
     * "X" satisfies the area rule. Without "X" and "Y" in prefs, the result is false when the area
     * check is on and true when it is off.
     */
    public static boolean matchesPreferences(Set<String> prefs,
                                             List<OrderPreferenceType> orderPrefs,
                                             boolean isAreaCheckRequired) {
        if (prefs == null) {
            return false;
        }

        Set<com.quanenor.terminal.types.OrderPreferenceType> generalPrefs = new HashSet<>();
        Set<com.quanenor.terminal.types.OrderPreferenceType> areaPrefs = new HashSet<>();
        for (com.quanenor.terminal.types.OrderPreferenceType pref : orderPrefs) {
            if (pref.areaPreference) {
                areaPrefs.add(pref);
            } else {
                generalPrefs.add(pref);
            }
        }

        for (com.quanenor.terminal.types.OrderPreferenceType pref : generalPrefs) {
            if (!prefs.contains(pref.name)) {
                return false;
            }
        }

        if (isAreaCheckRequired) {
            // An order with no area preferences passes the area check without any match.
            if (areaPrefs.isEmpty()) {
                return true;
            }
            for (com.quanenor.terminal.types.OrderPreferenceType pref : areaPrefs) {
                if (prefs.contains(pref.name)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Returns false for null. Otherwise all four fields must match, with a case-sensitive name
     * comparison.
     */
    public boolean isSameAs(OrderPreferenceType next) {

        return ((next != null) &&
                (this.preferenceId == next.preferenceId) &&
                (this.visible == next.visible) &&
                (this.areaPreference == next.areaPreference) &&
                this.name.equals(next.name));
    }

    public boolean equals(Object o)
    {
        if( !(o instanceof OrderPreferenceType)) return false;
        return isSameAs((OrderPreferenceType)o);
    }

    @Override
    public String toString() {
        return "(id: " + preferenceId +
                ", name: " + name +
                ", isVisible:" + visible +
                ", isAreaPreference:" + areaPreference + ")";
    }
}
