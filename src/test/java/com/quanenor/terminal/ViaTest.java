package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.session.TaxiState;

import com.quanenor.terminal.activity.dialogs.CustomerConfirmDialog;
import com.quanenor.terminal.activity.dialogs.NewOrderDialog;
import com.quanenor.terminal.activity.dialogs.ViaFinishDialog;
import com.quanenor.terminal.activity.dialogs.ViaPassengerDialog;
import com.quanenor.terminal.activity.dialogs.ViaPassengersDialog;
import com.quanenor.terminal.activity.dialogs.ViaStartEndDialog;
import com.quanenor.terminal.activity.others.ViaView;
import com.quanenor.terminal.activity.others.datetimepicker.DateTimePicker;

import geo.GeoServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.function.Predicate;

/** A multi-stop order (5008, from the airport) from the offer through its start, first stop and passengers to its end. */
@RunWith(RobolectricTestRunner.class)
public class ViaTest {

    private TerminalRun run;
    private GeoServer geo;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (geo != null) geo.stop();
    }

    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            View f = find(((ViewGroup) v).getChildAt(k), p);
            if (f != null) return f;
        }
        return null;
    }

    /** The button of the stop shown with this address, when the button shows. */
    private View stop(String address, int button) {
        View via = find(run.main.getWindow().getDecorView(), v -> v instanceof ViaView && v.findViewById(button).isShown()
                && ((TextView) v.findViewById(R.id.via_address_tv)).getText().toString().startsWith(address));
        return via == null ? null : via.findViewById(button);
    }

    private Map<String, Object> server(boolean passengers, long id) {
        return run.dispatch.viasOf(5008, passengers).stream().filter(v -> v.get("id").equals(id)).findFirst().orElse(null);
    }

    /** Picks the date on the dialog's picker and presses its button (under Robolectric the pickers start in 1970). */
    private void now(Dialog d, int picker, int button) throws Exception {
        ((DateTimePicker) d.findViewById(picker)).setDate(new Date());
        d.findViewById(button).performClick();
        run.idle();
    }

    @Test
    public void multiStopOrderGoesStopByStopToTheServer() throws Exception {
        run = new TerminalRun(0, 0, 0, "100017", "1234");
        geo = TerminalRun.startGeo(run.app, 0, "QUANENOR");
        android.preference.PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_via_finish_max_distance_limit", "1").commit();
        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=52.21,21.02")).setPackage("com.google.android.apps.maps");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.android.apps.maps";
        info.activityInfo.name = "Maps";
        shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(maps, info);
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        // free at the airport: the server offers the shuttle from there, the driver takes it and sees its stops
        for (int k = 0; k < 10 && run.dispatch.areaOf(17) != 4; k++) {   // until the app listens to the GPS and reports the fix
            run.moveTo(52.1672, 20.9679);
            run.waitFor(() -> run.dispatch.areaOf(17) == 4, 2000);
        }
        assertEquals(4, run.dispatch.areaOf(17));
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing(), 30000));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> stop("Pulawska 20", R.id.via_address_tv) != null, 10000));
        run.save(run.main, "via-order");
        find(run.main.getWindow().getDecorView(), v -> v.getId() == R.id.via_passenger_phone_iv && v.isShown()).performClick();
        assertEquals("tel:%2B48%20600%20100%20200", shadowOf(run.app).getNextStartedActivity().getDataString());   // Anna's phone

        // start: where the taxi is, now; the server puts it first in the route and the first stop opens
        run.click(run.main, R.id.order_details_via_start_btn);
        ViaStartEndDialog start = run.dialog(ViaStartEndDialog.class);
        assertTrue(run.waitFor(() -> start.findViewById(R.id.dialog_via_start_end_next_btn).isShown(), 10000));
        start.findViewById(R.id.dialog_via_start_end_next_btn).performClick();
        now(start, R.id.dialog_via_start_end_date_dtp, R.id.dialog_via_start_end_save_btn);
        assertTrue(run.waitFor(() -> stop("Zwirki i Wigury 1", R.id.via_finish_btn) != null, 10000));
        assertEquals(1, run.dispatch.viasOf(5008, false).stream().filter(v -> v.get("kind").equals(1) && v.get("number").equals(0)).count());

        // first stop: the wait counter runs, then finished with 0 km, arrival now and the minutes waited
        stop("Zwirki i Wigury 1", R.id.via_start_waiting_btn).performClick();
        assertTrue(TaxiState.instance.findViaState(TaxiState.instance.getActiveOrder().findViaById(501)) != null);
        stop("Zwirki i Wigury 1", R.id.via_finish_btn).performClick();
        run.idle();
        ViaFinishDialog finish = run.dialog(ViaFinishDialog.class);
        assertTrue(run.waitFor(() -> finish.findViewById(R.id.dialog_via_finish_next_btn).isShown(), 10000));
        run.typeNumber(finish.findViewById(R.id.dialog_enter_price_keyboard), "0");
        finish.findViewById(R.id.dialog_via_finish_next_btn).performClick();
        now(finish, R.id.dialog_via_finish_arrived_dtp, R.id.dialog_via_finish_next_btn);
        finish.findViewById(R.id.dialog_via_finish_save_btn).performClick();
        assertTrue(run.waitFor(() -> ((Number) server(false, 501L).getOrDefault("plannedDate", 0L)).longValue() > 0, 10000));

        // the next stop opens: 5.95 km away it cannot be finished (limit 1 km); its navigation goes to the stop itself
        assertTrue(run.waitFor(() -> stop("Pulawska 20", R.id.via_finish_btn) != null, 10000));
        stop("Pulawska 20", R.id.via_finish_btn).performClick();
        run.idle();
        String tooFar = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_content)).getText().toString();
        assertTrue(tooFar, tooFar.contains("5.95"));
        run.confirmDialog();
        stop("Pulawska 20", R.id.via_navigate_btn).performClick();
        run.idle();
        assertEquals("google.navigation:q=52.21,21.02", shadowOf(run.main).getNextStartedActivity().getDataString());

        // passengers: Anna gets on at the first stop, then off at the second with a code she confirms
        run.click(run.main, R.id.order_details_via_passengers_btn);
        ViaPassengersDialog list = run.dialog(ViaPassengersDialog.class);
        ListView rows = list.findViewById(R.id.dialog_via_passengers_listview);
        shadowOf(rows).populateItems();
        rows.getChildAt(0).findViewById(R.id.adapter_item_via_passenger_enter_btn).performClick();
        now(run.dialog(ViaPassengerDialog.class), R.id.dialog_via_passenger_date_dtp, R.id.dialog_via_passenger_save_btn);
        // the list shows the pickup the server sends back
        assertTrue(run.waitFor(() -> {
            shadowOf(rows).populateItems();
            return ((TextView) rows.getChildAt(0).findViewById(R.id.adapter_item_via_passenger_enter_tv)).getText().toString().matches("1\\. Zwirki.* \\d\\d:\\d\\d");
        }, 10000));
        rows.getChildAt(0).findViewById(R.id.adapter_item_via_passenger_exit_btn).performClick();
        now(run.dialog(ViaPassengerDialog.class), R.id.dialog_via_passenger_date_dtp, R.id.dialog_via_passenger_save_btn);
        assertTrue(run.waitFor(() -> run.dialog(CustomerConfirmDialog.class) != null, 10000));
        Map<String, Object> anna = server(true, 601L);
        assertEquals(502L, anna.get("endPlaceId"));
        assertTrue(((Number) anna.get("startTime")).longValue() > 0);
        CustomerConfirmDialog confirm = run.dialog(CustomerConfirmDialog.class);
        run.saveDialog("via-confirm");
        assertEquals("5.94 km.", ((TextView) confirm.findViewById(R.id.dialog_customer_confirm_distanse_et)).getText().toString());
        assertEquals("11 min.", ((TextView) confirm.findViewById(R.id.dialog_customer_confirm_time_et)).getText().toString());
        ((TextView) confirm.findViewById(R.id.dialog_customer_confirm_code_et)).setText("x" + anna.get("note"));
        confirm.findViewById(R.id.dialog_customer_confirm_customer_confirm_btn).performClick();
        assertTrue(confirm.isShowing());
        run.confirmDialog();   // "wrong code"
        ((TextView) confirm.findViewById(R.id.dialog_customer_confirm_code_et)).setText((String) anna.get("note"));
        confirm.findViewById(R.id.dialog_customer_confirm_customer_confirm_btn).performClick();
        assertTrue(run.waitFor(() -> Boolean.TRUE.equals(server(true, 601L).get("confirmed")), 10000));
        list.findViewById(R.id.dialog_via_passengers_close_btn).performClick();

        // to the second stop by a detour: the track since the first stop (6.71 km) lies within 80-120 % of the server's
        // 5.94 km, so the finish dialog keeps it
        for (double[] p : new double[][] {{52.1673, 20.9679}, {52.19, 20.9679}, {52.21, 21.02}}) {
            run.moveTo(p[0], p[1]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // the track recorder's next tick
        }
        stop("Pulawska 20", R.id.via_finish_btn).performClick();
        ViaFinishDialog second = run.dialog(ViaFinishDialog.class);
        TextView km = second.findViewById(R.id.dialog_via_finish_distance_tv);
        assertTrue(run.waitFor(() -> km.getText().toString().startsWith("6,71"), 10000));
        second.findViewById(R.id.dialog_via_finish_next_btn).performClick();
        now(second, R.id.dialog_via_finish_arrived_dtp, R.id.dialog_via_finish_next_btn);
        second.findViewById(R.id.dialog_via_finish_save_btn).performClick();
        assertTrue(run.waitFor(() -> Double.valueOf(6.71).equals(server(false, 502L).get("targetLongitude")), 10000));

        // free with stops, the end and a passenger still open: the driver is told so, goes on, and the server ends the order
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0).edit().putString("ShowCashRegister", "false").commit();
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        String open = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_content)).getText().toString();
        assertTrue(open, open.startsWith(run.app.getString(R.string.via_is_not_complete_vias) + "\n" + run.app.getString(R.string.via_is_not_complete_via_start_end)
                + "\n" + run.app.getString(R.string.via_is_not_complete_via_passengers)));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5008) == 5, 10000));
    }
}
