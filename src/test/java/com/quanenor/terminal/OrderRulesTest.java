/*
 * Checks three pieces of logic directly, with no terminal connected: message filtering in
 * TaxiState, the signed countdown text from DateUtils, and ViaWaitTimer's reaction to location
 * changes. The filter and timer tests write into the shared TaxiState.instance, replacing its
 * pending messages or location before reading.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import app.session.TaxiState;

import com.quanenor.terminal.service.ViaWaitTimer;
import com.quanenor.terminal.types.Slot;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the order jobs rest on: reject reasons, the pickup countdown, the via waiting distance band. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    /**
     * The from field carries the id and the to field the type; the filter test reads the type back
     * from to.
     */
    private static Slot slot(int id, int type) {
        Slot s = new Slot();
        s.from = id;
        s.to = type;
        s.label = "r" + id;
        return s;
    }

    @Test
    public void offerRejectReasonsAreTheTypes0_5_7_9_11() {
        List<Slot> all = new ArrayList<>();
        // Thirteen slots, one for each type from 0 to 12, so each type passes through the filter
        // once.
        for (int type = 0; type <= 12; type++) all.add(slot(100 + type, type));
        TaxiState.instance.setPendingMessages(all);
        List<Integer> reject = new ArrayList<>();
        for (Slot s : TaxiState.instance.filterMessages(0)) reject.add(s.to);
        // List equality also checks order, so the filter must keep the insertion order.
        assertEquals(List.of(0, 5, 7, 9, 11), reject);
    }

    @Test
    public void pickupCountdownShowsSecondsUnderAMinuteThenMinutes() {
        assertEquals("45 s", DateUtils.formatSignedMinutes(45));
        assertEquals("-45 s", DateUtils.formatSignedMinutes(-45));
        // 150 seconds is 2.5 minutes and must print as 3 min; the sign is kept in both units.
        assertEquals("3 min", DateUtils.formatSignedMinutes(150));
        assertEquals("-3 min", DateUtils.formatSignedMinutes(-150));
    }

    private static Location at(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    @Test
    public void viaWaitingStopsOnlyWhenTheTaxiLeavesTheDistanceBand() throws Exception {
        ViaType via = new ViaType();
        via.latitude = 52.2300;
        via.longitude = 21.0100;
        // The second argument is the distance limit; the two positions below lie on either side of
        // it.
        ViaWaitTimer timer = new ViaWaitTimer(via, 0.5);
        TaxiState.instance.setLocation(at(52.2320, 21.0100), true); // about 220 m away: still waiting
        timer.start();
        // The sleeps give the timer's own checks time to see each location.
        Thread.sleep(2500);
        assertFalse(stopped(timer));
        TaxiState.instance.setLocation(at(52.2400, 21.0100), true); // about 1.1 km away: the wait ends
        Thread.sleep(2500);
        assertTrue(stopped(timer));
    }

    private static boolean stopped(ViaWaitTimer timer) throws Exception {
        // endDate is private and read by reflection; null means the wait is still running.
        java.lang.reflect.Field end = ViaWaitTimer.class.getDeclaredField("endDate");
        end.setAccessible(true);
        return end.get(timer) != null;
    }
}
