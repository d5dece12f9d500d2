/*
 * Adapts MapzenGeocoder to AddressProvider by running autocomplete or reverse geocoding and
 * wrapping each returned place in an Address. Only addresses whose isComplete check passes are
 * kept. Both methods return a fresh list, empty when the geocoder gives null or no place
 * qualifies, and never null. The constructor arguments are ignored.
 */
package com.quanenor.terminal.util.geocoding.provider;

import android.content.Context;

import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.util.geocoder.mapzen.MapzenGeocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalAddressProvider implements AddressProvider {

    protected final MapzenGeocoder localClient = new MapzenGeocoder();

    public LocalAddressProvider(Context context, Locale defaultLocale) {
    }

    @Override
    public List<Address> search(String s, double lat, double lon) {
        List<Address> addressList = new ArrayList<>();
        MapzenGeocoder.AutocompleteResult result;
        MapzenGeocoder.Place place;
        Address address;

        // A null result skips the loop and leaves the list empty. Among the addresses that pass,
        // the places keep their order.
        result = localClient.autocomplete(s, lat, lon);
        if (result != null)
            for (int i = 0; i < result.places.size(); i++) {
                place = result.places.get(i);
                address = new Address(place);
                if (address.isComplete())
                    addressList.add(address);
            }

        return addressList;
    }

    @Override
    public List<Address> reverseGeocode(double lat, double lon) {
        List<Address> addressList = new ArrayList<>();
        MapzenGeocoder.ReverseResult result;
        MapzenGeocoder.Place place;
        Address address;

        // Same filtering as search: incomplete addresses are dropped, not returned in part.
        result = localClient.reverseGeocode(lat, lon);
        if (result != null)
            for (int i = 0; i < result.places.size(); i++) {
                place = result.places.get(i);
                address = new Address(place);
                if (address.isComplete())
                    addressList.add(address);
            }

        return addressList;
    }
}
