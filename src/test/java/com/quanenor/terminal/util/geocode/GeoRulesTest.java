package com.quanenor.terminal.util.geocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.types.GeoPoint;
import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.util.geocoding.provider.GoogleAddressProvider;
import com.quanenor.terminal.util.geocoding.provider.HereAddressProvider;
import com.quanenor.terminal.util.geocoding.provider.LocalAddressProvider;
import com.quanenor.terminal.util.geocoding.provider.WebServiceAddressProvider;
import com.quanenor.terminal.util.route.RouteTracer;

import geo.GeoServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The rules the address and route jobs rest on: which provider a setting picks, how each provider's answer is read, a track's length. */
@RunWith(RobolectricTestRunner.class)
public class GeoRulesTest {

    private GeoServer geo;

    @After
    public void stop() {
        if (geo != null) geo.stop();
    }

    @Test
    public void theSettingPicksTheProviderAndAnythingElseIsHere() {
        assertTrue(new GeocoderFacade("QUANENOR").provider instanceof WebServiceAddressProvider);
        assertTrue(new GeocoderFacade("GOOGLE").provider instanceof GoogleAddressProvider);
        assertTrue(new GeocoderFacade("PELIAS").provider instanceof LocalAddressProvider);
        assertTrue(new GeocoderFacade("HERE").provider instanceof HereAddressProvider);
        assertTrue(new GeocoderFacade("OSM").provider instanceof HereAddressProvider);
    }

    /** Each provider's answer from the stand-in becomes the same address: search by the typed text, reverse by the nearest point. */
    @Test
    public void eachProvidersAnswerIsReadIntoAnAddress() throws Exception {
        for (String provider : new String[]{"QUANENOR", "HERE", "PELIAS", "GOOGLE"}) {
            if (geo != null) geo.stop();
            geo = TerminalRun.startGeo(RuntimeEnvironment.getApplication(), 0, provider);
            GeocoderFacade facade = new GeocoderFacade(provider);

            List<Address> found = facade.search("Zlota 4", 52.23, 21.01);
            if (provider.equals("GOOGLE")) {
                assertEquals(provider, 0, found.size()); // Google gives reverse geocoding only
            } else {
                assertEquals(provider, 1, found.size());
                assertEquals(provider, "Zlota 44, Warszawa", found.get(0).toString());
                assertEquals(provider, 52.2305, found.get(0).latitude, 1e-9);
                assertEquals(provider, 21.0010, found.get(0).longitude, 1e-9);
            }

            Address here = facade.reverse(52.2291, 21.0119).get(0);
            assertEquals(provider, "Marszalkowska", here.getStreet());
            assertEquals(provider, "100", here.getHouseNumber());
            assertEquals(provider, "Warszawa", here.city);
            assertEquals(provider, 52.2290, here.latitude, 1e-9);
        }
    }

    @Test
    public void theRouteLengthIsTheRoutersKilometresInMetresAlongTheTrack() throws Exception {
        geo = TerminalRun.startGeo(RuntimeEnvironment.getApplication(), 0, "QUANENOR");
        ArrayList<GeoPoint> track = new ArrayList<>();
        track.add(new GeoPoint(52.2305, 21.0010, new Date(1000)));
        assertEquals(0, new RouteTracer().getRouteLength(track), 0);
        // 0.01 degree of latitude north, then 0.01 degree of longitude east at 52.24 N
        track.add(new GeoPoint(52.2405, 21.0010, new Date(6000)));
        track.add(new GeoPoint(52.2405, 21.0110, new Date(11000)));
        assertEquals(1112 + 681, new RouteTracer().getRouteLength(track), 3);
    }
}
