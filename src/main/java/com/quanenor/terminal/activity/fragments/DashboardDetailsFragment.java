/*
 * Shows one dashboard text message in a details view and keeps it across view recreation. When the
 * view is created, the message stored in TaxiState is displayed. While the fragment is resumed, a
 * receiver swaps in any message carried by a DASHBOARD_SELECTED broadcast. When the view is
 * destroyed, the shown message is written back to TaxiState for the next view. Tapping the header
 * broadcasts a back-button press.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.MessageDetails;
import com.quanenor.terminal.types.TextMessageType;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

public class DashboardDetailsFragment extends Fragment {

    private FragmentActivity activity;

    private TerminalBroadcaster broadcaster;

    private MessageDetails detailsView;

    /**
     * Set only by showMessage, so it holds the last non-null message shown, or null if none has
     * arrived yet.
     */
    private TextMessageType message; // currently shown message

    /**
     * Non-null only between onResume and onPause; the receiver checks it to drop deliveries that
     * come in after onPause.
     */
    private DashboardReceiver receiver = null;

    public DashboardDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        broadcaster = new TerminalBroadcaster(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard_details, container, false);

        view.findViewById(R.id.fragment_dashboard_details_header).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                broadcaster.notifyBackButtonPressed();
            }
        });

        detailsView = (MessageDetails) view.findViewById(R.id.fragment_dashboard_details_details);
        // Must run after detailsView is found, because showMessage writes into it.
        showMessage(TaxiState.instance.getIncomingMessage());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Storing the shown message here lets the next onCreateView display the same message again
        // instead of falling back to an older one.
        TaxiState.instance.setIncomingMessage(message);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The same receiver object was registered under both filters in onResume, so this one
        // unregister call removes both registrations.
        getActivity().unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new DashboardReceiver();
        ContextCompat.registerReceiver(getActivity(), receiver,
                new IntentFilter("com.quanenor.terminal.DASHBOARD_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver,
                new IntentFilter("com.quanenor.terminal.DASHBOARD_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private class DashboardReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String logMessage = "onReceive " + intent.getAction();
            // if parent was destroyed ignore any action
            if (receiver == null) {
                return;
            }
            // DASHBOARD_CHANGED is also delivered to this receiver but matches no branch, so it
            // has no effect here.
            if (intent.getAction().equals("com.quanenor.terminal.DASHBOARD_SELECTED")) {
                TextMessageType message = intent.getParcelableExtra("message");
                showMessage(message);
            }
        }
    }

    /**
     * A null message is ignored, so the previous message stays on screen and in the field.
     */
    private void showMessage(TextMessageType message) {
        if (message != null) {
            detailsView.setMessage(message);
            this.message = message;
        }
    }
}
