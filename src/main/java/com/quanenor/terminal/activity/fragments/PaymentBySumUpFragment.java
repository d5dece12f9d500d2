/*
 * Takes a card payment for the current fare through SumUpHelper in two stages: the continue button
 * opens the login, and a login result of 1 or 11 launches a payment request built from the amount
 * and the active order. Results arrive either as broadcasts handled by SumUpResultReceiver or, on
 * resume, as codes read from the TaxiState subtotal and seat count fields, which are then zeroed.
 * A payment result of 1 shows a non-cancelable success dialog that goes back, and when connected
 * reports the fare to the connection callbacks. setAmount keeps the shown amount and the TaxiState
 * start fare equal.
 */
package com.quanenor.terminal.activity.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.EnterPriceDialog;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.DiscountCalculator;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.broadcast.TerminalBroadcaster;
import app.connection.ConnectionState;
import app.session.TaxiState;
import sumup.payment.PaymentRequest;
import sumup.payment.SumUpHelper;

import java.util.UUID;

public class PaymentBySumUpFragment extends Fragment {
	private SumUpResultReceiver resultReceiver = null;
	/**
	 * Captured in onCreateView; the result handlers use it for dialogs, errors and
	 * TerminalCallbacks casts.
	 */
	private FragmentActivity hostActivity;

	private OrderType order;
	/**
	 * The continue button requires at least 1.0 before login starts.
	 */
	private double amount = 0;

	private View separator1;
	private View separator2;
	private TextView priceText;
	private TextView titleText;
	private TextView infoText;
	private Button continueButton;
	private Button priceButton;
	private Button cancelButton;
	
	/**
	 * Last handled login and payment result codes; 0 means no result is held.
	 */
	private int loginResultCode = 0;
	private int paymentResultCode = 0;
	
	/**
	 * Only opens the login; the payment itself starts from handleLoginResult once a success code
	 * comes back. A null helper makes the button do nothing.
	 */
	private void startPayment() {
		SumUpHelper helper = SumUpHelper.getInstance();

		if (helper != null) {
			helper.openLogin(getActivity());
		}
	}

	private void launchSumUpPayment() {
		PaymentRequest request = new PaymentRequest();
		request.amount = amount;
		request.title = getString(R.string.sumup_payment_title);
		request.receiptSms = "";
		request.receiptEmail = "";

		if (null == order) {
			request.additionalInfo.put("order_type",
					getString(com.quanenor.terminal.R.string.order_from_street));
		} else {
			request.additionalInfo.put("order_type",
					getString(com.quanenor.terminal.R.string.order_from_system));
			// An order from the system adds its id and both addresses; a null order adds only the
			// street-order label.
			request.additionalInfo.put("order_id", order.orderId.toString());
			request.additionalInfo.put("order_address", order.getFromAddress());
			request.additionalInfo.put("order_address_to",
					order.getToAddress());
		}
		request.additionalInfo.put("taxi_id",
				String.valueOf(TaxiState.instance.getBaseNumber()));
		// A new random UUID is generated for each launch, so every attempt gets its own foreign
		// transaction id.
		request.foreignTransactionId = UUID.randomUUID().toString();

		SumUpHelper helper = SumUpHelper.getInstance();
		if (helper != null) {
			helper.startPayment(getActivity(), request);
		}
	}

	private void setAmount(double price) {
		// Writing the start fare lets onResume restore the amount. The title switches on amount >
		// 0, so 0 shows the enter-price text and 12.5 shows the start-payment text.
		TaxiState.instance.setStartFare(price);
		amount = price;
		priceText.setText(CurrencyFormat.formatMoney(amount));		
		String title = amount > 0 ? getString(R.string.sumup_payment_start_payment) :getString(R.string.sumup_payment_enter_price);
		titleText.setText(title);		
	}
	
	private void handleLoginResult(int resultCode) {
		String str = "updateLoginResultCode = " + resultCode;
		loginResultCode = resultCode;
		// Codes 1 and 11 go straight to the payment; any other code keeps the screen and shows the
		// retry title with the helper's message for that code.
		if (1 == resultCode || 11 == resultCode) {
			launchSumUpPayment();
		} else {
			titleText.setText(getString(R.string.sumup_payment_try_again));
			infoText.setText(SumUpHelper.getResultMessage(resultCode));
		}
	}

	private void handlePaymentResult(int resultCode) {
		String str = "updatePaymentResultCode = " + resultCode;
		paymentResultCode = resultCode;
		// Only code 1 counts as success; any other payment code shows the retry title and message.
		if (1 == resultCode) {
			MessageDialog dlg = new MessageDialog(hostActivity, getString(R.string.success), getString(R.string.card_payment_succeed));
			dlg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						((TerminalCallbacks)(hostActivity)).goBack();
					}
				});

			// Not cancelable, so the dialog is left only through OK, which calls goBack.
			dlg.setCancelable(false);
			dlg.show();
			
			TaxiState taxiState = TaxiState.instance;
			if (taxiState.getConnectionState() == ConnectionState.Connected) {
				ConnectionCallbacks npc = ((TerminalCallbacks) hostActivity).getConnectionCallbacks();
				if (npc != null) {
					// The reported fare is the amount passed through revertDiscountType with the
					// current discount, not the amount itself.
					double fare = DiscountCalculator.revertDiscountType(amount, taxiState.getDiscount());
					// With no active order an empty OrderIDType is sent as the id.
					npc.setOrderPrice(taxiState.getActiveOrder() != null ? taxiState.getActiveOrder().orderId : new OrderIDType(), fare, 0);					
				}
			}
		}
		else
		{
			titleText.setText(getString(com.quanenor.terminal.R.string.sumup_payment_try_again));
			infoText.setText(SumUpHelper.getResultMessage(resultCode));			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		hostActivity = getActivity();
		
		View result = inflater.inflate(R.layout.fragment_payment_by_sumup, container, false);

		// A header tap sends the back-button broadcast, which this fragment's receiver turns into
		// goBack.
		result.findViewById(R.id.fragment_payment_by_sumup_header).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TerminalBroadcaster broadcaster = new TerminalBroadcaster(getActivity());
					broadcaster.notifyBackButtonPressed(); 
				}});		

		priceText = (TextView)result.findViewById(R.id.fragment_payment_by_sumup_price);
		titleText = (TextView)result.findViewById(R.id.fragment_payment_by_sumup_title);
		infoText = (TextView)result.findViewById(R.id.fragment_payment_by_sumup_info);
		separator1 = result.findViewById(R.id.fragment_payment_by_sumup_separator_1);
		separator2 = result.findViewById(R.id.fragment_payment_by_sumup_separator_2);

		continueButton = (Button)result.findViewById(R.id.continue_btn);
		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Example: an amount of 0.5 shows the minimum-price error instead of opening the
				// login.
				if(amount >= 1.0)
					startPayment();
				else
					MyApplication.getInstance().showError(hostActivity.getString(R.string.sumup_payment_minimum_price));
			}
		});

		priceButton = (Button)result.findViewById(R.id.price_btn);
		priceButton.setText(getString(R.string.PRICE));
		priceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				TaxiState taxiState = TaxiState.instance;

                // The dialog starts from the price before discount and the current discount.
                EnterPriceDialog npd = new EnterPriceDialog(hostActivity, true, taxiState.getPriceBeforeDiscount(), taxiState.getDiscount());
				npd.setListener(new EnterPriceDialog.PriceListener() {
					@Override
					public void onConfirm(double endFare, double endFareCalculated) {
						try {
							// The calculated fare wins when positive, otherwise the entered fare
							// is used; any exception from setAmount is swallowed.
							if(endFareCalculated>0)
								setAmount(endFareCalculated);
							else
								setAmount(endFare);
						} catch (Exception e) {}
					}
                    @Override
                    public void onCancel() {
                    }
				});
				npd.show();
			}
		});

		cancelButton = (Button)result.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		cancelButton.setVisibility(View.GONE);

		return result;
	}

	
    @Override
    public void onPause(){
    	super.onPause(); 

    	Activity activity = getActivity();
    	
    	if (activity != null) {
    		// The receiver is unregistered only when the activity is still attached.
    		activity.unregisterReceiver(resultReceiver);
    	}
    	
        resultReceiver = null;
    }

    @Override
    public void onResume(){
    	super.onResume();
        resultReceiver = new SumUpResultReceiver();
        ContextCompat.registerReceiver(getActivity(), resultReceiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), resultReceiver, new IntentFilter("com.quanenor.terminal.SUMUP_LOGIN_RESULT_CODE_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), resultReceiver, new IntentFilter("com.quanenor.terminal.SUMUP_PAYMENT_RESULT_CODE_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);     

        TaxiState taxiState = TaxiState.instance;
        // The order and amount are reloaded from TaxiState on every resume.
        order = taxiState.getActiveOrder();
		setAmount(taxiState.getStartFare());
		// Result codes are passed through the subtotal and seat count fields and reset to 0 at
		// once, so each stored code is handled on one resume only.
		paymentResultCode = taxiState.getSubtotal();
		loginResultCode = taxiState.getSeatCount();
		taxiState.setSubtotal(0);
		taxiState.setSeatCount(0);

        // A stored login success wins, and a stored payment code is handled only otherwise.
        // Example: seat count 11 with subtotal 1 launches a new payment and leaves that payment
        // code unhandled here; a failed login code with subtotal 0 does nothing.
        if(loginResultCode != 0 && (loginResultCode == 1 || loginResultCode == 11))
        	handleLoginResult(loginResultCode);
        else
			if(paymentResultCode != 0)
				handlePaymentResult(paymentResultCode);
    }

	private class SumUpResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String str = "onReceive " + intent.getAction();

			
			if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
				((TerminalCallbacks)(getActivity())).goBack();
			}
			
			if(intent.getAction().equals("com.quanenor.terminal.SUMUP_LOGIN_RESULT_CODE_RECEIVED")) {
				// Clears the stored login code so a later onResume does not handle it again; a
				// missing resultCode extra gives 0, which takes the retry path.
				TaxiState.instance.setSeatCount(0);
				int resultCode = intent.getIntExtra("resultCode", 0);
				handleLoginResult(resultCode);
			}
			
			if(intent.getAction().equals("com.quanenor.terminal.SUMUP_PAYMENT_RESULT_CODE_RECEIVED")) {
				// Clears the stored payment code for the same reason; a missing extra gives 0 and
				// shows the retry text.
				TaxiState.instance.setSubtotal(0);
				int resultCode = intent.getIntExtra("resultCode", 0);
				handlePaymentResult(resultCode);
			}
		}
	}
}
