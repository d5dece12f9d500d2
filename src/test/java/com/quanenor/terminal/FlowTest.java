/*
 * Follows the single order-flow button through an accepted order. Each click opens the dialog for
 * the current step, confirming it sends that step's request, and TaxiState's current step moves on
 * once the server answers. The configuration is written into the app's configuration preferences
 * before launch, so the bell and customer-in-car steps are offered and the cash register is not.
 * Steps are awaited by number (2, 3, 4, 6, 8), and the button is looked up again each time.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertTrue;

import android.view.View;

import app.session.TaxiState;

import com.quanenor.terminal.activity.dialogs.NewOrderDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The order-flow button: the server's steps for an order, each step's request reaching the server. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Returns the container inside whichever flow button is visible, trying the home layout's
     * first and the simple-menu one only when the first is missing or hidden. Returns null when
     * neither is shown.
     */
    private View flowButton() {
        View b = run.main.findViewById(R.id.fragment_home_order_flow_button);
        if (b == null || b.getVisibility() != View.VISIBLE) b = run.main.findViewById(R.id.fragment_home_simple_menu_order_order_flow_btn);
        return b != null && b.getVisibility() == View.VISIBLE ? b.findViewById(R.id.order_flow_button_container) : null;
    }

    @Test
    public void orderFlowStepsGoToTheServer() throws Exception {
        run = new TerminalRun(6360, 6361, 6362, "100017", "1234");
        // the server's configuration: bell and customer in car are shown
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0).edit().putString("ShowOrderOptionsBell", "true")
                .putString("ShowOrderOptionsCustomerInCar", "true").putString("ShowCashRegister", "false").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing(), 15000));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getTaxiStatus() == 4 && TaxiState.instance.getActiveOrder() != null, 10000));

        // first step: the bell, on the home screen's order-flow button
        assertTrue(run.waitFor(() -> TaxiState.instance.getSettings().getCurrentStep() == 2, 10000));
        // A condition that never holds makes this a fixed 1-second pause before going back to the
        // home screen.
        run.waitFor(() -> false, 1000);
        run.main.showHomeFragment();
        assertTrue(run.waitFor(() -> flowButton() != null, 10000));
        run.save(run.main, "order-flow");
        flowButton().performClick();
        run.idle();
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5001) == 3, 5000));

        // next step: customer in car, for the order on the screen
        assertTrue(run.waitFor(() -> flowButton() != null && TaxiState.instance.getSettings().getCurrentStep() == 3, 10000));
        flowButton().performClick();
        run.idle();
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5001) == 4, 5000));

        // then the destination area, which the server confirms with the next status
        assertTrue(run.waitFor(() -> flowButton() != null && TaxiState.instance.getSettings().getCurrentStep() == 4, 10000));
        flowButton().performClick();
        run.idle();
        // Entering area 2 completes the destination step. The wait that follows expects step 6,
        // with no click for step 5.
        run.typeNumber("2");
        // almost free, then free
        assertTrue(run.waitFor(() -> flowButton() != null && TaxiState.instance.getSettings().getCurrentStep() == 6, 15000));
        flowButton().performClick();
        run.idle();
        run.confirmDialog();
        // stateOf reads the taxi state kept by the server: 3 after this click, and 2 after the
        // last click together with order status 5.
        assertTrue(run.waitFor(() -> run.dispatch.stateOf(17) == 3, 5000));
        assertTrue(run.waitFor(() -> flowButton() != null && TaxiState.instance.getSettings().getCurrentStep() == 8, 10000));
        run.moveTo(52.2300, 21.0100);   // the end address goes with the free state
        flowButton().performClick();
        run.idle();
        run.confirmDialog();
        assertTrue(run.waitFor(() -> run.dispatch.stateOf(17) == 2 && run.dispatch.statusOf(5001) == 5, 10000));
    }
}
