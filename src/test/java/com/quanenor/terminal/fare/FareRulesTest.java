package com.quanenor.terminal.fare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.quanenor.terminal.service.taximeter.engine.ConfigurableCalculator;
import com.quanenor.terminal.service.taximeter.engine.SimpleCalculator;
import com.quanenor.terminal.service.taximeter.engine.SummaryCalculator;
import com.quanenor.terminal.service.taximeter.engine.TaximeterCalculator;
import com.quanenor.terminal.types.TaximeterConfiguration;
import com.quanenor.terminal.util.ChecksumValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The fare rules the taximeter rests on: each engine on a small track (start price, distance, waiting
 * time), tariff, discount, minimum price and extra fee; and the NIP checksum.
 */
@RunWith(RobolectricTestRunner.class)
public class FareRulesTest {

    /** Impulse tariff: start 8.00, impulses of 0.50; tariff 1: 3.00/km, 60.00/h; tariff 2: 4.50/km; time counts below 30 km/h. */
    static final String IMPULSE = "{\"setup\":{\"c\":1,\"j\":0.5,\"start_price\":8,\"speed_limit\":30},"
            + "\"tariffs\":[{\"value\":3,\"hour\":60,\"is_active\":true,\"id\":1},{\"value\":4.5,\"hour\":90,\"is_active\":true,\"id\":2}]}";
    /** Step tariff: 8.00 for the first 0.5 km or 60 s, then 1.00 a step of 0.2 km or 30 s. */
    static final String STEPS = "{\"version\":1,\"name\":\"City\",\"rows\":[{\"distance\":0.5,\"time\":60,\"charge\":8,\"repeat\":1},"
            + "{\"distance\":0.2,\"time\":30,\"charge\":1}]}";
    /** Web impulse tariff, the same figures as IMPULSE with four tariffs. */
    static final String WEB_IMPULSE = "{\"version\":2,\"name\":\"Web\",\"startPrice\":8,\"c\":1,\"j\":0.5,\"speedLimit\":30,"
            + "\"beginTime\":[22,0],\"endTime\":[6,0],\"tariff1\":{\"pricePerDistance\":3,\"pricePerTime\":60,\"active\":true,\"id\":1},"
            + "\"tariff2\":{\"pricePerDistance\":4.5,\"pricePerTime\":90,\"active\":true,\"id\":2},"
            + "\"tariff3\":{\"pricePerDistance\":3,\"pricePerTime\":60,\"active\":false,\"id\":3},"
            + "\"tariff4\":{\"pricePerDistance\":4.5,\"pricePerTime\":90,\"active\":false,\"id\":4}}";

    private static double price(TaximeterCalculator c) {
        return c.getState(true, false).price;
    }

    private static TaximeterCalculator started(TaximeterCalculator c, String tariff) {
        c.applyConfiguration(new TaximeterConfiguration(tariff));
        assertTrue(c.isReady());
        c.reset(false);
        return c;
    }

    @Test
    public void impulseEngineChargesDistanceAboveAndTimeBelowTheSpeedLimitInWholeImpulses() {
        TaximeterCalculator c = started(new SummaryCalculator(), IMPULSE);
        assertEquals(8.0, price(c), 0.001);
        c.accumulate(1.1, 50, 1);           // 3.30 of distance: six impulses
        assertEquals(11.0, price(c), 0.001);
        c.accumulate(0.3, 10, 45);          // standing in traffic: 0.75 of time, the distance is not charged
        assertEquals(12.0, price(c), 0.001);
        assertEquals(1.1, c.getState(true, false).distanceKm, 0.001);
        assertEquals(46, c.getState(true, false).tariffZone);

        c.addExtraFee(5);
        c.addExtraFee(4);                   // a fee replaces the earlier one
        assertEquals(16.0, price(c), 0.001);
        assertEquals(16.0, c.getState(true, false).waitingCharge, 0.001);

        c.setDiscountPercent(10, true);     // off the whole fare
        assertEquals(14.4, price(c), 0.001);
        c.setDiscountPercent(10, false);    // off all but the start price
        assertEquals(15.2, price(c), 0.001);
        assertEquals(16.0, c.getState(true, false).waitingCharge, 0.001);

        c.changeRate(2, 0, false, true);    // tariff 2 from the next kilometre on
        c.setDiscountPercent(0, true);
        c.accumulate(1.0, 50, 1);           // 4.50 more
        assertEquals(2, c.getState(true, false).zoneCount);
        assertEquals(20.5, price(c), 0.001);

        c.stop();
        assertEquals(0.0, price(c), 0.001);
    }

    @Test
    public void aStoppedRideEndsInTheFormatItBeganIn() {
        TaximeterCalculator c = started(new SummaryCalculator(), IMPULSE);
        c.stop();
        String end = c.getState(false, false).summary.getEnd();
        assertTrue(end, end.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void simpleEngineKeepsTheMinimumPrice() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_taximeter_min_price", "15").commit();
        TaximeterCalculator c = started(new SimpleCalculator(), IMPULSE);
        c.accumulate(2.0, 50, 0);           // 8 + 2 x 3 = 14: the minimum 15 applies
        assertEquals(15.0, price(c), 0.001);
        c.accumulate(1.0, 50, 60);          // 8 + 3 x 3 + 1 min x 60/h = 18
        assertEquals(18.0, price(c), 0.001);
        c.setDiscountPercent(10, true);
        assertEquals(16.2, price(c), 0.001);
        c.setDiscountPercent(30, true);     // 12.60 after the discount, still not below the minimum
        assertEquals(15.0, price(c), 0.001);
        assertEquals(0.0, c.getState(false, false).price, 0.001);   // no fare while idle
    }

    @Test
    public void configurableEngineRunsStepTariffs() {
        TaximeterCalculator c = new ConfigurableCalculator();
        assertFalse(c.isReady());
        started(c, STEPS);
        assertEquals(8.0, price(c), 0.001);
        c.accumulate(0.5, 36, 1);           // the first 0.5 km ends the start step
        assertEquals(9.0, price(c), 0.001);
        c.accumulate(0.2, 36, 1);
        assertEquals(10.0, price(c), 0.001);
        c.accumulate(0.3, 3, 30);           // at walking pace only time counts: one step of 30 s
        assertEquals(11.0, price(c), 0.001);
        assertEquals(0.7, c.getState(true, false).distanceKm, 0.001);
        c.addExtraFee(5);                   // the step engine adds fees up
        c.addExtraFee(1);
        assertEquals(17.0, price(c), 0.001);
        c.setDiscountPercent(10, true);
        assertEquals(15.3, price(c), 0.001);
        assertEquals(17.0, c.getState(true, false).waitingCharge, 0.001);
    }

    @Test
    public void configurableEngineRunsWebImpulseTariffs() {
        TaximeterCalculator c = started(new ConfigurableCalculator(), WEB_IMPULSE);
        assertEquals(8.0, price(c), 0.001);
        c.accumulate(1.1, 50, 1);
        assertEquals(11.0, price(c), 0.001);
        c.changeRate(2, 0, false, true);
        c.accumulate(1.0, 50, 1);
        assertEquals(15.5, price(c), 0.001);
        c.addExtraFee(2);
        c.setDiscountPercent(10, true);
        assertEquals(15.75, price(c), 0.001);
    }

    @Test
    public void nipChecksum() {
        assertTrue(ChecksumValidator.isValidChecksum("1234563218"));
        assertTrue(ChecksumValidator.isValidChecksum("5260250274"));
        assertFalse(ChecksumValidator.isValidChecksum("1234563219"));
        assertFalse(ChecksumValidator.isValidChecksum("123456321"));
        assertFalse(ChecksumValidator.isValidChecksum("12345632180"));
        // a sum of 10 modulo 11 has no check digit: never valid
        assertFalse(ChecksumValidator.isValidChecksum("0200000000"));
    }
}
