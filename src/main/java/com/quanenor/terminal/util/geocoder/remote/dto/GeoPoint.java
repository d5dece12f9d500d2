/*
 * Holds a latitude and longitude pair that is sent as the focus point or the reverse point in
 * request JSON. equals and hashCode both use the two coordinates, so they stay consistent.
 */
package com.quanenor.terminal.util.geocoder.remote.dto;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public class GeoPoint {

   private Double lat;
   private Double lng;

   public GeoPoint() {

   }

   /**
    * A null coordinate is written as the string "null". A NaN or infinite coordinate makes put
    * throw, and the method then returns null.
    */
   public JSONObject toJson() {
      try {
         JSONObject json = new JSONObject();
         json.put("lat", this.lat == null ? "null" : this.lat);
         json.put("lng", this.lng == null ? "null" : this.lng);
         return json;
      } catch (Exception e) {

      }
      return null;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      GeoPoint that = (GeoPoint) o;
      return Objects.equals(lat, that.lat) && Objects.equals(lng, that.lng);
   }

   @Override
   public int hashCode() {

      return Arrays.hashCode(new Object[]{lat, lng});
   }

   @Override
   public String toString() {
      // Prints as "lat,lng", for example "59.9,10.7".
      return lat + "," + lng;
   }

   public GeoPoint(Double lat, Double lng) {

      this.lat = lat;
      this.lng = lng;
   }
}
