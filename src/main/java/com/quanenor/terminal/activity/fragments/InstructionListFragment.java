/*
 * Shows a list of instruction messages that arrive by broadcast and reports taps on them. On
 * resume it registers a receiver and posts a task that asks the service connection for
 * instructions. That task retries every second until the host activity and its connection are
 * available, then shows a spinning progress view. A matching broadcast refills the adapter and
 * hides the progress view, which then switches between the list and the empty text. Pausing
 * cancels any pending retry and unregisters the receiver, so the receiver is registered only
 * between onResume and onPause.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.InstructionAdapter;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.TextMessageType;

import app.broadcast.TerminalBroadcaster;

import java.util.ArrayList;

public class InstructionListFragment extends Fragment {
	protected FragmentActivity activity;
	protected ListView listView;

	protected InstructionAdapter adapter;
	protected TextView emptyView;
	private View progressView;
	private ImageView progressIcon;

	/**
	 * Replaced by a fresh instance on each resume and set to null on pause; InstructionReceiver
	 * checks this field to drop late broadcasts.
	 */
	protected InstructionReceiver receiver = new InstructionReceiver();
	protected TerminalBroadcaster instructionHandler;

	protected final ArrayList<TextMessageType> messages = new ArrayList<TextMessageType>();	
	
	/**
	 * Created with no Looper argument, so it posts to the looper of the constructing thread;
	 * reloadTask and its retries run there.
	 */
	private final Handler handler = new Handler();
	// Requests the instructions once the service connection is available, retrying every second
	private final Runnable reloadTask = new Runnable() {
		@Override
		public void run() {
			// getActivity() is null while detached; the cast assumes the host implements
			// TerminalCallbacks.
			TerminalCallbacks parent = (TerminalCallbacks)getActivity();
			if (parent != null) {
				ConnectionCallbacks binder = parent.getConnectionCallbacks();
				if (binder != null) {
					// After one successful request no retry is posted, and the progress view stays
					// until a matching broadcast arrives.
					binder.requestInstructions();
					showProgress();
				} else {
					handler.postDelayed(this, 1000L);
				}
				
			} else {
				handler.postDelayed(this, 1000L);
			}
		}		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		// Kept for the fragment's lifetime and used by the item click listener to report the
		// tapped message.
		instructionHandler = new TerminalBroadcaster(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_instruction_list, container, false);

		view.findViewById(R.id.fragment_instruction_list_header).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TerminalBroadcaster terminalBroadcaster = new TerminalBroadcaster(getActivity());
				terminalBroadcaster.notifyBackButtonPressed();
			}
		});

		adapter = new InstructionAdapter(activity, messages);

		emptyView = (TextView) view.findViewById(R.id.fragment_instruction_list_empty);
		progressIcon = (ImageView) view.findViewById(R.id.fragment_instruction_list_progress_iv);
		progressView = view.findViewById(R.id.fragment_instruction_list_progress);

		listView = (ListView) view.findViewById(R.id.fragment_instruction_list_lv);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextMessageType message = adapter.getItem(position);
				instructionHandler.notifyInstructionSelected(message);
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the pending retry stops reloadTask from sending a request while the fragment is
		// paused.
		handler.removeCallbacks(reloadTask);
		activity.unregisterReceiver(receiver);
		// Nulling the field makes any onReceive still queued on the old instance return early.
		receiver = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		receiver = new InstructionReceiver();
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.INSTRUCTION_MESSAGES_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		
		// Posted rather than run directly, so the first attempt happens on the handler's next
		// pass.
		scheduleReload();	
	}
	
	private void scheduleReload() {
		handler.post(reloadTask);
	}

	private void hideProgress() {
		progressView.setVisibility(View.GONE);
		updateEmptyState();

		progressIcon.clearAnimation();
	}
	
	private void showMessages(ArrayList<TextMessageType> messages) {
		// Clears and refills through the adapter, then notifies once, so the list redraws a single
		// time.
		adapter.clear();
		for (TextMessageType message : messages) {
			adapter.add(message);
		}
		adapter.notifyDataSetChanged();

		// hideProgress calls updateEmptyState, which shows the list when the adapter has at least
		// one item and the empty text otherwise.
		hideProgress();
	}
	
	private void showProgress() {
		progressView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);

		// The rotation keeps running until hideProgress clears it.
		progressIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation));
	}
	
	private void updateEmptyState() {
		if (adapter.getCount()>0) {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private class InstructionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String logMessage = "onReceive " + intent.getAction();
			// Ignore broadcasts arriving after the fragment was paused
			if (receiver==null)
				return;
			if (intent.getAction().equals("com.quanenor.terminal.INSTRUCTION_MESSAGES_RECEIVED")) {
				ArrayList<TextMessageType> messages2 = intent.getParcelableArrayListExtra("instructions");
				showMessages(messages2);
			}
		}
	}
}
