package com.quanenor.terminal.fare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.dialogs.NewOrderDialog;
import com.quanenor.terminal.types.TaximeterConfiguration.TaximeterSetupType;
import com.quanenor.terminal.util.FareCalculator;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.session.TaxiState;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The taximeter screen driven by GPS fixes, with order 5001's impulse tariff: start 8.00, 3.00 per km, impulses of 0.50. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    private void fix(double latitude) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(21.0);
        location.setSpeed(10);
        location.setTime(System.currentTimeMillis());
        // the app asks for a fix a second at most
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        run.idle();
    }

    private String shown() {
        return ((TextView) run.main.findViewById(R.id.fragment_taximeter_price)).getText().toString();
    }

    @Test
    public void countsTheFareFromGpsTicksWithPauseTariffExtraFeeAndDiscount() throws Exception {
        run = new TerminalRun(5300, 5301, 5400, "100017", "1234");
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("pref_key_taximeter_discount_enabled", true).commit();
        // no cash register: the order's end asks for no receipt
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE).edit().putString("ShowCashRegister", "false").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        fix(52.2300);
        // free in the Centre: the first offer is order 5001, which carries the impulse tariff; accepted, the taximeter reads it
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing(), 15000));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 4 && TaxiState.instance.getActiveOrder() != null
                && TaxiState.instance.getActiveOrder().orderId.orderId == 5001, 10000));
        assertEquals(TaximeterSetupType.IMPULSE, FareCalculator.getTariffType(TaxiState.instance.getTaximeterConfiguration()));

        run.main.showTaximeter();
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_taximeter_btn_start) != null, 5000));
        run.click(run.main, R.id.fragment_taximeter_btn_start);
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaximeter().isRunning, 5000));
        assertTrue(run.waitFor(() -> shown().equals(CurrencyFormat.formatMoney(8.0)), 5000));

        // 1.10 km at 3.00 per km: six impulses of 0.50
        fix(52.2399);
        assertTrue(shown(), run.waitFor(() -> shown().equals(CurrencyFormat.formatMoney(11.0)), 5000));
        run.save(run.main, "taximeter-running");

        run.click(run.main, R.id.fragment_taximeter_btn_pause);
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaximeter().isPaused, 5000));
        // paused: a further move is not charged
        fix(52.2499);
        run.waitFor(() -> false, 2000);
        assertEquals(CurrencyFormat.formatMoney(11.0), shown());

        // tariff 2 on resume: 1.10 km at 4.50 per km, ten impulses more
        run.click(run.main, R.id.fragment_taximeter_radio_t2);
        run.click(run.main, R.id.fragment_taximeter_btn_start);
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaximeter().isRunning, 5000));
        fix(52.2598);
        assertTrue(shown(), run.waitFor(() -> shown().equals(CurrencyFormat.formatMoney(16.0)), 5000));
        assertEquals(2, TaxiState.instance.getTaximeter().zoneCount);

        // an extra fee of 5 (the button shows on an impulse tariff), then 10 % off the whole fare
        assertTrue(run.main.findViewById(R.id.fragment_taximeter_extra).isShown());
        run.click(run.main, R.id.fragment_taximeter_extra);
        run.typeNumber("5");
        assertTrue(shown(), run.waitFor(() -> shown().equals(CurrencyFormat.formatMoney(21.0)), 5000));
        run.click(run.main, R.id.fragment_taximeter_btn_discount);
        run.typeNumber("10");
        assertTrue(shown(), run.waitFor(() -> shown().equals(CurrencyFormat.formatMoney(18.9)), 5000));

        // free: the state goes to the server and the ride ends
        run.click(run.main, R.id.fragment_taximeter_free_btn);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 2 && !TaxiState.instance.getTaximeter().isActive(), 10000));
        assertEquals(2, run.dispatch.stateOf(17));
    }
}
