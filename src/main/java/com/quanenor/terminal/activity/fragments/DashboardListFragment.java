/*
 * Lists stored dashboard text messages and keeps them refreshed while the fragment is visible.
 * Messages are read from a TextMessageDao that is opened in onCreate and flushed in onDestroy.
 * onResume registers a receiver and starts a timer that asks the connection service for the
 * dashboard every minute, and onPause undoes both. A DASHBOARD_MESSAGES_RECEIVED broadcast reloads
 * the list from the database, and DASHBOARD_CHANGED triggers an immediate request. Tapping a row
 * marks it read, broadcasts the selection and hides the row.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.TextMessageAdapter;
import com.quanenor.terminal.database.TextMessageDao;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.TextMessageType;

import app.broadcast.TerminalBroadcaster;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DashboardListFragment extends Fragment {

    protected FragmentActivity activity;

    protected TerminalBroadcaster broadcaster;

    protected TextMessageDao database;

    protected ListView listView;
    protected TextMessageAdapter adapter; // adapter for messages ListView
    protected ArrayList<TextMessageType> messages; // messages to fill the adapter
    protected TextView emptyView; // empty placeholder shown when adapter is empty

    /**
     * The instance created here is replaced by a fresh one on every onResume and set to null on
     * every onPause.
     */
    protected DashboardMessagesReceiver receiver = new DashboardMessagesReceiver();

    /**
     * Null whenever polling is stopped; startPolling runs in onResume and stopPolling in onPause.
     */
    protected Timer refreshTimer = null;

    public DashboardListFragment() {
        // Required empty public constructor
    }

    /**
     * Requires the host activity to implement TerminalCallbacks, or the cast throws
     * ClassCastException. When no connection is available yet, the request is skipped and the next
     * poll tries again.
     */
    private void refreshService() {
        TerminalCallbacks callbacks = (TerminalCallbacks) activity;
        ConnectionCallbacks connection = callbacks.getConnection(); // get the connection service
        if (connection != null) {
            connection.requestDashboard();
        }
    }

    private void startPolling() {
        // A new Timer is created on each call, so the one from the previous resume must already be
        // cancelled, which stopPolling in onPause does.
        refreshTimer = new Timer();
        // The first run has delay 0, so a request goes out as soon as the fragment resumes and
        // then every 60000 ms; at a fixed rate, runs that were delayed are caught up back to back.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the request is posted to the
                // UI thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refreshService();
                    }

                });
            }
        }, 0, 60000); // 1 minute
    }

    private void stopPolling() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        broadcaster = new TerminalBroadcaster(activity);
        database = new TextMessageDao(activity);
        // The DAO stays open for the whole fragment lifetime and is used by both the click handler
        // and reloadMessages.
        database.open();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard_list, container, false);

        view.findViewById(R.id.fragment_dashboard_list_header).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TerminalBroadcaster broadcaster = new TerminalBroadcaster(getActivity());
                broadcaster.notifyBackButtonPressed();
            }
        });

        messages = database.loadAll();
        adapter = new TextMessageAdapter(activity, messages);

        emptyView = (TextView) view.findViewById(R.id.fragment_dashboard_list_empty);
        listView = (ListView) view.findViewById(R.id.fragment_dashboard_list_lv);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TextMessageType message = adapter.getItem(position);
                // The read state is written to the database before the selection is broadcast.
                database.markRead(message.messageId);
                broadcaster.notifyDashboardSelected(message);
                // Only the in-memory item is hidden; the next reloadMessages reads from the
                // database again, so whether the row comes back depends on what loadAll returns.
                message.visible = false;
                adapter.notifyDataSetChanged();
            }
        });

        // Sets the list or placeholder visibility from the actual item count, which the layout
        // alone does not decide.
        reloadMessages();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        database.flush();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the activity captured in onCreate, the same context the receiver was registered
        // with.
        activity.unregisterReceiver(receiver);
        receiver = null;
        stopPolling();
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new DashboardMessagesReceiver();
        ContextCompat.registerReceiver(activity, receiver,
                new IntentFilter("com.quanenor.terminal.DASHBOARD_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver,
                new IntentFilter("com.quanenor.terminal.DASHBOARD_MESSAGES_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        startPolling();
    }

    /**
     * The order matters: the list is read first, then copied into the adapter, and visibility is
     * decided from the adapter count.
     */
    protected void reloadMessages() {
        messages = database.loadAll();
        refreshAdapter();
        updateEmptyState();
    }

    protected void refreshAdapter() {
        adapter.clear();
        for (TextMessageType message : messages) {
            adapter.add(message);
        }
        adapter.notifyDataSetChanged();
    }

    protected void updateEmptyState() {
        // With 0 items the list is hidden and emptyView is shown; with 1 or more it is the
        // reverse.
        if (adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private class DashboardMessagesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String logMessage = "onReceive " + intent.getAction();
            // if parent was destroyed ignore any action
            if (receiver == null) {
                return;
            }
            if (intent.getAction().equals("com.quanenor.terminal.DASHBOARD_MESSAGES_RECEIVED")) {
                reloadMessages();
            } else if (intent.getAction().equals("com.quanenor.terminal.DASHBOARD_CHANGED")) {
                // callback to connection service
                refreshService();
            }
        }
    }
}
