/*
 * Checks the dialogs shown in turn when an active order ends with the free status.
 * Configuration-bundle flags turn on asking for the price, payment method and car mileage, and
 * turn the cash register off. The next helper waits for each dialog, the test answers it, and then
 * the test waits until the dispatch records the answer in priceOf's slots for the order: the price
 * in slot 0, the method in slot 2 and the mileage in slot 3. Last, status 2 must reach both the
 * dispatch for 17 and TaxiState.
 */
package com.quanenor.terminal.fare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.dialogs.EnterNumberDialog;
import com.quanenor.terminal.activity.dialogs.EnterPriceDialog;
import com.quanenor.terminal.activity.dialogs.NewOrderDialog;
import com.quanenor.terminal.activity.dialogs.PaymentMethodDialog;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The chain before the free state at the end of an order: price, payment method, car mileage, end address, then the state. */
@RunWith(RobolectricTestRunner.class)
public class StateChainTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Waits up to 5 s until the newest dialog is of the given class and showing, so each step runs
     * only after the previous answer has moved the chain on; the class's simple name becomes the
     * failure message.
     */
    private Dialog next(Class<?> kind) throws InterruptedException {
        assertTrue(kind.getSimpleName(), run.waitFor(() -> kind.isInstance(ShadowDialog.getLatestDialog()) && run.dialogShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void freeStateAfterAnOrderAsksEachStepAndSendsItsAnswer() throws Exception {
        run = new TerminalRun(5320, 5321, 5420, "100017", "1234");
        // the company's settings: ask for the price, the payment method and the car mileage when an order ends
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE).edit()
                .putString("AskForPriceOnOrderFinished", "true").putString("ShowCashRegister", "false")
                .putString("AskForPaymentMethodOnOrderFinished", "true").putString("AskForCarMileageOnOrderFinished", "true").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        long end = System.currentTimeMillis() + 30000;
        while (TaxiState.instance.getActiveOrder() == null && System.currentTimeMillis() < end) {
            if (ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing()) run.confirmDialog();
            run.idle();
        }
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 4, 5000));
        long order = TaxiState.instance.getActiveOrderId().orderId;

        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        Dialog price = next(EnterPriceDialog.class);
        run.typeNumber(price.findViewById(R.id.dialog_enter_price_keyboard), "52");
        // The price typed is 52, and slot 0 of the order's record must hold exactly 52.0 before
        // the chain goes on.
        assertTrue(run.waitFor(() -> run.dispatch.priceOf(order)[0] == 52.0, 5000));

        Dialog methods = next(PaymentMethodDialog.class);
        // After row 2 is clicked, slot 2 must hold 2, so the row index is the value the dispatch
        // receives.
        shadowOf((ListView) methods.findViewById(R.id.dialog_payment_method_listview)).performItemClick(2);   // voucher
        assertTrue(run.waitFor(() -> run.dispatch.priceOf(order)[2] == 2, 5000));

        next(EnterNumberDialog.class);
        // typeNumber without a view types into the EnterNumberDialog just waited for, and 12345
        // must then appear in slot 3.
        run.typeNumber("12345");
        assertTrue(run.waitFor(() -> run.dispatch.priceOf(order)[3] == 12345, 5000));

        // the end address (reverse geocoded, else without it), then the state
        assertTrue(run.waitFor(() -> run.dispatch.stateOf(17) == 2 && TaxiState.instance.getTaxiStatus() == 2, 10000));
    }
}
