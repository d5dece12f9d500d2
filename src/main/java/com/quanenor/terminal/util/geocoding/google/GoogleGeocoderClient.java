/*
 * Reverse-geocodes a coordinate pair through the Google geocoding JSON endpoint on the host taken
 * from AppPreferences. reverseGeocode fetches the response, passes its results array to
 * parseResults, which flattens each entry into a GoogleResult, and then wraps each GoogleResult in
 * an Address. The shared HttpUtil instance is the only state kept between calls.
 */
package com.quanenor.terminal.util.geocoding.google;

import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleGeocoderClient {

    private final HttpUtil httpFetcher = new HttpUtil();

    /**
     * Flat holder for one parsed result. Its strings start empty rather than null, so a component
     * missing from the response leaves "" in that field.
     */
    public static class GoogleResult {
        public double latitude;
        public double longitude;
        public String formattedAddress;
        public String streetNumber;
        public String route;
        public String locality;

        public GoogleResult() {
            latitude = 0.0;
            longitude = 0.0;
            formattedAddress = "";
            streetNumber = "";
            route = "";
            locality = "";
        }
    }

    /**
     * Builds one GoogleResult per entry of the results array. A missing key or a wrong type in an
     * entry throws inside the try and drops only that entry. The returned list can therefore be
     * shorter than the input, and it is empty, not null, for an empty array.
     */
    private List<GoogleResult> parseResults(JSONArray results) {
        List<GoogleResult> list = new ArrayList<>();
        GoogleResult googleResult;
        JSONObject locationObject;
        JSONArray addressComponentsJSONArray;
        JSONArray addressComponentTypesJSONArray;
        int i;
        int j;

        for (i = 0; i < results.length(); i++) {
            try {
                googleResult = new GoogleResult();
                addressComponentsJSONArray = results.getJSONObject(i).getJSONArray("address_components");
                locationObject = results.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");
                results.getJSONObject(i).getJSONArray("types");

                googleResult.formattedAddress = results.getJSONObject(i).getString("formatted_address");
                googleResult.latitude = locationObject.getDouble("lat");
                googleResult.longitude = locationObject.getDouble("lng");

                // Each component's long_name is copied into every field whose type tag matches.
                // When several components share a tag, the last one wins: two components tagged
                // locality leave the second one's name.
                for (j = 0; j < addressComponentsJSONArray.length(); j++) {
                    String longName = addressComponentsJSONArray.getJSONObject(j).getString("long_name");
                    addressComponentsJSONArray.getJSONObject(j).getString("short_name");
                    addressComponentTypesJSONArray = addressComponentsJSONArray.getJSONObject(j).getJSONArray("types");

                    for (int k = 0; k < addressComponentTypesJSONArray.length(); k++) {
                        String type = addressComponentTypesJSONArray.getString(k);

                        if (type.compareTo("street_number") == 0) {
                            googleResult.streetNumber = longName;
                        }

                        if (type.compareTo("route") == 0) {
                            googleResult.route = longName;
                        }

                        if (type.compareTo("locality") == 0) {
                            googleResult.locality = longName;
                        }

                        type.compareTo("postal_code");

                    }
                }

                list.add(googleResult);

            } catch (Exception e) {
                // malformed results are skipped
            }
        }

        return list;
    }

    /**
     * Returns null when the HTTP fetch yields null. Returns the Address list as soon as one
     * attempt produces at least one entry. Returns null after three attempts that each end with an
     * empty list or an exception.
     */
    public List<com.quanenor.terminal.util.geocoder.model.Address> reverseGeocode(double latitude, double longitude) {
        String url = AppPreferences.getGoogleGeocoderHost() + "/maps/api/geocode/json?latlng=" + latitude + "," + longitude;

        String httpContent;
        JSONObject jsonMainObject;
        JSONArray jsonArrayResults;
        List<GoogleResult> resultList;
        List<com.quanenor.terminal.util.geocoder.model.Address> addressList;

        // A parse failure or zero usable results moves on to the next of up to three attempts,
        // while a null fetch ends the method at once.
        for (int i = 0; i <3; i++) {
            httpContent = httpFetcher.get(url);

            if (httpContent == null) {
                return null;
            }

            try {
                jsonMainObject = new JSONObject(httpContent);
                jsonArrayResults = jsonMainObject.getJSONArray("results");
                resultList = parseResults(jsonArrayResults);

                addressList = new ArrayList<>();

                for (int j=0; j<resultList.size(); j++) {
                    com.quanenor.terminal.util.geocoder.model.Address address = new com.quanenor.terminal.util.geocoder.model.Address(resultList.get(j));
                    addressList.add(address);
                }

                if (addressList.size() != 0) {
                    return addressList;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
