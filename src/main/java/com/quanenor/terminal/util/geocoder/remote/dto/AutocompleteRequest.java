/*
 * Collects the parameters of an autocomplete call and serializes them with toJson for
 * RemoteGeocoder. RemoteGeocoder also reads getLanguage separately for the HTTP call. The setters
 * return this, so a request can be built in one chained expression.
 */
package com.quanenor.terminal.util.geocoder.remote.dto;

import org.json.JSONObject;

public class AutocompleteRequest {

   private String searchText;

   private String sessionToken;

   private String cityName;

   private String language;

   private String corporateName;

   /**
    * Serialized through GeoPoint.toJson as a nested object.
    */
   private GeoPoint focusPoint;


   public String getLanguage() {
      return this.language;
   }

   public AutocompleteRequest setCityName(String cityName) {
      this.cityName = cityName;
      return this;
   }

   public AutocompleteRequest setCorporateName(String corporateName) {
      this.corporateName = corporateName;
      return this;
   }

   public AutocompleteRequest setFocusPoint(GeoPoint focusPoint) {
      this.focusPoint = focusPoint;
      return this;
   }

   public AutocompleteRequest setLanguage(String language) {
      this.language = language;
      return this;
   }

   public AutocompleteRequest setSearchText(String searchText) {
      this.searchText = searchText;
      return this;
   }

   /**
    * Every unset field is written as the literal string "null" rather than JSON null, so the keys
    * are present even when empty. The exception is focusPoint: it is dropped when GeoPoint.toJson
    * returns null, because put with a null value removes the key. The method returns null only if
    * a put throws.
    */
   public JSONObject toJson() {
      try{
         JSONObject json = new JSONObject();
         json.put("searchText", this.searchText == null ? "null" : this.searchText);
         json.put("cityName", this.cityName == null ? "null" : this.cityName);
         json.put("language", this.language == null ? "null" : this.language);
         json.put("corporateName", this.corporateName == null ? "null" : this.corporateName);
         json.put("focusPoint", this.focusPoint == null ? "null" : this.focusPoint.toJson());
         json.put("sessionToken", this.sessionToken == null ? "null" : this.sessionToken);
         return json;
      }catch( Exception e){

      }
      return null;
   }

   @Override
   public String toString() {
      return "AutocompleteRequestDTO{" +
            "searchText='" + searchText + '\'' +
            ", sessionToken='" + sessionToken + '\'' +
            ", cityName='" + cityName + '\'' +
            ", language='" + language + '\'' +
            ", corporateName='" + corporateName + '\'' +
            ", focusPoint=" + focusPoint +
            '}';
   }
}
