/*
 * Registers a maps activity for one navigation intent in Robolectric's package manager, so the app
 * sees that maps app as installed. The test then accepts an order and opens navigation from the
 * order screen. Choosing the destination row of the list dialog must start an activity whose data
 * string and package equal the registered intent's, which getNextStartedActivity lets the test
 * read.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import app.session.TaxiState;

import com.quanenor.terminal.activity.dialogs.ListDialog;
import com.quanenor.terminal.activity.dialogs.NewOrderDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** On an accepted order the driver opens navigation, picks the destination, and the maps app gets it. */
@RunWith(RobolectricTestRunner.class)
public class GeoNavigationTest {

    private TerminalRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    @Test
    public void theDestinationPickedInTheNavigationListOpensInGoogleMaps() throws Exception {
        run = new TerminalRun(0, 0, 0, "100017", "1234");
        // no driver service: its settings would point the app at the dispatch stand-in's usual ports, not this one's
        android.preference.PreferenceManager.getDefaultSharedPreferences(run.app).edit().putString("pref_key_driver_service_address", "").commit();
        // Google Maps is installed (Waze is not)
        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=52.1672,20.9679")).setPackage("com.google.android.apps.maps");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.android.apps.maps";
        info.activityInfo.name = "com.google.android.maps.MapsActivity";
        // The registration is tied to this intent, its URI and package included.
        shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(maps, info);
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));
        run.moveTo(52.2300, 21.0050);

        // free: the server offers order 5001 (Zlota 44 → Zwirki i Wigury 1), and the driver takes it
        run.main.changeTaxiStatus(2, true);
        run.confirmDialog();
        // This offer wait allows 30 s, longer than in the other order tests.
        assertTrue(run.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewOrderDialog && run.dialogShowing(), 30000));
        run.confirmDialog();
        assertTrue(run.waitFor(() -> TaxiState.instance.getActiveOrder() != null, 10000));
        // The navigate button exists only once the order screen is shown after acceptance, so it
        // is awaited.
        assertTrue(run.waitFor(() -> run.main.findViewById(R.id.fragment_my_order_navigate) != null, 5000));

        run.click(run.main, R.id.fragment_my_order_navigate);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ListDialog);
        run.saveDialog("navigation-choice");
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_listview);
        // Row 1 must be the destination entry, checked against the string resource before it is
        // clicked.
        assertEquals(run.app.getString(R.string.navigate_destination), String.valueOf(list.getAdapter().getItem(1)));
        shadowOf(list).performItemClick(1);
        run.idle();

        // Returns null if the app started no activity, hence the assertNotNull.
        Intent started = shadowOf(run.main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("google.navigation:q=52.1672,20.9679", started.getDataString());
        assertEquals("com.google.android.apps.maps", started.getPackage());
    }
}
