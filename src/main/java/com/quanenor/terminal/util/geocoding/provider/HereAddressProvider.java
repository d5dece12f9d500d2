/*
 * Adapts HereGeocoderClient to AddressProvider, and the constructor arguments are ignored.
 * reverseGeocode turns a null client result into an empty list. search returns the client's result
 * unchanged, so it can be null when the fetch or the parse fails.
 */
package com.quanenor.terminal.util.geocoding.provider;

import android.content.Context;

import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.util.geocoding.here.HereGeocoderClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HereAddressProvider implements AddressProvider {

    protected final HereGeocoderClient hereClient = new HereGeocoderClient();

    public HereAddressProvider(Context context, Locale defaultLocale) {
    }

    @Override
    public List<Address> search(String s, double lat, double lon) {
        return hereClient.search(s, lat, lon);
    }

    @Override
    public List<Address> reverseGeocode(double lat, double lon) {
        List<Address> list = hereClient.reverseGeocode(lat, lon);

        if (list != null)
            return list;

        return new ArrayList<>();
    }
}
