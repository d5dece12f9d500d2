/*
 * Adapts GoogleGeocoderClient to AddressProvider, and the constructor arguments are ignored.
 * search is not offered and always returns an empty list. reverseGeocode delegates to the client
 * and replaces a null result with an empty list, so callers never receive null.
 */
package com.quanenor.terminal.util.geocoding.provider;

import android.content.Context;

import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.util.geocoding.google.GoogleGeocoderClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleAddressProvider implements AddressProvider {

    private final GoogleGeocoderClient googleClient = new GoogleGeocoderClient();

    public GoogleAddressProvider(Context context, Locale defaultLocale) {
    }

    @Override
    public List<Address> search(String s, double lat, double lon) {
        //not available
        return new ArrayList<>();
    }

    @Override
    public List<Address> reverseGeocode(double lat, double lon) {
        List<Address> list = googleClient.reverseGeocode(lat, lon);

        if (list != null)
            return list;

        return new ArrayList<>();
    }
}
