/*
 * Shows the taxi's balance and, when settings allow, its priority name and a payment button.
 * onResume registers one receiver for back-button and balance-result broadcasts and starts
 * polling. requestBalance shows the spinner and asks the connection callbacks for the balance,
 * retrying each second until the callbacks exist. The balance broadcast carries success, amount
 * and priority into showBalance, which replaces the spinner with the values. onPause unregisters
 * the receiver and stops the polling.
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
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.EnterPriceDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.broadcast.TerminalBroadcaster;
import app.connection.ConnectionState;
import app.session.TaxiState;

public class TaxiBalanceFragment extends Fragment {
	private BalanceReceiver receiver = null;
	private TextView balanceText;
	private TextView priorityHeaderText;
	private TextView priorityText;
	private Button paymentButton;

	private FragmentActivity activity;
	/**
	 * A Handler created without arguments binds to the creating thread's Looper, so the polling
	 * runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Non-null only while a poll is scheduled or running. stopPolling uses it to remove pending
	 * posts.
	 */
	private Runnable pollRunnable = null;
	private View container;
	protected ImageView progressImage;
	protected View progressView;

	/**
	 * Returns true once a request has been handed to the connection callbacks; the result arrives
	 * later as a broadcast. Without callbacks, it shows a zero balance, an empty priority and the
	 * error message, then returns false so the poller retries.
	 */
	private boolean requestBalance() {
		showProgress();
		TerminalCallbacks callbacks = (TerminalCallbacks) activity;
		if (callbacks != null) {
			ConnectionCallbacks connectionCallbacks = callbacks.getConnectionCallbacks();
			if (connectionCallbacks != null) {
				connectionCallbacks.requestBalance();
				return true;
			}
		}
		showBalance(false, 0, "");
		return false;
	}

	/**
	 * Swaps the spinner for the content container. It is reached only through showBalance.
	 */
	private void hideProgress() {
		container.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
		progressImage.clearAnimation();
	}

	private void showProgress() {
		container.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		progressImage.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.progress_rotation));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_taxi_balance, container, false);
		balanceText = (TextView) v.findViewById(R.id.fragment_taxi_balance_balance_tv);
		// Shows a formatted zero until the first result replaces it.
		balanceText.setText(CurrencyFormat.formatMoney(0));
		priorityHeaderText = (TextView) v.findViewById(R.id.fragment_taxi_balance_taxi_priority_header_tv);
		priorityText = (TextView) v.findViewById(R.id.fragment_taxi_balance_taxi_priority_tv);
		this.container = v.findViewById(R.id.fragment_taxi_balance_container);
		paymentButton = (Button) v.findViewById(R.id.payment_btn);
		v.findViewById(R.id.fragment_taxi_balance_header).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TerminalBroadcaster broadcaster = new TerminalBroadcaster(activity);
				broadcaster.notifyBackButtonPressed();
			}
		});
		progressImage = (ImageView) v.findViewById(R.id.fragment_taxi_balance_progress_iv);
		progressView = v.findViewById(R.id.fragment_taxi_balance_progress);
		// The two priority rows are shown or hidden together according to settings. showBalance
		// still sets the priority text either way.
		if (!TerminalSettings.isPriorityShown()) {
			priorityHeaderText.setVisibility(View.GONE);
			priorityText.setVisibility(View.GONE);
		} else {
			priorityHeaderText.setVisibility(View.VISIBLE);
			priorityText.setVisibility(View.VISIBLE);
		}

		if (!TerminalSettings.isTaxiPaymentsEnabled()) {
			paymentButton.setVisibility(View.GONE);
		} else {
			paymentButton.setVisibility(View.VISIBLE);
			paymentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The price from the dialog is sent through setDistance only while connected;
					// otherwise the activity shows its not-connected notice. Cancel does nothing.
					EnterPriceDialog dialog = new EnterPriceDialog(activity, false, 0, null);
					dialog.setListener(new EnterPriceDialog.PriceListener() {
						@Override
						public void onCancel() {
						}

						@Override
						public void onConfirm(double price, double disctount) {
							TerminalCallbacks callbacks = (TerminalCallbacks) activity;
							if (callbacks != null) {
								if (TaxiState.instance.getConnectionState() == ConnectionState.Connected) {
									ConnectionCallbacks connectionCallbacks = callbacks.getConnectionCallbacks();
									if (connectionCallbacks != null) {
										connectionCallbacks.setDistance(price);
									}
								} else {
									callbacks.showNotConnected();
								}
							}
						}
					});
					dialog.show();
				}
			});
		}

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		activity.unregisterReceiver(receiver);
		receiver = null;
		stopPolling();
	}

	@Override
	public void onResume() {
		super.onResume();
		receiver = new BalanceReceiver();
		// The same receiver instance is registered with two filters, and the single
		// unregisterReceiver call in onPause removes both.
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.GET_TAXI_BALANCE_RECEIVED"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		startPolling();
	}

	private void startPolling() {
		// Removes any earlier poll so two loops never run at once.
		if (pollRunnable != null) {
			stopPolling();
		}
		// retries every second until the service connection is available
		pollRunnable = new Runnable() {
			@Override
			public void run() {
				// Stops rescheduling after the first request that is sent. For example, if the
				// callbacks appear on the third try, attempts run at 0 s, 1 s and 2 s, with the
				// error shown after each of the first two.
				if (!requestBalance()) {
					handler.postDelayed(this, 1000);
				}
			}
		};
		// A zero delay still goes through the handler queue, so the first attempt runs after
		// onResume returns.
		handler.postDelayed(pollRunnable, 0);
	}

	private void stopPolling() {
		if (pollRunnable != null) {
			handler.removeCallbacks(pollRunnable);
			pollRunnable = null;
		}
	}

	private class BalanceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (receiver == null)
				return;
			// The two action checks are independent. The back-button action hands control to the
			// activity.
			if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
				TerminalCallbacks callbacks = (TerminalCallbacks) getActivity();
				callbacks.handleBackButton();
			}
			if (intent.getAction().equals("com.quanenor.terminal.GET_TAXI_BALANCE_RECEIVED")) {
				// Missing extras default to failure and a zero balance, and the priority string
				// may be null.
				showBalance(intent.getBooleanExtra("succeed", false), intent.getDoubleExtra("balance", 0),
						intent.getStringExtra("taxiPriorityName"));
			}
		}
	}

	private void showBalance(boolean succeed, double balance, String priority) {
		// The amount and priority are written even on failure. Then the error is shown and the
		// spinner is removed.
		balanceText.setText(CurrencyFormat.formatMoney(balance));
		priorityText.setText(priority);
		if (!succeed) {
			MyApplication.getInstance().showErrorRes(R.string.unknown_error_please_try_again_later);
		}
		hideProgress();
	}
}
