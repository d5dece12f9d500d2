package com.quanenor.terminal;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

/** Spoken notices: new orders on stock while the driver is in another app, and the order the driver accepted. */
@RunWith(RobolectricTestRunner.class)
public class VoiceOrdersTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    private boolean heard(Predicate<String> text) throws InterruptedException {
        return run.waitFor(() -> {
            run.endSilence();
            return run.spoken().stream().anyMatch(text);
        }, 10000);
    }

    @Test
    public void speaksNewStockOrdersAndTheAcceptedOrder() throws Exception {
        run = new TerminalRun(0, 0, 0, "100017", "1234");
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("pref_key_voice_notifications_new_order_on_stock", true)
                .putBoolean("pref_key_voice_notifications_new_order", true).commit();
        run.installSpeechEngine();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        assertTrue(run.answerSpeechEngine());

        // the driver is in another app when the dispatcher puts an order on stock: the stock is read out
        run.leaveApp();
        run.dispatch.putOnStock(5002);
        assertTrue(heard(run.app.getString(R.string.new_orders_on_stock_speak)::equals));
        assertTrue(run.spoken().toString(), heard(t -> t.startsWith(run.app.getString(R.string.new_order_on_stock_speak)) && t.contains("Nowy Swiat")));
        assertTrue(run.spoken().toString(), heard(t -> t.contains("Marszalkowska")));

        // back in the app, with the stock shown on standby: the new stock's first order is shown and read out
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0).edit().putString("ShowMarketButtonInStandByState", "true").commit();
        run.backToApp();
        run.dispatch.putOnStock(5005);
        assertTrue(run.spoken().toString(), run.waitFor(() -> {
            run.endSilence();
            return run.spoken().stream().filter(t -> t.contains("Nowy Swiat")).count() == 2;
        }, 10000));

        // free: the offered order is accepted and announced
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getPendingOrder() != null && run.dialogShowing(), 15000));
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        assertTrue(run.waitFor(() -> run.dispatch.statusOf(5001) == 2, 5000));
        assertTrue(run.spoken().toString(), heard(t -> t.startsWith(run.app.getString(R.string.new_order_accepted_speak)) && t.contains("Zlota")));
    }
}
