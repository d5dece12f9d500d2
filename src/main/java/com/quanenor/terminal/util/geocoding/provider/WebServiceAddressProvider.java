/*
 * Forwards search and reverse geocoding to a RemoteGeocoder as request objects. The constructor
 * derives a server name once from the web-service address preference. search sends that name as
 * the corporate name together with the text, the autocomplete language, the main city name and the
 * focus point. reverseGeocode sends only the language and the point. reverseGeocode maps a null
 * reply to an empty list, while search returns the client's reply as is.
 */
package com.quanenor.terminal.util.geocoding.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.util.geocoder.remote.RemoteGeocoder;
import com.quanenor.terminal.util.geocoder.remote.dto.AutocompleteRequest;
import com.quanenor.terminal.util.geocoder.remote.dto.GeoPoint;
import com.quanenor.terminal.util.geocoder.remote.dto.ReverseRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WebServiceAddressProvider implements AddressProvider {

    protected final RemoteGeocoder client = new RemoteGeocoder();

    /**
     * Stays null when the preference is empty, so search then sends a null corporate name.
     */
    private String serverName = null;

    public WebServiceAddressProvider(Context context, Locale defaultLocale) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String wsUrl = settings.getString("pref_key_ws_address", "");

        // server name is the host part between the scheme and the first dot
        if (wsUrl != null && !wsUrl.isEmpty()) {
            // With no "://" the start index is 0, so "alpha.beta" gives "alpha". When no dot
            // follows the start, everything from the start to the end is kept, including any port
            // and path.
            int schemeIndex = wsUrl.indexOf("://");
            int startIndex = schemeIndex < 0 ? 0 : schemeIndex + 3;
            int endIndex = wsUrl.indexOf(".", startIndex);
            if (endIndex < 0)
                endIndex = wsUrl.length();
            serverName = wsUrl.substring(startIndex, endIndex);
        }
    }

    @Override
    public List<Address> search(String text, double lat, double lon) {
        AutocompleteRequest autocompleteRequest = new AutocompleteRequest();

        autocompleteRequest.setSearchText(text);
        autocompleteRequest.setCorporateName(serverName);
        autocompleteRequest.setLanguage(AppPreferences.getHereMapAutocompleteLanguage());
        autocompleteRequest.setCityName(TerminalSettings.getMainCityName());
        autocompleteRequest.setFocusPoint(new GeoPoint(lat, lon));

        return client.autocomplete(autocompleteRequest);
    }

    @Override
    public List<Address> reverseGeocode(double lat, double lon) {
        ReverseRequest reverseRequest = new ReverseRequest();

        reverseRequest.setLanguage(AppPreferences.getHereMapAutocompleteLanguage());
        reverseRequest.setPoint(new GeoPoint(lat, lon));

        List<Address> list = client.reverse(reverseRequest);

        if (list != null)
            return list;

        return new ArrayList<>();
    }
}
