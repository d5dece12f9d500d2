/*
 * Queries a remote geocoding HTTP API for address autocompletion and reverse geocoding, and turns
 * the features in its reply into Place objects. Each public lookup builds a query string, prefixes
 * it with the host from AppPreferences plus "/v1/", downloads the body with fetchUrl, then passes
 * the "features" array to parsePlaces. A failure at any step becomes a null result rather than an
 * exception: a network error, an unparsable body or one malformed feature. The instance keeps no
 * state between calls, and each fetch opens and shuts down its own HTTP client.
 */
package com.quanenor.terminal.util.geocoder.mapzen;

import com.quanenor.terminal.util.AppPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MapzenGeocoder {

    /**
     * Holds one parsed feature. Fields missing from the response stay at 0 or the empty string, so
     * callers never see null in them.
     */
    public static class Place {
        public double lat = 0;
        public double lon = 0;
        public String name = "";
        public String housenumber = "";
        public String street = "";
        public String county = "";
        public String locality = "";
        public String label = "";
    }

    public static class AutocompleteResult {
        public ArrayList<Place> places = new ArrayList<Place>();
    }

    public static class ReverseResult {
        public ArrayList<Place> places = new ArrayList<Place>();
    }

    private String normalizeQuery(String query) {
        // Moves the first number-like token (e.g. a house number) to the beginning of the query

        String prefix = null;
        // The pattern needs whitespace before the digits, so a query that already starts with a
        // number, such as "12 Main St", finds no match and passes through unchanged.
        Pattern p = Pattern.compile("[\\s]+[\\d]+[a-zA-Z0-9_\\-/]*");
        Matcher m = p.matcher(query);
        boolean b = m.find();
        if (b) {
            prefix = m.group();
        }

        // replaceFirst uses the same pattern as find, so it removes exactly the token saved in
        // prefix. For "Main St 12b, Oslo" the prefix is " 12b" and the stripped text is "Main St,
        // Oslo". The result is " 12b Main St, Oslo", which keeps the matched leading whitespace.
        String strippedQuery = query.replaceFirst("[\\s]+[\\d]+[a-zA-Z0-9_\\-/]*", "");
        if (prefix != null) {
            strippedQuery = prefix + " " + strippedQuery;
        }

        if (strippedQuery.contains(",")) {

        }


        return strippedQuery;
    }

    private String encodeParam(String value) {
        try {
            // Every Java platform must support UTF-8, so the catch only turns the checked
            // exception into an unchecked one. Spaces are encoded as "+".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }


    /**
     * Each feature must have geometry.coordinates, properties and a "source" property, or a getter
     * throws. The whole list is then discarded and null is returned, even if earlier features
     * parsed.
     */
    private ArrayList<Place> parsePlaces(JSONArray features) {
        ArrayList<Place> res = new ArrayList<Place>();
        try {
            for (int i = 0; i < features.length(); i++) {
                Place place = new Place();

                JSONObject featureObj = features.getJSONObject(i);
                JSONObject geometryObj = featureObj.getJSONObject("geometry");
                JSONArray coords = geometryObj.getJSONArray("coordinates");
                // GeoJSON stores positions as [longitude, latitude], hence index 1 for lat and 0
                // for lon. Any other array length leaves both at 0.
                if (coords.length() == 2) {
                    place.lat = coords.getDouble(1);
                    place.lon = coords.getDouble(0);
                }
                JSONObject propertiesObj = featureObj.getJSONObject("properties");

                String source = propertiesObj.getString("source");

                if (propertiesObj.has("name")) {
                    place.name = propertiesObj.getString("name");
                }
                if (propertiesObj.has("housenumber")) {
                    place.housenumber = propertiesObj.getString("housenumber");
                }
                if (propertiesObj.has("street")) {
                    place.street = propertiesObj.getString("street");
                }
                if (propertiesObj.has("postalcode")) {
                    propertiesObj.getString("postalcode");
                }
                if (propertiesObj.has("county")) {
                    place.county = propertiesObj.getString("county");
                }
                if (propertiesObj.has("country")) {
                    propertiesObj.getString("country");
                }
                if (propertiesObj.has("region")) {
                    propertiesObj.getString("region");
                }
                // A village value is used only when no locality is present.
                if (propertiesObj.has("locality")) {
                    place.locality = propertiesObj.getString("locality");
                } else if (propertiesObj.has("village")) {
                    place.locality = propertiesObj.getString("village");
                }
                if (propertiesObj.has("neighbourhood")) {
                    propertiesObj.getString("neighbourhood");
                }
                if (propertiesObj.has("label")) {
                    place.label = propertiesObj.getString("label");
                }
                res.add(place);

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return res;
    }

    /**
     * The query is URL-encoded before it is inserted into the URL.
     * Returns null on network failure, an unparsable body or a bad feature.
     */
    public AutocompleteResult autocomplete(String query, double clat, double clon) {
        // The coordinates are appended through plain double-to-string conversion; only the text
        // part goes through encodeParam.
        String urlParams = "autocomplete?text=" + encodeParam(normalizeQuery(query)) + "&focus.point.lat=" + clat
                + "&focus.point.lon=" + clon + "&source=osm&layers=address,venue&api_key=YOUR_MAPZEN_API_KEY";
        String mapzenURL = AppPreferences.getMapzenHost() + "/v1/" + urlParams;

        String data = fetchUrl(mapzenURL, null);

        if (data == null) return null;

        try {

            JSONObject jobj = new JSONObject(data);

            AutocompleteResult ar = new AutocompleteResult();
            ArrayList<Place> places = parsePlaces(jobj.getJSONArray("features"));
            // parsePlaces signals a bad feature with null, which falls through to the final return
            // null. An empty features array still yields a result with an empty list.
            if (places != null) {
                ar.places = places;
                return ar;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }


    /**
     * Issues a GET for setUrl and returns the response body as a string. It returns null when the
     * request fails with an I/O error or the response has no entity. The body is returned whatever
     * the HTTP status code.
     */
    public String fetchUrl(String setUrl, String postData) {

        HttpClient client = new DefaultHttpClient();

        try {
            // Spaces are the only characters escaped here. Text from encodeParam already contains
            // none, so this affects only the unescaped parts of the URL.
            String encodedUrl = setUrl.replace(" ", "%20");

            HttpGet get = new HttpGet(encodedUrl);

            get.setHeader("Accept", "application/json");
            get.setHeader("Content-type", "application/json");

            HttpResponse response = client.execute(get);
            HttpEntity resEntity = response.getEntity();
            String text = null;
            if (resEntity != null) {

                text = EntityUtils.toString(resEntity);
                resEntity.consumeContent();

                return text;
            }
        } catch (SSLException sslex) {
            sslex.printStackTrace();
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection manager is shut down on every path, including the early return of the
            // body and exceptions that are not caught here.
            client.getConnectionManager().shutdown();
        }

        return null;

    }


    public ReverseResult reverseGeocode(double lat, double lon) {
        // size=1 and layers=address ask the service for a single address match. Null handling is
        // the same as in autocomplete.
        String urlParams = "reverse?&point.lat=" + lat + "&point.lon=" + lon + "&source=osm&layers=address&size=1&api_key=YOUR_MAPZEN_API_KEY";
        String mapzenURL = AppPreferences.getMapzenHost() + "/v1/" + urlParams;

        String debugMsg = "reverseGeocoding:" + urlParams;

        String data = fetchUrl(mapzenURL, null);

        if (data == null) return null;

        String debugResult = "result:" + data;

        try {

            JSONObject jobj = new JSONObject(data);

            ReverseResult ar = new ReverseResult();
            ArrayList<Place> places = parsePlaces(jobj.getJSONArray("features"));
            if (places != null) {
                ar.places = places;
                return ar;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }


}
