/*
 * Holds the address fields of one geocoding result from the remote server and builds them from
 * JSON in fromJson. The setters return this, and fromJson fills the object one field at a time
 * through them; only a few getters exist for reading values back. Equality rests on addressLine
 * alone, and toString prints every field.
 */
package com.quanenor.terminal.util.geocoder.remote.dto;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class AddressDetails {

   /**
    * Parsed from the "source" text by enum name, so the text must match a GeocoderSource constant
    * exactly.
    */
   private GeocoderSource source;

   private AddressType type;

   private String name;

   private String buildingNumber;

   private String street;

   private String district;

   private String city;

   private String municipality;

   private String county;

   private String country;

   private String postCode;

   private String addressLine;

   private String formattedAddress;

   /**
    * Boxed so a value can be absent, but fromJson stores NaN rather than null when the key is
    * missing.
    */
   private Double lat;

   private Double lng;

   private List<String> types;

   private String placeId;

   /**
    * Returns null for null input, so results of optJSONObject can be passed straight in.
    */
   public static AddressDetails fromJson( JSONObject json){
      if( json==null) return null;

      AddressDetails dto = new AddressDetails();
      // valueOf is case-sensitive and throws IllegalArgumentException for a missing or unknown
      // source or type, so both keys are required. The exception is not caught here.
      dto.setSource(GeocoderSource.valueOf(json.optString("source")));
      dto.setType(AddressType.valueOf(json.optString("type")));
      // The null default keeps absent text fields null instead of turning them into empty strings.
      dto.setName(json.optString("name",null));
      dto.setBuildingNumber(json.optString("buildingNumber",null));
      dto.setStreet(json.optString("street",null));
      dto.setDistrict(json.optString("district",null));
      dto.setCity(json.optString("city",null));
      dto.setMunicipality(json.optString("municipality",null));
      dto.setCounty(json.optString("county",null));
      dto.setCountry(json.optString("country",null));
      dto.setPostCode(json.optString("postCode",null));
      dto.setAddressLine(json.optString("addressLine",null));
      dto.setFormattedAddress(json.optString("formattedAddress",null));
      // optDouble yields NaN for an absent or non-numeric value, so callers of getLat and getLng
      // should expect NaN as well as null.
      dto.setLat(json.optDouble("lat"));
      dto.setLng(json.optDouble("lng"));
      dto.setPlaceId(json.optString("placeId",null));
      return dto;
   }


   public String getBuildingNumber() {
      return this.buildingNumber;
   }

   public String getCity() {
      return this.city;
   }

   public Double getLat() {
      return this.lat;
   }

   public Double getLng() {
      return this.lng;
   }

   /**
    * Only addressLine is compared. Two results with the same line but different coordinates or
    * sources are equal, and so are two whose addressLine is null.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      AddressDetails that = (AddressDetails) o;
      return Objects.equals(addressLine, that.addressLine);
   }

   public String getName() {
      return this.name;
   }

   public String getStreet() {
      return this.street;
   }

   /**
    * Each setter returns this so calls can be chained.
    */
   public AddressDetails setAddressLine(String addressLine) {
      this.addressLine = addressLine;
      return this;
   }

   public AddressDetails setBuildingNumber(String buildingNumber) {
      this.buildingNumber = buildingNumber;
      return this;
   }

   public AddressDetails setCity(String city) {
      this.city = city;
      return this;
   }

   public AddressDetails setCountry(String country) {
      this.country = country;
      return this;
   }

   public AddressDetails setCounty(String county) {
      this.county = county;
      return this;
   }

   public AddressDetails setDistrict(String district) {
      this.district = district;
      return this;
   }

   public AddressDetails setFormattedAddress(String formattedAddress) {
      this.formattedAddress = formattedAddress;
      return this;
   }

   public AddressDetails setLat(Double lat) {
      this.lat = lat;
      return this;
   }

   public AddressDetails setLng(Double lng) {
      this.lng = lng;
      return this;
   }

   public AddressDetails setMunicipality(String municipality) {
      this.municipality = municipality;
      return this;
   }

   public AddressDetails setName(String name) {
      this.name = name;
      return this;
   }

   public AddressDetails setPlaceId(String placeId) {
      this.placeId = placeId;
      return this;
   }

   public AddressDetails setPostCode(String postCode) {
      this.postCode = postCode;
      return this;
   }

   public AddressDetails setSource(GeocoderSource source) {
      this.source = source;
      return this;
   }

   public AddressDetails setStreet(String street) {
      this.street = street;
      return this;
   }

   public AddressDetails setType(AddressType type) {
      this.type = type;
      return this;
   }

   @Override
   public String toString() {
      return "AddressDetailsDTO{" +
            "source=" + source +
            ", type=" + type +
            ", name='" + name + '\'' +
            ", buildingNumber='" + buildingNumber + '\'' +
            ", street='" + street + '\'' +
            ", district='" + district + '\'' +
            ", city='" + city + '\'' +
            ", municipality='" + municipality + '\'' +
            ", county='" + county + '\'' +
            ", country='" + country + '\'' +
            ", postCode='" + postCode + '\'' +
            ", addressLine='" + addressLine + '\'' +
            ", formattedAddress='" + formattedAddress + '\'' +
            ", lat=" + lat +
            ", lng=" + lng +
            ", types=" + types +
            ", placeId='" + placeId + '\'' +
            '}';
   }
}
