/*
 * Computes the road length of a recorded track in metres. It sends the track's points as JSON to
 * the routing host's /trace_route endpoint, asking for auto costing with map_snap matching, and
 * reads trip.summary.length from the reply.
 */
package com.quanenor.terminal.util.route;

import com.quanenor.terminal.types.GeoPoint;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.http.HttpUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class RouteTracer {
    private final HttpUtil http = new HttpUtil();

    public double getRouteLength(ArrayList<GeoPoint> points){
        // Fewer than two points returns 0 without sending any request.
        if (points.size() < 2) return 0;
        StringBuilder shapeArray = new StringBuilder("[");
        for (int i = 0; i < points.size(); i++) {
            shapeArray.append("{");
            shapeArray.append("\"lat\":");
            shapeArray.append(points.get(i).latitude);
            shapeArray.append(",");
            shapeArray.append("\"lon\":");
            shapeArray.append(points.get(i).longitude);
            shapeArray.append(",");
            shapeArray.append("\"time\":");
            // Each point's time is sent as whole seconds, truncated from milliseconds: 12345 ms
            // becomes 12.
            shapeArray.append(points.get(i).time.getTime() / 1000);
            shapeArray.append("}");
            // A comma goes between objects but not after the last one, so the array stays valid
            // JSON.
            if (i < points.size()-1) shapeArray.append(",");
        }
        shapeArray.append("]");

        StringBuilder POST_PARAMS = new StringBuilder();
        POST_PARAMS.append("{");
        POST_PARAMS.append("\"shape\":").append(shapeArray);
        POST_PARAMS.append(",");
        POST_PARAMS.append("\"costing\":\"auto\"");
        POST_PARAMS.append(",");
        POST_PARAMS.append("\"shape_match\":\"map_snap\"");
        POST_PARAMS.append("}");

        try {
            // No token is sent, and postRequest picks HTTPS or HTTP from the prefix of the
            // configured host. A null result from a failed request fails to parse and ends in the
            // catch below.
            String route = http.postRequest(AppPreferences.getRoutingHost() + "/trace_route", POST_PARAMS.toString(),null);
            JSONObject jsonResponse = new JSONObject(route);
            JSONObject trip = jsonResponse.getJSONObject("trip");
            JSONObject summary = trip.getJSONObject("summary");
            double valeur = summary.getDouble("length");
            return valeur * 1000; // convert km to m
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns 0, just like a list that is too short, so a caller cannot tell
            // an error from a zero-length route. A reply of 2.5 km gives 2500.0.
            return 0;
        }
    }
}
