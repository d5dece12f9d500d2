package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.MapActivity;
import com.quanenor.terminal.activity.MapActivityOrder;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.session.TaxiState;
import payments.PaymentsServer;

/** Card payment by link for the current order (the customer's stored card) and the customer's live position, against the stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    private TerminalRun run;
    private PaymentsServer payments;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (payments != null) payments.stop();
    }

    @Test
    public void paymentByLinkIsPolledCannotBeCancelledEarlyAndSucceedsWhenPaid() throws Exception {
        run = PaymentRuns.run();
        payments = PaymentRuns.startPayments(run);
        PaymentRuns.signIn(run);
        FragmentManager fm = run.main.getSupportFragmentManager();

        // free: the driver turns down offers until order 5001 (its customer has a stored card), and accepts that one
        PaymentRuns.takeOrder(run, 5001);
        assertTrue(run.waitFor(() -> TaxiState.instance.getActiveOrder() != null && TaxiState.instance.getActiveOrder().orderId.orderId == 5001, 10000));

        // ordered in the customer app: the order map shows where the customer is now
        run.main.openOrderMap();
        Intent map = org.robolectric.Shadows.shadowOf(run.main).getNextStartedActivity();
        MapActivityOrder orderMap = Robolectric.buildActivity(MapActivityOrder.class, map).setup().get();
        SymbolManager symbols = symbolsOf(orderMap);
        assertTrue(run.waitFor(() -> customerAt(symbols, 52.2297, 21.0122), 15000));
        run.save(orderMap, "order-map-customer");
        orderMap.finish();

        run.main.showPaymentByCard();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentByCardFrag") != null, 5000));
        View card = PaymentRuns.screen(fm, "PaymentByCardFrag");
        card.findViewById(R.id.price_btn).performClick();
        run.idle();
        PaymentRuns.type(run, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter_price_keyboard), "45");
        card.findViewById(R.id.continue_btn).performClick();

        // the link is sent: new, then the customer opens it (in progress); cancelling is refused for 120 s
        TextView title = card.findViewById(R.id.fragment_payment_by_card_title);
        assertTrue(run.waitFor(() -> run.main.getString(R.string.payment_request_sent).contentEquals(title.getText()), 10000));
        assertTrue(payments.setOpened("5001") > 0);
        assertTrue(run.waitFor(() -> run.main.getString(R.string.in_progress).contentEquals(title.getText()), 10000));
        assertEquals(View.VISIBLE, card.findViewById(R.id.fragment_payment_by_card_seconds_to_cancel).getVisibility());
        card.findViewById(R.id.cancel_btn).performClick();
        Dialog refused = PaymentRuns.waitShown(run, run.main.getString(R.string.cancel_card_payment_disabled));
        assertNotNull(refused);
        refused.dismiss();
        run.save(run.main, "card-in-progress");

        // the state chain asks the payment server: free is refused while the order's card payment runs
        int busy = run.dispatch.stateOf(17);
        run.main.changeTaxiStatus(2, true);
        if (run.dialogShowing() && PaymentRuns.shown(run.main.getString(R.string.card_payment_in_progress_info_state_change)) == null) run.confirmDialog();
        Dialog running = PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_in_progress_info_state_change));
        assertNotNull(running);
        running.findViewById(R.id.right_bottom_btn).performClick();
        run.idle();
        assertEquals(busy, run.dispatch.stateOf(17));

        // the billing reports it paid: success, and the order's price goes to the dispatcher
        assertTrue(payments.setPaid("5001") > 0);
        Dialog paid = PaymentRuns.waitShown(run, run.main.getString(R.string.card_payment_succeed));
        assertNotNull(paid);
        assertEquals(0L, TaxiState.instance.getDelay());
        paid.findViewById(R.id.right_bottom_btn).performClick();
        run.idle();

        // the card-payment history lists it
        run.main.showCardPaymentHistory();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "CardPaymentHistoryFt") != null
                && ((ListView) PaymentRuns.screen(fm, "CardPaymentHistoryFt").findViewById(R.id.fragment_card_payment_history_lv)).getAdapter() != null
                && ((ListView) PaymentRuns.screen(fm, "CardPaymentHistoryFt").findViewById(R.id.fragment_card_payment_history_lv)).getAdapter().getCount() == 1, 15000));
        run.save(run.main, "card-history");
    }

    /** The map's symbols (the map renderer cannot draw on the JVM, so what it was given is read). */
    private static SymbolManager symbolsOf(MapActivityOrder map) throws Exception {
        java.lang.reflect.Field f = MapActivity.class.getDeclaredField("taxiSymbolManager");
        f.setAccessible(true);
        return (SymbolManager) f.get(map);
    }

    private static boolean customerAt(SymbolManager symbols, double lat, double lng) {
        if (symbols == null) return false;
        for (int i = 0; i < symbols.getAnnotations().size(); i++) {
            Symbol s = symbols.getAnnotations().valueAt(i);
            if ("icon-image-customer".equals(s.getIconImage()) && Math.abs(s.getGeometry().latitude() - lat) < 1e-6
                    && Math.abs(s.getGeometry().longitude() - lng) < 1e-6) return true;
        }
        return false;
    }
}
