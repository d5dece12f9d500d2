/*
 * Holds one autocomplete suggestion from the remote server, built from JSON by fromJson through
 * chaining setters. toString prints every field, and only addressLine2 can be read back through a
 * getter.
 */
package com.quanenor.terminal.util.geocoder.remote.dto;

import org.json.JSONObject;

public class AddressPrediction {

   /**
    * Both source and type come from enum names and are required by fromJson.
    */
   private GeocoderSource source;

   private AddressType type;

   private String searchText;

   private String addressLine1;

   private String addressLine2;

   private String href;

   private String placeId;

   public static AddressPrediction fromJson( JSONObject json){
      // Null input gives null, which AddressAutocomplete stores as an absent prediction.
      if( json==null) return null;

      AddressPrediction dto = new AddressPrediction();
      // A missing or misspelled source or type makes valueOf throw IllegalArgumentException. That
      // exception escapes to RemoteGeocoder, which then drops the whole autocomplete element.
      dto.setSource(GeocoderSource.valueOf(json.optString("source")));
      dto.setType(AddressType.valueOf(json.optString("type")));
      // Absent string keys become null through the null default.
      dto.setSearchText(json.optString("searchText",null));
      dto.setAddressLine1(json.optString("addressLine1",null));
      dto.setAddressLine2(json.optString("addressLine2",null));
      dto.setHref(json.optString("href",null));
      dto.setPlaceId(json.optString("placeId",null));
      return dto;
   }


   public String getAddressLine2() {
      return this.addressLine2;
   }

   public AddressPrediction setAddressLine1(String addressLine1) {
      this.addressLine1 = addressLine1;
      return this;
   }

   public AddressPrediction setAddressLine2(String addressLine2) {
      this.addressLine2 = addressLine2;
      return this;
   }

   public AddressPrediction setHref(String href) {
      this.href = href;
      return this;
   }

   public AddressPrediction setPlaceId(String placeId) {
      this.placeId = placeId;
      return this;
   }

   public AddressPrediction setSearchText(String searchText) {
      this.searchText = searchText;
      return this;
   }

   public AddressPrediction setSource(GeocoderSource source) {
      this.source = source;
      return this;
   }

   public AddressPrediction setType(AddressType type) {
      this.type = type;
      return this;
   }

   @Override
   public String toString() {
      return "AddressPredictionDTO{" +
            "source=" + source +
            ", type=" + type +
            ", searchText='" + searchText + '\'' +
            ", addressLine1='" + addressLine1 + '\'' +
            ", addressLine2='" + addressLine2 + '\'' +
            ", href='" + href + '\'' +
            ", placeId='" + placeId + '\'' +
            '}';
   }
}
