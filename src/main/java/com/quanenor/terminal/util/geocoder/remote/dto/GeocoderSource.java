/*
 * Source names that the DTO parsers match by exact name.
 */
package com.quanenor.terminal.util.geocoder.remote.dto;

public enum GeocoderSource {
   HERE,
   GOOGLE,
   PELIAS,
   NOMINATIM,

   LOCAL

}
