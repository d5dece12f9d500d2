/*
 * Queries HERE services for address suggestions near a point and for the addresses around a
 * coordinate, and returns Address objects. search builds an autosuggest URL, fetches it with the
 * shared HttpUtil and parses the results array with parseSuggestions. reverseGeocode walks
 * Response, the first View and its Result array, parses them with parseReverseResults and sorts
 * the list complete-first with AddressCompletenessComparator. Both parsers flatten JSON into
 * HereResult holders, which are then wrapped in Address objects. Hosts and credentials are read
 * from AppPreferences on every call.
 */
package com.quanenor.terminal.util.geocoding.here;

import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.util.http.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HereGeocoderClient {

    private final HttpUtil httpFetcher = new HttpUtil();

    /**
     * Flat holder for one HERE result. Strings start empty, so fields absent from the JSON stay ""
     * and the isEmpty checks in the parsers and the comparator never meet null.
     */
    public static class HereResult {
        public double latitude;
        public double longitude;
        public String label;
        public String houseNumber;
        public String street;
        public String city;

        public HereResult() {
            latitude = 0.0;
            longitude = 0.0;
            label = "";
            houseNumber = "";
            street = "";
            city = "";
        }
    }

    /**
     * Splits results into two classes and sorts complete ones, with both street and house number
     * non-empty, before the rest; within a class compare returns 0. Because Collections.sort is
     * stable, [no number, complete A, complete B] becomes [A, B, no number], with A and B keeping
     * the service's order.
     */
    public static class AddressCompletenessComparator implements Comparator<HereResult> {
        @Override
        public int compare(HereResult o1, HereResult o2) {
            if (!o1.street.isEmpty() && !o1.houseNumber.isEmpty() &&
                    (o2.street.isEmpty() || o2.houseNumber.isEmpty())) {
                return -1;
            }

            if (!o2.street.isEmpty() && !o2.houseNumber.isEmpty() &&
                    (o1.street.isEmpty() || o1.houseNumber.isEmpty())) {
                return 1;
            }

            return 0;
        }
    }


    /**
     * Reads autosuggest entries, taking position as a [latitude, longitude] array, the title into
     * street and vicinity into city. An entry that throws, such as one without a position array,
     * is logged and skipped. houseNumber and label are never set here, so suggestions always leave
     * them empty.
     */
    protected List<HereResult> parseSuggestions(JSONArray results) {
        List<HereResult> list = new ArrayList<>();
        HereResult hereResult;
        JSONObject jsonObject;
        JSONArray locationArray;
        int i;

        for (i = 0; i < results.length(); i++) {
            try {
                hereResult = new HereResult();

                jsonObject = results.getJSONObject(i);
                locationArray = jsonObject.getJSONArray("position");

                hereResult.latitude = locationArray.getDouble(0);
                hereResult.longitude = locationArray.getDouble(1);


                // parenthesised parts of the title are dropped
                if (jsonObject.has("title")) {
                    // The non-greedy pattern removes each parenthesised group plus one following
                    // space, so "Main St (Old Town) 5" becomes "Main St 5".
                    hereResult.street = jsonObject.getString("title").replaceAll("\\(.*?\\) ?", "");
                }

                if (jsonObject.has("vicinity")) {
                    hereResult.city = jsonObject.getString("vicinity");
                }

                // An entry is kept only if neither coordinate is exactly 0 and a city was read.
                // Entries without vicinity are dropped, and so is any point lying exactly on the
                // equator or the prime meridian.
                if (hereResult.latitude != 0 && hereResult.longitude != 0) {
                    if (!hereResult.city.isEmpty()) {
                        list.add(hereResult);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Reads reverse-geocode entries from Location.Address and Location.DisplayPosition, whose keys
     * are capitalised. A missing Label, Street, HouseNumber or City key leaves the empty default.
     * A missing Location, Address or DisplayPosition throws, which logs and skips that entry.
     */
    protected List<HereResult> parseReverseResults(JSONArray results) {
        List<HereResult> list = new ArrayList<>();
        HereResult hereResult;
        JSONObject jsonObject;
        JSONObject locationObject;
        JSONObject addressObject;
        int i;

        for (i = 0; i < results.length(); i++) {
            try {
                hereResult = new HereResult();

                jsonObject = results.getJSONObject(i);

                locationObject = jsonObject.getJSONObject("Location");
                addressObject = locationObject.getJSONObject("Address");

                hereResult.latitude = locationObject.getJSONObject("DisplayPosition").getDouble("Latitude");
                hereResult.longitude = locationObject.getJSONObject("DisplayPosition").getDouble("Longitude");

                if (addressObject.has("Label")) {
                    hereResult.label = addressObject.getString("Label");
                }

                if (addressObject.has("Street")) {
                    hereResult.street = addressObject.getString("Street");
                }

                if (addressObject.has("HouseNumber")) {
                    hereResult.houseNumber = addressObject.getString("HouseNumber");
                }

                if (addressObject.has("City")) {
                    hereResult.city = addressObject.getString("City");
                }

                if (addressObject.has("PostalCode")) {
                    addressObject.getString("PostalCode");
                }

                // Same acceptance rule as for suggestions: non-zero coordinates and a non-empty
                // city.
                if (hereResult.latitude != 0 && hereResult.longitude != 0) {
                    if (!hereResult.city.isEmpty()) {
                        list.add(hereResult);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Returns null when the fetch returns null or when any exception occurs while parsing or
     * wrapping. Otherwise it returns a possibly empty list in the service's order. The at
     * parameter centres the query on lat,lon with 20000 as its third value, and the filter text is
     * URL-encoded as UTF-8.
     */
    public List<Address> search(String filter, double lat, double lon) {

        String url = null;
        try {
            url = AppPreferences.getHerePlacesHost() + "/places/v1/autosuggest?" +
                    "&app_id=" + AppPreferences.getHereApiId() +
                    "&app_code=" + AppPreferences.getHereApiCode() +
                    "&at=" + lat + "," + lon + ",20000" +
                    "&q="  + URLEncoder.encode(filter, "UTF-8") +
                    "&result_types=address" +
                    "&tf=plain";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String httpContent;
        JSONObject jsonMainObject;
        JSONArray jsonArrayResults;
        List<HereResult> resultList;
        List<Address> addressList;

        httpContent = httpFetcher.get(url);

        if (httpContent == null) {
            return null;
        }

        try {
            jsonMainObject = new JSONObject(httpContent);
            jsonArrayResults = jsonMainObject.getJSONArray("results");
            resultList = parseSuggestions(jsonArrayResults);
            addressList = new ArrayList<>();

            for (int j = 0; j < resultList.size(); j++) {
                Address address = new Address(resultList.get(j));
                addressList.add(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return addressList;
    }

    /**
     * Returns null on a null fetch or on any parse failure, including a response whose View array
     * is empty, because getJSONObject(0) then throws. Otherwise it returns the Address list
     * ordered complete-first. The prox parameter sends lat,lon with 100 as its third value.
     */
    public List<Address> reverseGeocode(double lat, double lon) {
        String url = AppPreferences.getHereReverseGeocoderHost() + "/6.2/reversegeocode.json?" +
                "&app_id=" + AppPreferences.getHereApiId() +
                "&app_code=" + AppPreferences.getHereApiCode() +
                "&gen=9&prox=" + lat + "," + lon + ",100" +
                "&mode=retrieveAddresses";
        String httpContent;
        JSONObject jsonMainObject;
        JSONObject jsonResponseObj;
        JSONArray jsonArrayResult;
        JSONArray jsonArrayResults;
        JSONObject jsonObjectView0;
        List<HereResult> resultList;
        List<Address> addressList;

        httpContent = httpFetcher.get(url);

        if (httpContent == null) {
            return null;
        }

        try {
            jsonMainObject = new JSONObject(httpContent);
            jsonResponseObj = jsonMainObject.getJSONObject("Response");
            jsonArrayResults = jsonResponseObj.getJSONArray("View");
            jsonObjectView0 = jsonArrayResults.getJSONObject(0);
            jsonArrayResult = jsonObjectView0.getJSONArray("Result");

            resultList = parseReverseResults(jsonArrayResult);
            Collections.sort(resultList, new AddressCompletenessComparator());
            addressList = new ArrayList<>();

            for (int j = 0; j < resultList.size(); j++) {
                Address address = new Address(resultList.get(j));
                addressList.add(address);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return addressList;
    }
}
