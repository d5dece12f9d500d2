package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.ListView;

import com.quanenor.terminal.database.SmsMessageDao;
import com.quanenor.terminal.util.ConnectivityChecks;

import app.session.TaxiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/** Messages with the dispatcher, against the stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private TerminalRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * The list is fetched anew on each call because the fragment's views are replaced when screens
     * switch.
     */
    private ListView threads() {
        return (ListView) run.main.findViewById(R.id.fragment_message_thread_list_lv);
    }

    @Test
    public void writesToTheDispatcherAndReadsTheReply() throws Exception {
        run = new TerminalRun(6810, 6811, 6812, "100017", "1234");
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> ConnectivityChecks.isTerminalConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        run.main.showMessageView();
        run.idle();
        // the messages the server keeps for the taxi (asked when the driver stops waiting for a cancel's agreement)
        run.service.onNewMessages();
        // onNewMessages is called on the service directly, so the kept messages form one thread
        // before anything is sent.
        assertTrue(run.waitFor(() -> threads().getAdapter().getCount() == 1, 5000));
        run.click(run.main, R.id.fragment_message_thread_list_button);
        // The dispatcher button picks the receiver before the text is typed and sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_new_message_dispatcher_btn).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_new_message_message_et)).setText("Stuck on the bridge");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_new_message_send_btn).performClick();
        run.idle();
        assertTrue(run.waitFor(() -> run.dispatch.messagesFrom(17).contains("65535: Stuck on the bridge"), 5000));
        // A count still at 1 shows that the sent message joined the existing thread instead of
        // opening a new one.
        assertEquals(1, threads().getAdapter().getCount());

        // the dispatcher answers: stored in the same thread, unread (with the kept one) until the driver opens it
        run.dispatch.sendMessage(17, "Take the tunnel");
        SmsMessageDao dao = new SmsMessageDao(run.app);
        dao.open();
        // Two unread means the kept message and the reply; the message the driver sent is not
        // counted.
        assertTrue(run.waitFor(() -> dao.countUnread() == 2, 5000));
        assertEquals(1, threads().getAdapter().getCount());
        threads().performItemClick(null, 0, 0);
        run.idle();
        assertTrue(run.waitFor(() -> dao.countUnread() == 0, 5000));
        ListView thread = (ListView) run.main.findViewById(R.id.fragment_message_list_lv);
        // Three rows: the kept message, the driver's message and the reply, which sits at index 2
        // in the DAO's order.
        assertEquals(3, thread.getAdapter().getCount());
        assertEquals("Take the tunnel", dao.loadThread("65535").get(2).getContent());   // the reply below the message it answers
        run.save(run.main, "message-thread");

        // a short message: code 7 picks its template (from the driver service's settings), sent to the dispatcher
        run.main.showShortMessageDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.numeric_keyboard_button7).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.numeric_keyboard_buttonSend).performClick();
        assertTrue(run.waitFor(() -> run.dispatch.messagesFrom(17).contains("65535: On my way"), 5000));

        // a reply in the open thread: a template, then dictated words (the recogniser is another program)
        ResolveInfo recogniser = new ResolveInfo();
        // The resolve entry lets a package-manager query for ACTION_RECOGNIZE_SPEECH find an
        // activity; any package and class name will do for that lookup.
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "com.example.speech";
        recogniser.activityInfo.name = "Recognise";
        shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        run.main.showMessageView();
        run.idle();
        threads().performItemClick(null, 0, 0);
        run.idle();
        run.click(run.main, R.id.fragment_message_list_new_message_btn);
        Dialog reply = ShadowDialog.getLatestDialog();
        reply.findViewById(R.id.dialog_new_message_templates_btn).performClick();
        run.idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_templates_listview)).performItemClick(null, 0, 0);
        run.idle();
        reply.findViewById(R.id.dialog_new_message_speech_btn).performClick();
        run.idle();
        Bundle heard = new Bundle();
        // One recognised phrase goes under RESULTS_RECOGNITION; triggerOnResults hands it to the
        // listener of the last SpeechRecognizer created.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("ten minutes")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        run.idle();
        String text = ((EditText) reply.findViewById(R.id.dialog_new_message_message_et)).getText().toString();
        reply.findViewById(R.id.dialog_new_message_send_btn).performClick();
        assertTrue(text, run.waitFor(() -> run.dispatch.messagesFrom(17).contains("65535: " + text), 5000));
        assertTrue(text, text.startsWith("On my way") && text.endsWith("ten minutes"));

        // back to the threads, and the thread deleted from its context menu
        run.main.onBackPressed();
        run.idle();
        // After Back the thread list must be visible with exactly one child row before the long
        // click can target it.
        assertTrue(run.waitFor(() -> threads() != null && threads().isShown() && threads().getChildCount() == 1, 5000));
        threads().getChildAt(0).performLongClick();
        run.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first context-menu item deletes the whole thread, so both the adapter and the DAO's
        // thread summaries must be empty afterwards.
        menu.getListView().performItemClick(null, 0, 0);
        run.idle();
        assertEquals(0, threads().getAdapter().getCount());
        assertEquals(0, dao.loadThreadSummaries().size());

        // the server has the phone text a customer: handed to the main screen, which has the service send it
        // (Robolectric's SmsManager has no SMS service behind it, so the sending itself is not run here)
        run.dispatch.askToSendSms(17, "+48600111222", "Your taxi is waiting");
        // Every broadcast sent so far is scanned for the SERVER_SEND_SMS action with the number,
        // the body and sendByPhoneIfServerFailed set true; the flag reads as false when it is
        // missing.
        assertTrue(run.waitFor(() -> shadowOf(run.app).getBroadcastIntents().stream().anyMatch(i -> "com.quanenor.terminal.SERVER_SEND_SMS".equals(i.getAction())
                && "+48600111222".equals(i.getStringExtra("number")) && "Your taxi is waiting".equals(i.getStringExtra("body"))
                && i.getBooleanExtra("sendByPhoneIfServerFailed", false)), 5000));

        // to two taxis, then to all the others (the company shows that button)
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0).edit().putString("ShowSendToAllButton", "true").commit();
        // The send-to-all flag is written before the dialog opens, so the dialog reads it when it
        // is built.
        run.click(run.main, R.id.fragment_message_thread_list_button);
        Dialog several = ShadowDialog.getLatestDialog();
        several.findViewById(R.id.dialog_new_message_taxi_btn).performClick();
        // Keys 4 and 2, then add-driver, then 9 and 9: taxi 42 is added and 99 is left typed, and
        // the send reaches both, as the '42:' and '99:' records show.
        for (int key : new int[] {R.id.numeric_keyboard_button4, R.id.numeric_keyboard_button2, R.id.dialog_new_message_receiver_add_driver_btn,
                R.id.numeric_keyboard_button9, R.id.numeric_keyboard_button9}) several.findViewById(key).performClick();
        ((EditText) several.findViewById(R.id.dialog_new_message_message_et)).setText("Accident on Pulawska");
        several.findViewById(R.id.dialog_new_message_send_btn).performClick();
        assertTrue(run.waitFor(() -> run.dispatch.messagesFrom(17).containsAll(Arrays.asList("42: Accident on Pulawska", "99: Accident on Pulawska")), 5000));
        run.click(run.main, R.id.fragment_message_thread_list_button);
        Dialog all = ShadowDialog.getLatestDialog();
        all.findViewById(R.id.dialog_new_message_taxi_btn).performClick();
        all.findViewById(R.id.dialog_new_message_receiver_all_btn).performClick();
        ((EditText) all.findViewById(R.id.dialog_new_message_message_et)).setText("Road closed");
        all.findViewById(R.id.dialog_new_message_send_btn).performClick();
        // Only the record for taxi 42 is checked for the send-to-all message.
        assertTrue(run.waitFor(() -> run.dispatch.messagesFrom(17).contains("42: Road closed"), 5000));

        // the full list, asked for twice (request 226): the second time stores nothing again
        java.util.concurrent.atomic.AtomicInteger told = new java.util.concurrent.atomic.AtomicInteger();
        // The receiver counts NEW_MESSAGES_RECEIVED broadcasts, so each request can be awaited
        // before the thread size is read.
        run.app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                told.incrementAndGet();
            }
        }, new android.content.IntentFilter("com.quanenor.terminal.NEW_MESSAGES_RECEIVED"));
        // stored[k] holds the thread size after the k-th request; k runs from 1 to 2.
        int[] stored = new int[3];
        for (int k = 1; k <= 2; k++) {
            // Copied into an effectively final local so the lambda can capture it.
            int expected = k;
            run.service.onNewMessages();
            assertTrue(run.waitFor(() -> told.get() >= expected, 5000));
            stored[k] = dao.loadThread("65535").size();
        }
        assertTrue(stored[1] > 0);
        // Equal sizes show that the second full list stored no copies of messages already kept.
        assertEquals(stored[1], stored[2]);
    }
}
