/*
 * Shows one instruction text message in a MessageDetails view and keeps it in the shared TaxiState
 * between view instances. The view starts from TaxiState's outgoing message, and a selection
 * broadcast received while resumed replaces it. onDestroyView writes the current message back so
 * the next view shows it again. Tapping the header asks the broadcaster to report a back-button
 * press.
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

public class InstructionDetailsFragment extends Fragment {

	private FragmentActivity activity;

    private MessageDetails detailsView;
	
	private InstructionReceiver receiver = null;
	private TextMessageType message = null;
	private TerminalBroadcaster broadcaster;
	

	/**
	 * Ignores null messages, so a selection broadcast without a message extra keeps the one
	 * already shown.
	 */
	private void showMessage(TextMessageType message) {
		if (message != null) {
			detailsView.bindDetails(message, null, true, false, false);
			this.message = message;
		}
	} 

    /* Lifecycle */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		broadcaster = new TerminalBroadcaster(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view;
		view = inflater.inflate(R.layout.fragment_instruction_details, container, false);

        view.findViewById(R.id.fragment_instruction_details_header).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                broadcaster.notifyBackButtonPressed();
            }
        });

		detailsView = (MessageDetails) view.findViewById(R.id.fragment_instruction_details_details);

		showMessage(TaxiState.instance.getOutgoingMessage());

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stores null if no message was ever shown.
		TaxiState.instance.setOutgoingMessage(message);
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
		receiver = new InstructionReceiver();
		// Registered on resume and unregistered on pause, so selections are handled only while the
		// fragment is resumed; not exported, so only senders inside the app reach it.
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.INSTRUCTION_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}	
	
	private class InstructionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String log = "onReceive " + intent.getAction();
			// Drops broadcasts that arrive after onPause has cleared the field.
			if (null == receiver) {
				return;
			}

			if (intent.getAction().equals("com.quanenor.terminal.INSTRUCTION_SELECTED")) {
				TextMessageType message = intent.getParcelableExtra("message");
				showMessage(message);
			}
		}
	}
}
