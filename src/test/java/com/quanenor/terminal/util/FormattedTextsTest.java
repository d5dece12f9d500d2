package com.quanenor.terminal.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quanenor.terminal.types.OrderAddressType;
import com.quanenor.terminal.types.OrderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The texts the app formats show their values: a distance, a speed and a multi-stop order's change. */
@RunWith(RobolectricTestRunner.class)
public class FormattedTextsTest {

    @Test
    public void distanceSpeedAndStopChangeShowTheirValues() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.5 km", DistanceFormatter.formatDistance(context, 1500));
        assertEquals("2.35 km", DistanceFormatter.formatDistanceTwoDecimals(context, 2345));
        assertEquals("50 km/h", DistanceFormatter.formatSpeed(context, 50));

        OrderType before = new OrderType();
        OrderType after = new OrderType();
        before.viaSimples.add(stop("Zlota 44", 1));
        after.viaSimples.add(stop("Zlota 44", 2));
        String where = before.viaSimples.get(0).getDisplayAddress();
        assertEquals(Collections.singletonList(where + ": stop number changed from 1 to 2"),
                before.getViaSimpleDifferences(context, after));
    }

    private static OrderAddressType stop(String street, int sequence) {
        OrderAddressType stop = new OrderAddressType();
        stop.addressId = 7;
        stop.street = street;
        stop.sequence = sequence;
        return stop;
    }
}
