/*
 * Contract shared by the address back ends: text search near a point, and reverse geocoding.
 */
package com.quanenor.terminal.util.geocoding.provider;

import com.quanenor.terminal.util.geocoder.model.Address;

import java.util.List;

public interface AddressProvider {

    List<Address> search(String s, double lat, double lon);

    List<Address> reverseGeocode(double lat, double lon);
}
