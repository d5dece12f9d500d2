/*
 * Sets the advert interval to 7 days and stores a last-shown time 8 days back, then signs in. It
 * waits for CashRegisterAdvertiseDialog and checks that the stored time moved to now or later.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quanenor.terminal.activity.dialogs.CashRegisterAdvertiseDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without a cash-register app, the advert shows after the start once its days have passed, and the day is kept. */
@RunWith(RobolectricTestRunner.class)
public class CashRegisterAdvertTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void theAdvertShowsWhenItsDaysHavePassed() throws Exception {
        run = new TerminalRun(5975, 5976, 5977, "100017", "1234");
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE).edit()
                .putString("EnableAreasInZtpMode", "true").putString("ShowCashRegisterAdvertiseAfterDays", "7").commit();
        // The preference holds an int, so the time is in seconds. 8 * 86400 = 691200 s is eight
        // days, one more than the 7 configured.
        int now = (int) (System.currentTimeMillis() / 1000);
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putInt("pref_key_cash_register_advertise_last_show_date", now - 8 * 86400).commit();
        run.start();
        // Makes an intent that no app resolves fail, so an attempt to start the absent
        // cash-register app would break the test instead of passing silently.
        shadowOf(run.app).checkActivities(true);   // as on a device: an intent no app answers throws
        run.click(run.main, R.id.fragment_start_connect);

        assertTrue(run.waitFor(() -> run.dialog(CashRegisterAdvertiseDialog.class) != null, 20000));
        run.saveDialog("cash-register-advert");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(run.app).getInt("pref_key_cash_register_advertise_last_show_date", 0) >= now);
    }
}
