/*
 * A mutable address record (city, street, house number, region and coordinates) that can be built
 * from several geocoder result types or restored from a Parcel. Each result constructor maps its
 * source's fields onto the same shape and records which one was used in sourceType. The Parcel
 * constructor and writeToParcel must list the fields in the same order. equals compares only the
 * four text fields, and hashCode hashes city and street, which keeps the two consistent.
 */
package com.quanenor.terminal.util.geocoder.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quanenor.terminal.types.OrderAddressType;
import com.quanenor.terminal.util.geocoding.google.GoogleGeocoderClient.GoogleResult;
import com.quanenor.terminal.util.geocoding.here.HereGeocoderClient.HereResult;
import com.quanenor.terminal.util.geocoder.mapzen.MapzenGeocoder.Place;
import com.quanenor.terminal.util.geocoder.remote.dto.AddressAutocomplete;
import com.quanenor.terminal.util.geocoder.remote.dto.AddressDetails;

public class Address implements Parcelable {
	public String city = "";
	public String street = "";
	public String houseNumber = "";
	public String region = "";
	public double latitude = 0;
	public double longitude = 0;
	private int flags = 0;
	public int sourceType = 0;

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so any field added or moved
	 * must change both places together.
	 */
	public Address(Parcel in) {
		city = in.readString();
		street = in.readString();
		houseNumber = in.readString();
		region = in.readString();

		latitude = in.readDouble();
		longitude = in.readDouble();
		flags = in.readInt();
		sourceType = in.readInt();
	}

	public Address() {
	}

	/**
	 * Only the literal text "null" becomes empty. The argument itself must not be a null
	 * reference, because compareTo is called on it.
	 */
	private String nullToEmpty(String obj) {
		if(obj.compareTo("null") == 0) {
			return "";
		} else {
			return obj;
		}
	}

	/**
	 * A non-empty name is put in front of the street, so name "Mall" and street "Main St" give
	 * "Mall Main St". Region is not set here.
	 */
	private void fillFromResult(AddressDetails details) {
		latitude = details.getLat();
		longitude = details.getLng();

		String name = nullToEmpty(details.getName());
		street = nullToEmpty(details.getStreet());
		street = !name.isEmpty() ? name + " " + street : street;
		city = nullToEmpty(details.getCity());
		houseNumber = nullToEmpty(details.getBuildingNumber());
		sourceType = 6;
	}

	public Address(AddressDetails details) {
		this();
		fillFromResult(details);
	}

	public Address(AddressAutocomplete autocomplete) {
		this();
		fillFromResult(autocomplete.getDetails());
		// Region comes from the prediction's second address line, which fillFromResult does not
		// provide.
		region = autocomplete.getPrediction().getAddressLine2();
	}

	public Address(HereResult place) {
		latitude = place.latitude;
		longitude = place.longitude;

		street = place.street.trim();
		houseNumber = place.houseNumber;

		city = place.city.trim();
		// Removes the street from the city text. Given city "Elm St, Springfield" and street "Elm
		// St", this leaves ", Springfield", and the next check turns that into "Springfield".
		// replace removes every occurrence, not just the leading one.
		if(city.startsWith(street)) {
			city = place.city.replace(street, "").trim();
		}
		if(city.startsWith(",")){
			city = city.substring(1).trim();
		}

		region = place.label;

		// When only a house number came back, it is moved into street so getFullStreet and
		// toString still show something.
		if(TextUtils.isEmpty(street) && !TextUtils.isEmpty(houseNumber)){
			street = houseNumber;
			houseNumber = "";
		}

		sourceType = 2;
	}

	public Address(Place place) {
		latitude = place.lat;
		longitude = place.lon;

		street = place.street;
		if(TextUtils.isEmpty(street)){
			street = place.name;
		}
		houseNumber = place.housenumber;

		// Falls back to the county when the locality is empty. The locality must be non-null for
		// isEmpty.
		city = place.locality.isEmpty() ? place.county : place.locality;
		region = place.label;

		if(TextUtils.isEmpty(street) && !TextUtils.isEmpty(houseNumber)){
			street = houseNumber;
			houseNumber = "";
		}

		sourceType = 1;
	}

	public Address(GoogleResult place) {
		latitude = place.latitude;
		longitude = place.longitude;

		street = place.route;
		houseNumber = place.streetNumber;

		city = place.locality;
		region = place.formattedAddress;

		if(TextUtils.isEmpty(street) && !TextUtils.isEmpty(houseNumber)){
			street = houseNumber;
			houseNumber = "";
		}

		sourceType = 3;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	/**
	 * Compares city, street, houseNumber and region, with nulls handled. Coordinates, flags and
	 * sourceType are ignored. The exact-class check means a subclass instance never equals an
	 * Address.
	 */
	@Override
	public boolean equals(Object otherObject) {
		if (this == otherObject) {
			return true;
		}
		if (otherObject == null) {
			return false;
		}
		if (Address.class != otherObject.getClass()) {
			return false;
		}
		Address otherAddress = (Address) otherObject;
		if (city == null) {
			if (otherAddress.city != null) {
				return false;
			}
		} else if (!city.equals(otherAddress.city)) {
			return false;
		}
		if (street == null) {
			if (otherAddress.street != null) {
				return false;
			}
		} else if (!street.equals(otherAddress.street)) {
			return false;
		}
		if (houseNumber == null) {
			if (otherAddress.houseNumber != null) {
				return false;
			}
		} else if (!houseNumber.equals(otherAddress.houseNumber)) {
			return false;
		}
		if (region == null) {
			if (otherAddress.region != null) {
				return false;
			}
		} else if (!region.equals(otherAddress.region)) {
			return false;
		}
		return true;
	}

	public String getStreet() {
		return street;
	}

	/**
	 * Both coordinates must be non-zero, so a point lying exactly on the equator or the prime
	 * meridian counts as incomplete.
	 */
	public boolean isComplete() {
		return !city.equals("") && !street.equals("") && latitude != 0 && longitude != 0;
	}

	/**
	 * With no street this returns the city alone. Otherwise street "Main St" and number "5" give
	 * "Main St 5".
	 */
	public String getFullStreet() {
		if (street.equals("")) {
			return city;
		}
		String fullStreet = street;
		if (!houseNumber.equals("")) {
			fullStreet += " " + houseNumber;
		}
		return fullStreet;
	}

	/**
	 * Hashes only city and street, which are a subset of the fields equals compares, so equal
	 * addresses always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((city == null) ? 0 : city.hashCode());
		result = prime * result + ((street == null) ? 0 : street.hashCode());	
		return result;
	}
	
	/**
	 * Region, flags and sourceType are not carried over.
	 */
	public OrderAddressType toOrderAddressType(){
		OrderAddressType result = new OrderAddressType();
		
		result.lat = latitude;
		result.lng = longitude;
        result.city = city;
        result.street = street;
        result.streetNumberMore = houseNumber;
		return result;
	}

	/**
	 * Same as getFullStreet, plus the city after a comma, for example "Main St 5, Springfield".
	 */
	@Override
	public String toString() {
		if (street.equals("")) {
			return city;
		}
		String fullStreet = street;
		if (!houseNumber.equals("")) {
			fullStreet += " " + houseNumber;
		}
		if (!city.equals("")) {
			fullStreet += ", " + city;
		}
		return fullStreet;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(city);
		dest.writeString(street);
		dest.writeString(houseNumber);
		dest.writeString(region);

		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		// Qualified with this because the flags parameter shadows the field.
		dest.writeInt(this.flags);
		dest.writeInt(this.sourceType);
	}

	public int describeContents() {return 0;}

	public static final Parcelable.Creator<Address> CREATOR =
			new Parcelable.Creator<Address>() {
				public Address createFromParcel(Parcel flat) {return new Address(flat);}

				public Address[] newArray(int arg0) {return new Address[arg0];}
			};
}
