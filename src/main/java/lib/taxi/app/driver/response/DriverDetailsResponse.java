/*
 * Parses a details answer once in the constructor, and the getters only return what it read. A
 * missing orderTimeout becomes 0 and a missing selectionRequired becomes false.
 */
package lib.taxi.app.driver.response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * {"orderTimeout","selectionRequired","taxis":[TaxiInfo...]}
 */
public class DriverDetailsResponse {
    private final int orderTimeout;
    private final boolean selectionRequired;
    private final List<TaxiInfo> taxis = new ArrayList<>();

    public DriverDetailsResponse(JSONObject json) {
        orderTimeout = json.optInt("orderTimeout");
        selectionRequired = json.optBoolean("selectionRequired");
        JSONArray list = json.optJSONArray("taxis");
        // The null check in the loop condition means a missing taxis field leaves the list empty,
        // so getTaxis never returns null.
        for (int i = 0; list != null && i < list.length(); i++) {
            taxis.add(new TaxiInfo(list.optJSONObject(i)));
        }
    }

    public int getOrderTimeout() {
        return orderTimeout;
    }

    public boolean isSelectionRequired() {
        return selectionRequired;
    }

    public List<TaxiInfo> getTaxis() {
        return taxis;
    }
}
