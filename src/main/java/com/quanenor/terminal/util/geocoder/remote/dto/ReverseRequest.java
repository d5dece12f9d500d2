/*
 * Carries the point and language for a reverse lookup, which RemoteGeocoder posts as toJson text.
 */
package com.quanenor.terminal.util.geocoder.remote.dto;

import org.json.JSONObject;

public class ReverseRequest {
   private GeoPoint point;

   private String language;


   public String getLanguage() {
      return this.language;
   }

   public ReverseRequest setLanguage(String language) {
      this.language = language;
      return this;
   }

   public ReverseRequest setPoint(GeoPoint point) {
      this.point = point;
      return this;
   }

   /**
    * The point goes under "location", and a null field becomes the literal string "null". The
    * method returns null only if a put throws.
    */
   public JSONObject toJson() {
      try{
         JSONObject json = new JSONObject();
         json.put("language", this.language == null ? "null" : this.language);
         json.put("location", this.point == null ? "null" : this.point.toJson());
         return json;
      }catch( Exception e){

      }
      return null;
   }

}
