package com.quanenor.terminal.util.geocoder.remote.dto;

/**
 * Constants must match the server's "type" strings exactly, since parsing uses valueOf.
 */
public enum AddressType {
   /** The type represents a Point Of Interest. */
   POI,
   /** Street. */
   STREET,
   /**  The type represents a HouseNumber. */
   HOUSE_NUMBER
}
