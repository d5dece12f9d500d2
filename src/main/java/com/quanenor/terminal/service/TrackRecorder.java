/*
 * Records the GPS track as a list of GeoPoints sampled from TaxiState every 5 s, and serves it
 * back trimmed and thinned. start clears the list and schedules the sampler, which skips any fix
 * at the same position as the last stored point. stop removes the sampler but keeps the points.
 * getRoute aligns the track to the active order's pickup point and thins it to at most 720 points.
 * getPoints selects a time window thinned to a given limit.
 */
package com.quanenor.terminal.service;

import android.location.Location;
import android.os.Handler;

import app.session.TaxiState;
import com.quanenor.terminal.types.GeoPoint;
import com.quanenor.terminal.types.OrderType;

import java.util.ArrayList;
import java.util.Date;

// TrackRecorder is a singleton, usable anywhere without holding an instance
public class TrackRecorder {

    private static TrackRecorder instance = null;
    /**
     * The first call creates the Handler field, so it must run on a thread that has a Looper.
     */
    public static TrackRecorder getInstance() {
        if (instance == null)
            instance = new TrackRecorder();

        return instance;
    }

    private final ArrayList<GeoPoint> points = new ArrayList<>();
    private final Handler handler = new Handler();
    private Runnable recordTask = null;


    public ArrayList<GeoPoint> getRoute() {
        // An empty track returns the live list itself. With no active order and at most 720
        // points, the live list is returned as well.
        if (points.isEmpty())
            return points;

        ArrayList<GeoPoint> route = points;

        // cut out part before the order's start point (points within 100m)
        OrderType order = TaxiState.instance.getActiveOrder();
        if (order != null) {
            GeoPoint resultDate = new GeoPoint(order.getFromLatitude(), order.getFromLongitude(), order.pickupDate);

            // The scan walks the points within 100 of the pickup and stops at the first one that
            // is farther than the current minimum. Example: distances 500, 80, 60, 70 give start
            // 3, the point after the closest one. If no point is within 100, start stays 0 and the
            // whole track is kept.
            int start = 0;
            double min_dist = points.get(start).distanceTo(resultDate);
            for (int i = 0; i < points.size(); i++) {
                double dist = points.get(i).distanceTo(resultDate);
                if (dist < 100.0) {
                    if (dist > min_dist) {
                        // distance grows again, start from this point
                        start = i;
                        break;
                    }
                    start = i;
                    min_dist = dist;
                }
            }

            route = new ArrayList<>();
            // The pickup point, stamped with the order's pickupDate, is added first, so the route
            // always begins at the pickup.
            route.add(resultDate);
            for (int i = start; i < points.size(); i++) {
                route.add(points.get(i));
            }
        }

        if (route.size() > 720) {
            // deduct, skip some points
            ArrayList<GeoPoint> dPoints = new ArrayList<>();
            // Keeps every skip_modulo-th point. For example, 1500 points give 1500/720+1 = 3, so
            // indices 0, 3, 6 and onward keep 500 points, always including the first.
            int skip_modulo = (route.size() / 720) + 1;
            for (int i = 0; i < route.size(); i += skip_modulo) {
                dPoints.add(route.get(i));
            }
            route = dPoints;
        }

        return route;
    }

    public ArrayList<GeoPoint> getPoints(Date start, Date end, int limit) {
        if (points.isEmpty())
            return points;

        // collect points between start and end (exclusive)
        ArrayList<GeoPoint> sub_points = new ArrayList<>();
        for (GeoPoint p : points) {
            // Both bounds are exclusive, so a point stamped exactly at start or end is dropped.
            if (p.time.after(start) && p.time.before(end))
                sub_points.add(p);
        }
        if (sub_points.size() > limit) {
            // deduct, skip some points
            ArrayList<GeoPoint> dPoints = new ArrayList<>();
            // Same thinning as in getRoute, and limit must be above 0. For example, 200 points
            // with limit 50 give step 5 and keep 40 points.
            int skip_modulo = (sub_points.size() / limit) + 1;
            for (int i = 0; i < sub_points.size(); i += skip_modulo) {
                dPoints.add(sub_points.get(i));
            }
            sub_points = dPoints;
        }

        return sub_points;
    }

    public boolean isRecording() {
        return recordTask != null;
    }

    public void start() {
        if (recordTask != null)
            return; // already recording

        points.clear();

        recordTask = new Runnable() {
            @Override
            public void run() {
                TaxiState t = TaxiState.instance;
                Location l = t.getLocation();
                if (l != null) {
                    GeoPoint newPoint = new GeoPoint(l.getLatitude(), l.getLongitude(), new Date());

                    // add point if it differs from the last added point -> save memory by not recording same location
                    if (points.isEmpty() || !points.get(points.size() - 1).isSamePosition(newPoint)) {
                        points.add(newPoint);
                        String m = "add point ts:" + newPoint.time + " lat:" + newPoint.latitude + " lng:" + newPoint.longitude;
                    }
                }

                handler.postDelayed(this, 5 * 1000); // record point each 5s
            }
        };
        handler.postDelayed(recordTask, 1000); // first recording after 1s
    }

    public void stop() {
        if (recordTask != null) {
            handler.removeCallbacks(recordTask);
            recordTask = null;
        }
    }


    private TrackRecorder() {}
}
