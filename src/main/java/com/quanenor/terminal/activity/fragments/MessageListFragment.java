/*
 * Shows one message thread from a local SMS store, lets the user delete a message from a context
 * menu and compose a new one in a dialog. onCreate creates the broadcaster and the DAO,
 * onCreateView inflates the layout, opens the DAO and loads the thread returned by TaxiState, and
 * onResume registers a receiver for three message actions that reloads the thread. The shared
 * threadName field, last set by loadThread, decides which thread the receiver, the send path and
 * onResume work on. Whenever unread messages may be shown, their unread incoming list goes to
 * NavigationHelper, the thread is marked read and the broadcaster is notified.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.NewMessageDialog;
import com.quanenor.terminal.activity.others.MessageAdapter;
import com.quanenor.terminal.database.Message;
import com.quanenor.terminal.database.SmsMessageDao;
import com.quanenor.terminal.types.SmsMessageType;
import com.quanenor.terminal.util.ActivityHelper;
import com.quanenor.terminal.util.NavigationHelper;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;

/**
 * Shows list of messages (threads, chats) with the dispatcher, drivers or selected driver.
 * Provides possibility to reply and to send message to the new driver.
 */
public class MessageListFragment extends Fragment {

    /* broadcast receiver */
    private MessageReceiver receiver = null;

    /* Contains fragment activity context */
    private FragmentActivity activity;

    /* Contains settings */
    private TerminalBroadcaster settings;

    /* Database connection object */
    private SmsMessageDao database;

    /**
     * Row that was long-pressed, set in onCreateContextMenu and used by the delete item in
     * onContextItemSelected.
     */
    private Message selectedMessage = null;

    /* Current thread */
    private String threadName;

    /* Adapter for message listview */
    private MessageAdapter adapter;

    /* title */
    private TextView title;

    /* Views */
    private ListView listView;

    /**
     * Receives broadcasted messages
     * */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String logMessage = "onReceive " + intent.getAction();

            // onPause nulls the field after unregistering, so a callback that runs while the field
            // is null does nothing.
            if (receiver == null)
                return;

            // The thread comes from the "threadName" extra; this local shadows the field, but
            // loadThread stores it, so later broadcasts and sends use it.
            if (intent.getAction().equals("com.quanenor.terminal.MESSAGE_THREAD_CHANGED")) {
                String threadName = intent.getExtras().getString("threadName");
                loadThread(threadName);
                
                // Unread incoming messages are fetched before markThreadRead runs, the same order
                // used in onResume.
                NavigationHelper.sendTextMessages(activity, database.loadUnreadIncoming(threadName));
                database.markThreadRead(threadName);
                settings.notifyMessagesRead();
            } else if (intent.getAction().equals("com.quanenor.terminal.NEW_MESSAGES_RECEIVED")) {
                // New incoming messages reload whatever thread is current in the field.
                loadThread(threadName);
                
                NavigationHelper.sendTextMessages(activity, database.loadUnreadIncoming(threadName));
                database.markThreadRead(threadName);
                settings.notifyMessagesRead();
            } else if (intent.getAction().equals("com.quanenor.terminal.NEW_MESSAGES_SENT")) {
                // Sent messages only refresh the list; nothing is marked read.
                loadThread(threadName);
            }
        }
    }

    /* Reset thread name (shows thread list) */
    private void resetThread(){
        // threadName is not changed here; the broadcaster is only told that back was pressed.
        settings.notifyBackButtonPressed();
    }

    /* Creates and inserts sms message object into database */
    private void sendMessage(String to, String message) {
        SmsMessageType sms = new SmsMessageType();
        // An empty recipient becomes "65535", the value loadThread titles as the dispatcher; for
        // example to = "" gives recipient "65535".
        sms.recipient = (to.equals("") ? "65535" : to);
        sms.text = message;

        // The hosting activity must implement TerminalCallbacks, otherwise this cast throws
        // ClassCastException.
        TerminalCallbacks terminalCallbacks = (TerminalCallbacks) activity;
        // The outgoing message is handed to the message service through onSmsReceived before it is
        // stored locally.
        terminalCallbacks.getMessageService().onSmsReceived(sms);
        
        /* insert into message list */
        database.insert(sms.recipient, sms.text, false, sms.sentDate);

        /* if thread name is specified - then after sending to - view went to the thread */
        if (threadName.equals(""))
            resetThread();
        else
            loadThread(threadName);
    }

    /* deactivates keyboard for views */
    private void hideKeyboardOnTouch(View view) {
        // Input fields and buttons are skipped so tapping them keeps the keyboard behaviour they
        // need.
        if(!(view instanceof EditText) && !(view instanceof Button) ){
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ActivityHelper.hideKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so the view still handles it
                    // normally.
                    return false;
                } 
            });
        }
        
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recursion walks the whole view tree, so every nested view gets the listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                hideKeyboardOnTouch(innerView);
            }
        }
     }

    /* Loads specified thread and puts to adapter */
    private void loadThread(String threadName) {
        // Stored so that the receiver, the new message dialog, sendMessage and onResume reuse the
        // same thread.
        this.threadName = threadName;
        
        // Title choice: "65535" shows the dispatcher, "all" shows all drivers, any other non-empty
        // name such as "12" shows "Taxi 12", and an empty name shows the new message title.
        if (threadName.equals("65535"))
            title.setText(activity.getResources().getString(R.string.dispatcher));
        else if (threadName.equals("all"))
            title.setText(activity.getResources().getString(R.string.all_drivers));
        else if (!threadName.equals(""))
            title.setText("Taxi" + " " + threadName);
        else
            title.setText(R.string.fragment_message_list_new_message);
                
        // Each call builds a fresh adapter from the database, replacing the previous one and its
        // rows.
        ArrayList<Message> messages = database.loadThread(threadName);
        
        adapter = new MessageAdapter(activity, messages);
        listView.setAdapter(adapter);
        // Re-registered on every load, so long-presses on the list reach onCreateContextMenu.
        registerForContextMenu(listView);
    }
    
    /* creates context menu */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only long-presses on the message list open this menu.
        if (v.getId() == R.id.fragment_message_list_lv) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // The position from the menu info indexes the current adapter, so the menu refers to
            // the row that was pressed.
            selectedMessage = adapter.getItem(info.position);

            menu.setHeaderTitle(getResources().getString(R.string.message));
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.message_menu, menu);
        }
    }

    /* processes context menu item click */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.message_menu_delete:
            // Nothing is deleted if no row has been long-pressed yet.
            if (selectedMessage != null) {
                /* delete from database */
                database.deleteById(selectedMessage.getId());
                // Removing from the adapter updates the list without reloading the thread.
                adapter.remove(selectedMessage);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for use by the receiver, the dialogs and loadThread, which all need a context.
        activity = getActivity();
        settings = new TerminalBroadcaster(activity);

        // Created here but opened only in onCreateView, before the first loadThread.
        database = new SmsMessageDao(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the broadcaster created in onCreate each time the view is rebuilt.
        settings = new TerminalBroadcaster(activity);

        View view = inflater.inflate(R.layout.fragment_message_list, container, false);
        hideKeyboardOnTouch(view);

        listView = (ListView) view.findViewById(R.id.fragment_message_list_lv);
        TextView emptyText = (TextView) view.findViewById(android.R.id.empty);
        // The empty TextView is shown while the thread has no messages.
        listView.setEmptyView(emptyText);

        /* handle onclick events */
        View header = view.findViewById(R.id.fragment_message_list_name);
        // Tapping the header goes back to the thread list through resetThread.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetThread();
            }
        });

        title = (TextView) view.findViewById(R.id.header_title);

        // Must run before loadThread below, which reads from the database.
        database.open();

        view.findViewById(R.id.fragment_message_list_new_message_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the current thread name; its listener passes the recipient and
                // text to sendMessage.
                NewMessageDialog dialog = new NewMessageDialog(getActivity(), threadName);
                dialog.setListener(new NewMessageDialog.OnMessageSentListener() {
                    @Override
                    public void onMessageSent(String to, String message) {
                        sendMessage(to, message);
                    }
                });
                dialog.show();
            }
        });
        
        // The first thread shown is the one TaxiState reports as the last message thread.
        loadThread(TaxiState.instance.getLastMessage());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The DAO is flushed whenever the view is torn down.
        database.flush();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on every pause; the field is then nulled so the guard in onReceive ignores
        // late callbacks.
        activity.unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is created and registered for all three actions, not exported outside the
        // app.
        receiver = new MessageReceiver();
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.MESSAGE_THREAD_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.NEW_MESSAGES_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.NEW_MESSAGES_SENT"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Reloads the thread kept from before the pause, so changes made while paused appear.
        loadThread(threadName);
        
        NavigationHelper.sendTextMessages(activity, database.loadUnreadIncoming(threadName));
        database.markThreadRead(threadName);
        settings.notifyMessagesRead();
    }
}
