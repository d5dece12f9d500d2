/*
 * Holds one order address and turns it into display strings such as a one-line address, a short
 * address, a full address with the area label, and area names. The formatting methods read
 * TerminalSettings on every call, so the output follows the current terminal settings:
 * building-number order, post code, city and district visibility, and the main city name. Private
 * helpers split the street, which may carry a city in parentheses, and build the full street
 * number. isSameAs and isDifferentFrom give a strict and a loose comparison. Parcelable support
 * lets instances travel inside OrderShortInfoType.
 */
package com.quanenor.terminal.types;

import static com.quanenor.terminal.util.StringUtils.equalsIgnoreCaseOrBothEmpty;
import static com.quanenor.terminal.util.StringUtils.isEmpty;
import static com.quanenor.terminal.util.StringUtils.isNotEmpty;
import static com.quanenor.terminal.util.StringUtils.joinIterable;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanenor.terminal.R;
import com.quanenor.terminal.util.display.AreaLabels;
import com.quanenor.terminal.util.TerminalSettings;

import java.util.ArrayList;
import java.util.List;

public class OrderAddressType implements Parcelable {
    public long addressId;
    public String name;
    /**
     * May hold a city in parentheses, as in "Main St (Springfield)"; getStreetName and
     * getCityLabel split it apart.
     */
    public String street;
    /**
     * Zero means no numeric part; getFullStreetNumber then uses only streetNumberMore.
     */
    public int streetNumber;
    public String streetNumberMore;
    public String city;
    public String district;
    public String postCode;
    /**
     * lat and lng of zero are read by hasCoordinates as "no position".
     */
    public double lat;
    public double lng;
    public int sequence;
    public String comment;
    public int areaId;

    /**
     * String fields start as "" rather than null, because isSameAs and the formatters call methods
     * on them directly; areaId defaults to 255.
     */
    public OrderAddressType() {
        addressId = 0;
        name = "";
        street = "";
        streetNumber = 0;
        streetNumberMore = "";
        city = "";
        district = "";
        postCode = "";
        lat = 0;
        lng = 0;
        sequence = 0;
        areaId = 255;
        comment = "";
    }

    /**
     * Prefers city; when it is empty, takes the text between the first "(" and the first ")" of
     * street. For example, "Main St (Springfield)" gives "Springfield". Returns "" when neither
     * source yields text.
     */
    private String getCityLabel() {
        String cityLabel = "";

        if (isNotEmpty(city)) {
            cityLabel = city;
        } else {
            if (isNotEmpty(street)) {
                int opPos = street.indexOf("(");
                int clPos = street.indexOf(")");
                // Both positions must be above zero, so a "(" at index 0 is not used. If ")" comes
                // before "(", substring throws and the catch turns the result into "".
                if ((opPos > 0) && (clPos > 0)) {
                    try {
                        cityLabel = street.substring(opPos + 1, clPos);
                    } catch (Exception e) {
                        cityLabel = "";
                    }
                }
            }
        }
        return cityLabel;
    }

    /**
     * Returns street cut before its parenthesised part, or the whole street when it has no "(" and
     * ")" pair. For "Main St (Springfield)", opPos is 8 and substring(0, 7).trim() gives "Main
     * St".
     */
    private String getStreetName() {
        String streetLabel = "";

        if (isNotEmpty(street)) {
            int opPos = street.indexOf("(");
            int clPos = street.indexOf(")");
            try {
                if ((opPos > 0) && (clPos > 0)) {
                    // opPos - 1 also drops the character just before "(", which is the separating
                    // space in the usual "Street (City)" form.
                    streetLabel = street.substring(0, opPos - 1).trim();
                } else {
                    streetLabel = street;
                }
            } catch (Exception e) {
                streetLabel = "";
            }
        }
        return streetLabel;
    }

    /**
     * Street names starting with "#" have every "#" replaced by the localized crossroad word, not
     * only the leading one.
     */
    private String getStreetForDisplay(final Context context) {
        String streetName = getStreetName();
        if (streetName.startsWith("#")) {
            streetName = streetName.replace("#", context.getString(R.string.crossraod));
        }
        return streetName;
    }

    /**
     * Joins the number and its suffix: 12 and "a" give "12a", while 0 and "a" give just "a".
     */
    private String getFullStreetNumber() {
        String fullStreetNumber;

        if (streetNumber != 0) {
            fullStreetNumber = streetNumber + streetNumberMore;
        } else {
            fullStreetNumber = streetNumberMore;
        }
        return fullStreetNumber;
    }

    /**
     * Returns false for null. Otherwise it compares id, name, street, number, suffix, comment,
     * city, district, exact coordinates, sequence and areaId, with case-sensitive string checks;
     * postCode is not compared.
     */
    public boolean isSameAs(OrderAddressType next) {
        boolean isSame = false;

        if ((next != null) &&
                (this.addressId == next.addressId) &&
                (this.name.equals(next.name)) &&
                (this.street.equals(next.street)) &&
                (this.streetNumber == next.streetNumber) &&
                (this.streetNumberMore.equals(next.streetNumberMore)) &&
                (this.comment.equals(next.comment)) &&
                (this.city.equals(next.city)) &&
                (this.district.equals(next.district)) &&
                (this.lat == next.lat) &&
                (this.lng == next.lng) &&
                (this.sequence == next.sequence) &&
                (this.areaId == next.areaId)) {
            isSame = true;
        }
        return isSame;
    }

    /**
     * Builds a space-joined line in this order: name, then number and street in the configured
     * order, then the optional district, then city and post code by the rules below.
     */
    public String getAddressLine() {
        boolean isStreetNumberFirst = TerminalSettings.isBuildingNumberFirstInAddressShown();
        boolean isPostCodeVisible = TerminalSettings.isPostcodeInAddressShown();
        boolean isCityVisible = TerminalSettings.isCityInAddressShown();
        boolean isDistrictVisible = TerminalSettings.isDistrictInAddressShown();
        String mainCity = TerminalSettings.getMainCityName();

        List<String> itemList = new ArrayList<>();

        itemList.add(name);
        if (isStreetNumberFirst) {
            itemList.add(getFullStreetNumber());
            itemList.add(street);
        } else {
            itemList.add(street);
            itemList.add(getFullStreetNumber());
        }
        if (isDistrictVisible) {
            itemList.add(district);
        }
        // With a non-empty post code shown, city and post code are both added; number-first
        // layouts put the city first, and otherwise the post code comes first.
        if (isPostCodeVisible && isNotEmpty(postCode)) {
            if (isStreetNumberFirst) {
                itemList.add(city);
                itemList.add(postCode);
            } else {
                itemList.add(postCode);
                itemList.add(city);
            }
        } else {
            // Without a post code, the city stands in when name and street are both empty.
            // Otherwise it is added only if street does not already contain it, and either cities
            // are shown or it differs from the main city ignoring case. For example, "Springfield"
            // is dropped when it is the main city and cities are hidden.
            if (isNotEmpty(city) &&
                    isEmpty(name) &&
                    isEmpty(street)) {
                itemList.add(city);
            } else {
                if (isNotEmpty(city) &&
                        !street.contains(city) &&
                        (isCityVisible || (city.compareToIgnoreCase(mainCity) != 0))) {
                    itemList.add(city);
                }
            }

        }

        return joinIterable(" ", itemList, true);
    }

    /**
     * Builds a longer, dot-separated text from name, street with number, district, city label and
     * finally the area label. It uses getStreetForDisplay and getCityLabel, so parenthesised
     * cities and "#" crossroads are resolved here, unlike in getAddressLine.
     */
    public String getFullAddress(final Context context, boolean isShown) {
        boolean isStreetNumberFirst = TerminalSettings.isBuildingNumberFirstInAddressShown();
        TerminalSettings.isPostcodeInAddressShown();
        boolean isCityVisible = TerminalSettings.isCityInAddressShown();
        boolean isDistrictVisible = TerminalSettings.isDistrictInAddressShown();
        String mainCity = TerminalSettings.getMainCityName();

        List<String> itemList = new ArrayList<>();

        String streetForDisplay = getStreetForDisplay(context);
        String fullStreetNumber = getFullStreetNumber();
        String cityLabel = getCityLabel();

        if (isNotEmpty(name)) {
            itemList.add(name);
        }
        if (!itemList.isEmpty()) {
            itemList.add(".");
        }
        // The street number is included only when isShown is true; otherwise only the street name
        // is added.
        if (isShown && isNotEmpty(fullStreetNumber)) {
            if (isStreetNumberFirst) {
                if (!itemList.isEmpty()) {
                    itemList.add(".");
                }
                itemList.add(fullStreetNumber);
                itemList.add(streetForDisplay);
            } else {
                itemList.add(streetForDisplay);
                if (!itemList.isEmpty()) {
                    itemList.add(".");
                }
                itemList.add(fullStreetNumber);
            }
        } else {
            if (isNotEmpty(streetForDisplay)) {
                itemList.add(streetForDisplay);
            }
        }
        if (!itemList.isEmpty()) {
            itemList.add(".");
        }
        if (isDistrictVisible && isNotEmpty(district)) {
            itemList.add(district);
            itemList.add(".");
        }
        // Uses the same city visibility rule as getAddressLine, but applied to the derived city
        // label.
        if (isNotEmpty(cityLabel) && (isCityVisible || (cityLabel.compareToIgnoreCase(mainCity) != 0))) {
            itemList.add(cityLabel);
            itemList.add(".");
        }
        // The area label is always appended, even when every other part is empty.
        itemList.add(getAreaLabel(context));

        return joinIterable(" ", itemList, true);
    }

    /**
     * Delegates to the strict isSameAs, so any non-OrderAddressType argument, including null,
     * gives false.
     */
    public boolean equals(Object o)
    {

        if (!(o instanceof OrderAddressType))
            return false;

        return isSameAs((OrderAddressType)o);
    }

    /**
     * Prefixes the one-line address with the area name from getAreaName.
     */
    public String getDisplayAddress() {
        return getAreaName() + " " + getAddressLine();
    }

    public String getAreaName() {
        return AreaLabels.nameWithLength(areaId, false, true, 10);
    }

    /**
     * Combines the localized "area" word with AreaLabels.speakLabel for areaId, as in "<area>:
     * <label>".
     */
    public String getAreaLabel(Context context) {
        String areaName = AreaLabels.speakLabel(areaId);
        return context.getString(R.string.area) + ": " + areaName;
    }

    /**
     * Like getAddressLine, but without street number or post code; district and city follow the
     * same settings rules.
     */
    public String getShortAddress() {
        boolean isCityVisible = TerminalSettings.isCityInAddressShown();
        boolean isDistrictVisible = TerminalSettings.isDistrictInAddressShown();
        String mainCity = TerminalSettings.getMainCityName();

        List<String> itemList = new ArrayList<>();

        itemList.add(name);
        itemList.add(street);
        if (isDistrictVisible) {
            itemList.add(district);
        }
        if (isNotEmpty(city) &&
                isEmpty(name) &&
                isEmpty(street)) {
            itemList.add(city);
        } else {
            if (isNotEmpty(city) &&
                    !street.contains(city) &&
                    (isCityVisible || (city.compareToIgnoreCase(mainCity) != 0))) {
                itemList.add(city);
            }
        }

        String result = joinIterable(" ", itemList, true);
        String logMessage = "getShortAddress: " + result;
        return result;
    }

    /**
     * Looser than isSameAs: it compares text fields ignoring case, treats two empty values as
     * equal, and ignores id, coordinates, sequence, areaId and postCode. Unlike isSameAs, it reads
     * next's fields without a null check, so next must be non-null.
     */
    public boolean isDifferentFrom(OrderAddressType next) {
        boolean isDifferent = true;
        if (equalsIgnoreCaseOrBothEmpty(city, next.city) &&
                equalsIgnoreCaseOrBothEmpty(district, next.district) &&
                equalsIgnoreCaseOrBothEmpty(name, next.name) &&
                equalsIgnoreCaseOrBothEmpty(street, next.street) &&
                equalsIgnoreCaseOrBothEmpty(streetNumberMore, next.streetNumberMore) &&
                equalsIgnoreCaseOrBothEmpty(comment, next.comment) &&
                (streetNumber == next.streetNumber)) {
            isDifferent = false;
        }
        return isDifferent;
    }

    // true when name, street and city are all empty
    public boolean isComplete() {
        return isEmpty(name) &&
               isEmpty(street) &&
               isEmpty(city);
    }

    /**
     * Both values must be non-zero, so a position lying exactly on the equator or the prime
     * meridian counts as missing.
     */
    public boolean hasCoordinates() { return ((lat != 0) && (lng != 0)); }

    @Override
    public String toString() {
        return "OrderAddressType{" +
                "id=" + addressId +
                ", name='" + name + '\'' +
                ", street='" + street + '\'' +
                ", streetNumber=" + streetNumber +
                ", streetNumberMore='" + streetNumberMore + '\'' +
                ", comment='" + comment + '\'' +
                ", city='" + city + '\'' +
                ", district='" + district + '\'' +
                ", postCode='" + postCode + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                ", sequence=" + sequence +
                ", areaId=" + areaId +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor field by field; changing
     * one without the other shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.addressId);
        dest.writeString(this.name);
        dest.writeString(this.street);
        dest.writeInt(this.streetNumber);
        dest.writeString(this.streetNumberMore);
        dest.writeString(this.city);
        dest.writeString(this.district);
        dest.writeString(this.postCode);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeInt(this.sequence);
        dest.writeInt(this.areaId);
        dest.writeString(this.comment);
    }

    protected OrderAddressType(Parcel in) {
        this.addressId = in.readLong();
        this.name = in.readString();
        this.street = in.readString();
        this.streetNumber = in.readInt();
        this.streetNumberMore = in.readString();
        this.city = in.readString();
        this.district = in.readString();
        this.postCode = in.readString();
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.sequence = in.readInt();
        this.areaId = in.readInt();
        this.comment = in.readString();
    }

    /**
     * Used by Parcel.readParcelable and createTypedArrayList callers to rebuild addresses from the
     * Parcel constructor.
     */
    public static final Creator<OrderAddressType> CREATOR = new Creator<OrderAddressType>() {
        @Override
        public OrderAddressType createFromParcel(Parcel source) {
            return new OrderAddressType(source);
        }

        @Override
        public OrderAddressType[] newArray(int size) {
            return new OrderAddressType[size];
        }
    };
}
