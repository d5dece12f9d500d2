package com.quanenor.terminal.fare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.dialogs.EnterPriceDialog;
import com.quanenor.terminal.activity.dialogs.NewOrderDialog;
import com.quanenor.terminal.activity.dialogs.PaymentMethodDialog;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The price of the current order: discount key, price typed twice above the limit with the discount summary, a voucher's price, payment method. */
@RunWith(RobolectricTestRunner.class)
public class PriceTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void discountKeyPriceAndPaymentMethodReachTheServer() throws Exception {
        run = new TerminalRun(5310, 5311, 5410, "100017", "1234");
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_ask_for_price_double_verification_limit", "100").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        // take what the server offers until an order is the taxi's own
        long end = System.currentTimeMillis() + 30000;
        while (TaxiState.instance.getActiveOrder() == null && System.currentTimeMillis() < end) {
            if (ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing()) run.confirmDialog();
            run.idle();
        }
        assertTrue(TaxiState.instance.getActiveOrder() != null);
        long order = TaxiState.instance.getActiveOrderId().orderId;

        // discount key: the server knows STUDENT20 (20 % off the price set later)
        run.main.showDiscountDialog();
        run.idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_discount_key_key)).setText("STUDENT20");
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getDiscount() != null, 5000));

        // the price by hand, after the discount: 120 is above the limit of 100, so it is typed twice; a second entry
        // that differs starts again, still after the discount
        run.main.showSetOrderPriceDialog();
        run.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_set_order_price_manualy_btn).performClick();
        run.idle();
        Dialog price = ShadowDialog.getLatestDialog();
        assertTrue(price instanceof EnterPriceDialog);
        price.findViewById(R.id.dialog_enter_price_after_discount_btn).performClick();
        run.typeNumber(price.findViewById(R.id.dialog_enter_price_keyboard), "120");
        run.typeNumber(price.findViewById(R.id.dialog_enter_price_confirm_keyboard), "121");
        price.findViewById(R.id.dialog_enter_price_confirm_ok_btn).performClick();
        run.typeNumber(price.findViewById(R.id.dialog_enter_price_keyboard), "120");
        run.typeNumber(price.findViewById(R.id.dialog_enter_price_confirm_keyboard), "120");
        String summary = ((TextView) price.findViewById(R.id.dialog_enter_price_before_discount_tv)).getText().toString();
        assertTrue(summary, summary.endsWith(CurrencyFormat.formatMoney(150.0)));
        price.findViewById(R.id.dialog_enter_price_discount_yes_btn).performClick();
        assertTrue(run.waitFor(() -> TaxiState.instance.getPrice() == 120.0, 5000));
        assertEquals(150.0, run.dispatch.priceOf(order)[0], 0.001);
        assertEquals(30.0, run.dispatch.priceOf(order)[1], 0.001);

        // a voucher's price the dispatcher confirms: the key's 20 % off it too
        com.quanenor.terminal.types.DriverInfo voucher = new com.quanenor.terminal.types.DriverInfo();
        voucher.balance = 200;
        run.main.requestPriceConfirmation(voucher);
        assertTrue(run.waitFor(() -> run.dispatch.priceOf(order)[0] == 200.0, 5000));
        assertEquals(40.0, run.dispatch.priceOf(order)[1], 0.001);

        // payment method: card (the second row)
        run.main.showDriverStateDialog(1);
        run.idle();
        Dialog methods = ShadowDialog.getLatestDialog();
        assertTrue(methods instanceof PaymentMethodDialog);
        shadowOf((ListView) methods.findViewById(R.id.dialog_payment_method_listview)).performItemClick(1);
        assertTrue(run.waitFor(() -> run.dispatch.priceOf(order)[2] == 1, 5000));
    }
}
