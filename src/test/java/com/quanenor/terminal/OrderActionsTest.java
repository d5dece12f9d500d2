package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import app.session.TaxiState;

import com.quanenor.terminal.activity.dialogs.NewOrderDialog;
import com.quanenor.terminal.activity.dialogs.PickupTimeDialog;
import com.quanenor.terminal.activity.dialogs.WhenEndDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The current order's actions: phone, travel time, when-end and time to free, bad order, wrong address, no customer, transfer. */
@RunWith(RobolectricTestRunner.class)
public class OrderActionsTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    private boolean toast(int id) throws InterruptedException {
        return run.waitFor(() -> run.main.getString(id).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** Takes the next offer; true when it is this order. */
    private boolean accept(long orderId) throws InterruptedException {
        if (!run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing(), 20000)) return false;
        run.confirmDialog();
        return run.waitFor(() -> TaxiState.instance.getActiveOrder() != null && TaxiState.instance.getActiveOrder().orderId.orderId == orderId
                && run.dispatch.statusOf(orderId) == 2, 10000);
    }

    private boolean closed(long orderId, String as) throws InterruptedException {
        return run.waitFor(() -> run.dispatch.statusOf(orderId) == 6 && as.equals(run.dispatch.orderField(orderId, "closedAs"))
                && TaxiState.instance.getActiveOrder() == null && TaxiState.instance.getTaxiStatus() == 2, 10000);
    }

    @Test
    public void currentOrderActionsReachTheServer() throws Exception {
        run = new TerminalRun(6471, 6472, 6473, "100017", "1234");
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0).edit().putString("ShowFullPhoneNumber", "true")
                .putString("EnableEnterTransferOrderTaxi", "true").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        for (int k = 0; k < 20 && run.dispatch.areaOf(17) != 1; k++) {   // in the Centre: its orders come first
            run.moveTo(52.2300, 21.0100);
            run.waitFor(() -> run.dispatch.areaOf(17) == 1, 1000);
        }
        assertEquals(1, run.dispatch.areaOf(17));
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(accept(5001));

        // the customer's phone in full (server setting), dialled from its icon
        run.main.showMyOrder();
        run.idle();
        assertTrue(CurrentOrderTest.texts(run.main.findViewById(R.id.fragment_my_order_details)).contains("+48 600 100 200"));
        run.main.findViewById(R.id.order_details_phone_call_iv).performClick();
        Intent call = shadowOf(run.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().toString().endsWith("200"));

        // travel time 7 minutes
        long asked = System.currentTimeMillis();
        run.main.showTravelTime(TaxiState.instance.getActiveOrder().orderId);
        run.typeNumber("7");
        assertTrue(run.waitFor(() -> run.dispatch.pickupOf(5001) >= asked + 6 * 60000, 5000));
        assertTrue(toast(R.string.travel_time_accepted));

        // customer in car; the server then asks when the ride ends: in 10 minutes
        run.main.showCustomerInCarDialog(TaxiState.instance.getActiveOrderId());
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dialog(WhenEndDialog.class) != null, 10000));
        run.dialog(WhenEndDialog.class).findViewById(R.id.dialog_when_end_10_btn).performClick();
        assertTrue(run.waitFor(() -> "10".equals(run.dispatch.orderField(5001, "timeToFree")), 5000));
        assertTrue(toast(R.string.time_to_free_accepted));
        // time to free from the menu: 12 minutes
        run.main.setTimeToFree();
        run.typeNumber("12");
        assertTrue(run.waitFor(() -> "12".equals(run.dispatch.orderField(5001, "timeToFree")), 5000));

        // bad order: the server closes it as not OK and frees the taxi
        run.main.reportBadOrder();
        run.confirmDialog();
        assertTrue(closed(5001, "bad order"));
        assertTrue(toast(R.string.order_was_canceled));

        // the next order is due now (pickup in 10 minutes), then its address is wrong; masked phone without the setting
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0).edit().remove("ShowFullPhoneNumber").commit();
        assertTrue(accept(5002));
        assertTrue(run.waitFor(() -> run.dialog(PickupTimeDialog.class) != null, 10000));
        run.dialog(PickupTimeDialog.class).findViewById(R.id.dialog_when_pickup_10_btn).performClick();
        run.main.showMyOrder();
        assertTrue(run.waitFor(() -> CurrentOrderTest.texts(run.main.findViewById(R.id.fragment_my_order_details)).contains("XXX-XXX-300"), 5000));
        run.main.reportWrongAddress();
        run.confirmDialog();
        assertTrue(closed(5002, "wrong address"));

        // no customer
        assertTrue(accept(5010));
        run.main.reportNoCustomer();
        run.confirmDialog();
        assertTrue(closed(5010, "no customer"));

        // transfer: to taxi 99 refused (no such taxi), to taxi 42 handed over
        assertTrue(accept(5011));
        run.main.transferOrder();
        run.typeNumber("99");
        assertTrue(run.waitFor(() -> CurrentOrderTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No taxi 99"), 5000));
        run.confirmDialog();
        run.main.transferOrder();
        run.typeNumber("42");
        assertTrue(run.waitFor(() -> "42".equals(run.dispatch.orderField(5011, "handedTo")) && run.dispatch.statusOf(5011) == 0
                && TaxiState.instance.getTaxiStatus() == 2, 10000));
    }
}
