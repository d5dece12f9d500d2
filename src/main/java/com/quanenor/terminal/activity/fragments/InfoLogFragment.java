/*
 * Shows the session's info log in a list with the newest entry first, and refreshes it on resume
 * and whenever a new-info-log broadcast arrives. loadLogs copies the entries from TaxiState into
 * the shared logs list that the adapter wraps, reverses them, redraws the list, scrolls to the top
 * and toggles the empty view. The receiver is registered in onResume and unregistered in onPause,
 * so refreshes only happen while the fragment is resumed. Tapping an entry broadcasts its
 * selection unless it has nothing to show or the terminal is offline, and tapping the header
 * broadcasts a back press.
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

import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.InfoLogAdapter;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.InfoLogType;
import com.quanenor.terminal.util.ConnectivityChecks;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Collections;

public class InfoLogFragment extends Fragment {

    /**
     * Set to null in onPause, which is how onReceive recognises a delivery that arrives after
     * unregistering.
     */
    private LogReceiver receiver = null; // receives new info log notifications

    protected ListView listView;
    protected InfoLogAdapter adapter;

    protected TextView emptyView;
    /**
     * The adapter is built on this exact list, so it is only ever changed in place (clear and
     * addAll), never replaced.
     */
    protected final ArrayList<InfoLogType> logs = new ArrayList<>();

    private void loadLogs() {
        // Cleared first so repeated loads replace the contents rather than appending duplicates.
        logs.clear();

        ArrayList<InfoLogType> ilogs = TaxiState.instance.getInfoLog();

        logs.addAll(ilogs);
        // Reversing puts the store's last entry at position 0, which is where the scroll below
        // points.
        Collections.reverse(logs);

        adapter.notifyDataSetChanged();

        // Posted so the selection is applied after the list has laid out the new data.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Scroll to the newest entry
                listView.setSelection(0);
            }
        });

        updateEmptyState();
    }

    protected void updateEmptyState() {
        if (logs.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_log_list, container, false);

        view.findViewById(R.id.fragment_info_log_list_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TerminalBroadcaster terminalBroadcaster = new TerminalBroadcaster(getActivity());
                terminalBroadcaster.notifyBackButtonPressed();
            }
        });

        adapter = new InfoLogAdapter(getActivity(), R.layout.adapter_item_logs, logs);

        emptyView = view.findViewById(R.id.fragment_info_log_list_empty);

        listView = view.findViewById(R.id.fragment_info_log_list_lv);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                InfoLogType log;
                log = adapter.getItem(position);
                // An entry with order id 0 and empty message text has no details to open, so a
                // toast is shown instead of a broadcast.
                if (log.orderId.orderId == 0 && log.message.text.equals("")) {
                    MyApplication.getInstance().showInfoRes(R.string.toast_no_details);
                    return;
                }

                // Details are only requested while the terminal is connected.
                if (!ConnectivityChecks.isTerminalConnected()) {
                    MyApplication.getInstance().showInfoRes(R.string.toast_no_details_disconnected);
                    return;
                }

                TerminalBroadcaster terminalBroadcaster = new TerminalBroadcaster(getActivity());
                terminalBroadcaster.notifyInfoLogSelected(log);
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh receiver is made on each resume, and RECEIVER_NOT_EXPORTED limits it to
        // broadcasts from this app.
        receiver = new LogReceiver();
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.NEW_INFO_LOG_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Reloading here picks up entries added while the fragment was paused.
        loadLogs();
    }

    private class LogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = "onReceive " + intent.getAction();

            // Ignores a delivery that lands after onPause has cleared the field.
            if (receiver == null) {
                return; // unregistered
            }

            String action = intent.getAction();

            if (action.equals("com.quanenor.terminal.NEW_INFO_LOG_RECEIVED")) {
                loadLogs();
            }
        }
    }

}
