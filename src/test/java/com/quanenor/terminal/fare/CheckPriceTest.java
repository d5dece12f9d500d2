/*
 * Takes an order in a connected session, opens the set-price dialog and, from it, the check-price
 * dialog. It picks a destination from the address search and asks for a route estimate. Setting
 * that estimate must reach run.dispatch as the order's price, formatted the same way it was shown,
 * and must leave the trip distance near 980 m. A geocoding server started alongside is stopped in
 * @After together with the session.
 */
package com.quanenor.terminal.fare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.dialogs.CheckPriceDialog;
import com.quanenor.terminal.activity.dialogs.NewOrderDialog;

import app.session.TaxiState;

import geo.GeoServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Check price: from the taxi's geocoded position to a searched address, the server's route estimate is shown and set as the price. */
@RunWith(RobolectricTestRunner.class)
public class CheckPriceTest {

    private TerminalRun run;
    private GeoServer geo;

    @After
    public void stop() {
        // Each is checked for null, since a failure before its start leaves the field unset.
        if (run != null) run.stop();
        if (geo != null) geo.stop();
    }

    @Test
    public void theServersRouteEstimateIsShownAndSetAsThePrice() throws Exception {
        run = new TerminalRun(0, 0, 0, "100017", "1234");
        android.preference.PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_driver_service_address", "").commit();
        geo = TerminalRun.startGeo(run.app, 0, "QUANENOR");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        run.moveTo(52.2291, 21.0119);
        // free: the driver takes the order the server offers
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing(), 30000));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 4 && TaxiState.instance.getActiveOrder() != null, 10000));
        // The order id is taken now, while the order is active, and is used later to read its
        // price from run.dispatch.
        long order = TaxiState.instance.getActiveOrderId().orderId;

        run.main.showSetOrderPriceDialog();
        run.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_set_order_price_check_price_btn).performClick();
        CheckPriceDialog check = run.dialog(CheckPriceDialog.class);
        TextView start = check.findViewById(R.id.dialog_check_price_start_address_et);
        // The start address comes from geocoding the position given to moveTo, so it fills in
        // asynchronously.
        assertTrue(run.waitFor(() -> start.getText().toString().startsWith("Marszalkowska 100"), 10000));
        check.findViewById(R.id.dialog_check_price_end_address_et).performClick();
        run.idle();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.dialog_enter_destination_address_et)).setText("nowy swiat 6");
        ListView list = search.findViewById(R.id.dialog_enter_destination_expanded_lv);
        // Exactly one suggestion must appear before it is clicked.
        assertTrue(run.waitFor(() -> list.getChildCount() == 1, 10000));
        list.getChildAt(0).findViewById(R.id.adapter_item_places_auto_complete_container).performClick();
        run.idle();
        // Confirms the address-search dialog once the suggestion has been picked.
        run.confirmDialog();

        check.findViewById(R.id.dialog_check_price_check_btn).performClick();
        TextView price = check.findViewById(R.id.dialog_check_price_price_tv);
        assertTrue(run.waitFor(() -> price.getText().length() > 0, 10000));
        check.findViewById(R.id.dialog_check_price_set_btn).performClick();
        // The wait ends once the first element of priceOf is positive, meaning a price has been
        // recorded for the order.
        assertTrue(run.waitFor(() -> run.dispatch.priceOf(order)[0] > 0, 10000));
        // Formatting the recorded price with CurrencyFormat must give exactly the text the dialog
        // showed.
        assertEquals(price.getText().toString(), com.quanenor.terminal.util.display.CurrencyFormat.formatMoney(run.dispatch.priceOf(order)[0]));
        assertEquals(980, TaxiState.instance.getDistanceMeters(), 20);   // about 1 km, kept in m for the bill
    }
}
