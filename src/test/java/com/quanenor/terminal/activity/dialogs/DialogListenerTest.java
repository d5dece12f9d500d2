/*
 * Tests one dialog of each kind on a bare FragmentActivity. Each test builds the dialog, shows it,
 * taps its own views and checks what the listener it set receives. The TaxiState singleton carries
 * the inputs some dialogs read, such as the reject reasons and the connection state, so tests set
 * it first. An @After method puts it back so no test leaks state into the next.
 */
package com.quanenor.terminal.activity.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.Slot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.connection.ConnectionState;
import app.session.TaxiState;

/**
 * Opens one dialog per group on a plain FragmentActivity, makes the choice through the dialog's
 * own views and checks what its listener receives.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogListenerTest {

    /**
     * TaxiState.instance outlives each test; without this, the pending reasons and the Connected
     * state set by one test would still be there in the next.
     */
    @After
    public void resetState() {
        TaxiState.instance.setPendingMessages(new ArrayList<Slot>());
        TaxiState.instance.setConnectionState(ConnectionState.Disconnected);
    }

    /**
     * setup() takes the activity through create, start and resume, so dialogs have a live window
     * to attach to.
     */
    static FragmentActivity activity() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Idling the main looper runs the work posted by show() before any view is looked up; the same
     * dialog is returned for chaining.
     */
    static <D extends Dialog> D shown(D dialog) {
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Ids are clicked in the given order, and a missing view fails with its id in the message.
     * Idling after each click lets the next tap see its effect, for example 2, 5, send entering 25
     * before it is sent.
     */
    static void tap(View root, int... ids) {
        for (int id : ids) {
            View v = root.findViewById(id);
            assertNotNull("view " + id, v);
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds a reject reason with only the two fields the offer dialog is given here.
     */
    static Slot reason(String label, int to) {
        Slot s = new Slot();
        s.label = label;
        s.to = to;
        return s;
    }

    @Test
    public void orderOfferReportsAcceptAndTheChosenRejectReason() {
        FragmentActivity activity = activity();
        Slot busy = reason("Busy", 0);
        Slot tooFar = reason("Too far", 5);
        // Three slots are given, but the reason list is expected to show two of them, with tooFar
        // in row 1.
        TaxiState.instance.setPendingMessages(Arrays.asList(busy, tooFar, reason("Not a reason", 4)));

        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        boolean[] accepted = {false};
        NewOrderDialog offer = new NewOrderDialog(activity, new OrderType());
        offer.setAcceptListener(() -> accepted[0] = true);
        tap(shown(offer).getWindow().getDecorView(), R.id.right_bottom_btn);
        assertTrue(accepted[0]);
        assertFalse(offer.isShowing());

        List<Slot> rejected = new ArrayList<>();
        NewOrderDialog second = new NewOrderDialog(activity, new OrderType());
        second.setRejectListener(rejected::add);
        View root = shown(second).getWindow().getDecorView();
        // Reject opens the reason list first; nothing reaches the listener until a row is picked.
        tap(root, R.id.left_bottom_btn);
        ListView reasons = root.findViewById(R.id.dialog_new_order_reject_reasons_listview);
        assertEquals(View.VISIBLE, reasons.getVisibility());
        assertEquals(2, reasons.getCount());
        // A child view exists only once the list has been laid out, hence the null check before
        // clicking it.
        View row = reasons.getChildAt(1);
        assertNotNull(row);
        reasons.performItemClick(row, 1, reasons.getItemIdAtPosition(1));
        assertEquals(1, rejected.size());
        // The listener gets the very Slot object from the pending list, not a copy.
        assertSame(tooFar, rejected.get(0));
        assertFalse(second.isShowing());
    }

    /**
     * Keys 2 and 5 and send give one onConfirm with 25.0 both before and after, with no onCancel;
     * the delta of 0 demands exact values.
     */
    @Test
    public void priceTypedOnTheKeypadGoesToTheListener() {
        List<double[]> calls = new ArrayList<>();
        EnterPriceDialog dialog = new EnterPriceDialog(activity(), false, 0, null);
        dialog.setListener(new EnterPriceDialog.PriceListener() {
            @Override
            public void onConfirm(double before, double after) {
                calls.add(new double[] {before, after});
            }

            @Override
            public void onCancel() {
                calls.add(new double[0]);
            }
        });
        View keypad = shown(dialog).findViewById(R.id.dialog_enter_price_keyboard);
        tap(keypad, R.id.numeric_keyboard_button2, R.id.numeric_keyboard_button5, R.id.numeric_keyboard_buttonSend);
        assertEquals(1, calls.size());
        assertEquals(25.0, calls.get(0)[0], 0);
        assertEquals(25.0, calls.get(0)[1], 0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sendStaysOffOnEmptyEntriesAfterAMismatchedConfirmation() {
        // The limit is stored as the string "10".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_ask_for_price_double_verification_limit", "10").commit();
        EnterPriceDialog dialog = new EnterPriceDialog(activity(), false, 0, null);
        dialog.setListener(new EnterPriceDialog.PriceListener() {
            @Override
            public void onConfirm(double before, double after) {
            }

            @Override
            public void onCancel() {
            }
        });
        View root = shown(dialog).getWindow().getDecorView();
        View enter = root.findViewById(R.id.dialog_enter_price_keyboard);
        View confirm = root.findViewById(R.id.dialog_enter_price_confirm_keyboard);
        // The entry is 25 and the confirmation 24, so the two do not match.
        tap(enter, R.id.numeric_keyboard_button2, R.id.numeric_keyboard_button5, R.id.numeric_keyboard_buttonSend);
        tap(confirm, R.id.numeric_keyboard_button2, R.id.numeric_keyboard_button4, R.id.numeric_keyboard_buttonSend);
        tap(root, R.id.dialog_enter_price_confirm_ok_btn);
        // After the mismatch and OK, the entry keypad's send key is off while its entry is empty.
        assertFalse(enter.findViewById(R.id.numeric_keyboard_buttonSend).isEnabled());
        tap(enter, R.id.numeric_keyboard_button2, R.id.numeric_keyboard_button5, R.id.numeric_keyboard_buttonSend);
        // With a fresh 25 entered, the confirm keypad's send key is off while the confirm entry is
        // still empty.
        assertFalse(confirm.findViewById(R.id.numeric_keyboard_buttonSend).isEnabled());
    }

    @Test
    public void messageToATaxiTypedOnTheKeypadGoesToTheListener() {
        // Set before the dialog is built; the @After method puts it back to Disconnected.
        TaxiState.instance.setConnectionState(ConnectionState.Connected);
        List<String> sent = new ArrayList<>();
        NewMessageDialog dialog = new NewMessageDialog(activity());
        dialog.setListener((receiver, text) -> sent.add(receiver + "|" + text));
        View root = shown(dialog).getWindow().getDecorView();
        // Keys 1, 2 and OK choose taxi 12, after which the message field is shown.
        tap(root.findViewById(R.id.dialog_enter_code_keyboard),
                R.id.numeric_keyboard_button1, R.id.numeric_keyboard_button2, R.id.numeric_keyboard_buttonOk);
        EditText message = root.findViewById(R.id.dialog_new_message_message_et);
        assertEquals(View.VISIBLE, message.getVisibility());
        message.setText("On my way");
        tap(root, R.id.dialog_new_message_send_btn);
        // The listener gets the receiver as typed, 12, and the text, once, and the dialog closes.
        assertEquals(Arrays.asList("12|On my way"), sent);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void switchingToTheDispatcherAfterTypingATaxiSendsToTheDispatcher() {
        TaxiState.instance.setConnectionState(ConnectionState.Connected);
        List<String> sent = new ArrayList<>();
        NewMessageDialog dialog = new NewMessageDialog(activity());
        dialog.setListener((receiver, text) -> sent.add(receiver + "|" + text));
        View root = shown(dialog).getWindow().getDecorView();
        tap(root.findViewById(R.id.dialog_enter_code_keyboard),
                R.id.numeric_keyboard_button1, R.id.numeric_keyboard_button2, R.id.numeric_keyboard_buttonOk);
        // After taxi 12 was chosen, the dispatcher button replaces it as receiver; the listener
        // then gets 65535.
        tap(root, R.id.dialog_new_message_dispatcher_btn);
        ((EditText) root.findViewById(R.id.dialog_new_message_message_et)).setText("On my way");
        tap(root, R.id.dialog_new_message_send_btn);
        assertEquals(Arrays.asList("65535|On my way"), sent);
    }

    @Test
    public void areaIdTypedOnTheKeypadGoesToTheListener() {
        List<String> areas = new ArrayList<>();
        EnterDestinationAreaIdDialog dialog = new EnterDestinationAreaIdDialog(activity(), "Area");
        dialog.setListener(new EnterDestinationAreaIdDialog.AreaIdListener() {
            @Override
            public void onAreaIdEntered(String areaId) {
                areas.add(areaId);
            }

            @Override
            public void onCancel() {
                areas.add("cancel");
            }
        });
        View keypad = shown(dialog).findViewById(R.id.dialog_enter_destination_area_id_keyboard);
        // Keys 4 and 2 arrive as the string "42", once, with no cancel, and the dialog closes.
        tap(keypad, R.id.numeric_keyboard_button4, R.id.numeric_keyboard_button2, R.id.numeric_keyboard_buttonSend);
        assertEquals(Arrays.asList("42"), areas);
        assertFalse(dialog.isShowing());
    }
}
