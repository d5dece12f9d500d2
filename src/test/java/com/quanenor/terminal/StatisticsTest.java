package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.quanenor.terminal.activity.dialogs.NewOrderDialog;
import com.quanenor.terminal.activity.dialogs.PickupTimeDialog;
import com.quanenor.terminal.activity.dialogs.StatisticsDialog;
import com.quanenor.terminal.activity.dialogs.WhenEndDialog;
import com.quanenor.terminal.util.DateUtils;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The month's statistics, counted while the service runs and shown from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Takes the next offer. */
    private void take() throws InterruptedException {
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing(), 20000));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 4 && TaxiState.instance.getActiveOrder() != null, 10000));
    }

    /** The customer gets in; the server then asks when the ride ends, which the driver leaves unanswered. */
    private void customerInCar() throws InterruptedException {
        run.main.showCustomerInCarDialog(TaxiState.instance.getActiveOrderId());
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dialog(WhenEndDialog.class) != null, 10000));
        run.dialog(WhenEndDialog.class).dismiss();
    }

    /** Free: the order leaves the taxi. */
    private void free() throws InterruptedException {
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 2 && TaxiState.instance.getActiveOrder() == null, 10000));
    }

    @Test
    public void theMonthsTimeAndDistanceAreCountedAndShown() throws Exception {
        run = new TerminalRun(5770, 5771, 5780, "100017", "1234");
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("pref_key_show_statistics", true).commit();
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0).edit().putString("ShowCashRegister", "false").commit();
        // what earlier days of this month left
        SharedPreferences stats = run.app.getSharedPreferences("SharedPreferences_Statistics", Context.MODE_PRIVATE);
        stats.edit().putInt("pref_key_statistics_month", DateUtils.currentMonth())
                .putLong("pref_key_statistics_time", 3660).putFloat("pref_key_statistics_distance", 12.5f)
                .putLong("pref_key_statistics_time_busy", 1800).putFloat("pref_key_statistics_distance_busy", 5.25f).commit();
        run.start();

        run.click(run.main, R.id.fragment_start_statistics);
        assertTrue(run.dialogShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        run.saveDialog("statistics");
        assertEquals("1 hour 1 minute", text(dialog, R.id.dialog_statistics_time));
        assertEquals("12.50 km", text(dialog, R.id.dialog_statistics_distance));
        assertEquals("0 hours 30 minutes", text(dialog, R.id.dialog_statistics_time_busy));
        assertEquals("5.25 km", text(dialog, R.id.dialog_statistics_distance_busy));
        assertEquals("0", text(dialog, R.id.dialog_statistics_order_number));
        dialog.findViewById(R.id.dialog_statistics_close_btn).performClick();

        // signed in, the service counts the time on top of the month's
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        assertTrue(run.waitFor(() -> stats.getLong("pref_key_statistics_time", 0) >= 3665, 30000));
        assertEquals(1800, stats.getLong("pref_key_statistics_time_busy", 0));
        assertEquals(12.5f, stats.getFloat("pref_key_statistics_distance", 0), 0.001f);

        // an order taken, the customer in the car and the ride ended: counted in the month's orders
        run.moveTo(52.2300, 21.0100);
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        take();
        customerInCar();
        free();

        // the next order (due now: the server asks when the taxi can be there) the driver reports as a bad order with the
        // customer in the car is not counted
        take();
        assertTrue(run.waitFor(() -> run.dialog(PickupTimeDialog.class) != null, 10000));
        run.dialog(PickupTimeDialog.class).dismiss();
        customerInCar();
        run.main.reportBadOrder();
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 2 && TaxiState.instance.getActiveOrder() == null, 10000));

        // nor one that left before the ride (the taxi freed with no customer in the car)
        take();
        free();
        StatisticsDialog month = new StatisticsDialog(run.main);
        month.show();
        assertEquals("1", text(month, R.id.dialog_statistics_order_number));
    }
}
