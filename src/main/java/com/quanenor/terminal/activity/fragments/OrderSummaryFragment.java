/*
 * Shows the active order: either its details, a view with via stops, or a street-pickup
 * placeholder when there is no order. It also shows taximeter price, distance to pickup and
 * discount. onResume registers one OrderReceiver for five broadcast actions and pulls the current
 * state from TaxiState; later broadcasts re-run only the matching update method. For a delayed
 * pickup a Handler runnable alternates the time text every five seconds until stopTimeUpdates
 * removes it. Taximeter and delivery flags are read once in onCreate from shared preferences.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.OrderDetailsVia;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.types.OrderDraft;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.DistanceFormatter;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.ViaActionsFactory;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.session.TaxiState;

public class OrderSummaryFragment extends Fragment {

	/**
	 * Captured in onCreate; the time runnable uses it to format the pickup date.
	 */
	private FragmentActivity activity;

	private TextView termDescriptionText, addressText, distanceText, timeText;
	private TextView addressHeaderText, addressCommentText;
	private TextView sourceText;
	private View timeBlock;
	private View  simpleView;
	private TextView taximeterPriceText;
	private TextView taximeterPriceView;
	private View cardPaymentView;
	private View voucherView;
	private View deliveryBlock;
	private TextView deliveryCashText;
	private TextView deliveryCardText;
	private TextView deliveryPaidText;
	private TextView deliveryPriceText;
	private View viaView;
	private OrderDetailsVia orderDetailsVia;
	private OrderReceiver receiver = null;
	private TextView voucherTypeText;
	private TextView fixedPriceHeader;
	private TextView discountHeader;
	/**
	 * Last order passed to updateOrder; null stands for a street order. Click handlers and the
	 * update methods all read it.
	 */
	private OrderType order = null;
	/**
	 * Both flags come from the configuration preferences in onCreate and do not change while the
	 * fragment lives.
	 */
	private boolean useTaximeter = false;
	private boolean deliveryModeEnabled = false;

	private final Handler handler = new Handler();
	/**
	 * At most one time runnable is tracked; stopTimeUpdates removes it and clears the field.
	 */
	private Runnable timeUpdateTask = null;

	/**
	 * Any previous runnable is removed first, because two runnables toggling the same text would
	 * undo each other's switch.
	 */
	private void startTimeUpdates(){
		if (timeUpdateTask != null) {
			stopTimeUpdates();
		}
		timeUpdateTask = new Runnable() {
			@Override
			public void run() {
				String shortDateTime = DateUtils.formatRelativeDateTime(activity, order.pickupDate);
				String actualText = timeText.getText().toString();
				// alternates between the pickup time and the time left until pickup
				if (actualText.contains(shortDateTime)){
					// Seconds left until pickup, measured against server time rather than the
					// device clock; pickup 10:30:00 with server time 10:20:00 gives 600.
					String put = DateUtils.formatSignedMinutes(order.pickupDate.getTime() / 1000 - DateUtils.currentServerTime().getTime() / 1000);
					timeText.setText(put);
				}else{
					timeText.setText(shortDateTime);
				}
				// Reposts itself, so the loop only ends when stopTimeUpdates removes the callback.
				handler.postDelayed(this, 5 * 1000);
			}
		};
		// With zero delay the first tick runs at once; showOrderDetails has just written the
		// pickup time, so that tick switches to the time left.
		handler.postDelayed(timeUpdateTask, 0);
	}

	private void stopTimeUpdates() {
		if (timeUpdateTask != null) {
			handler.removeCallbacks(timeUpdateTask);
			timeUpdateTask = null;
		}
	}

	/**
	 * The header reads "includes discount" when a fixed price is shown and plain "discount"
	 * otherwise, so callers pass fixedPriceHeader's visibility after setting it.
	 */
	private void updateDiscount(boolean isIncludedDiscount){
		DiscountType discount = TaxiState.instance.getDiscount();
		if (discount != null) {
			String headerText = getContext().getString( isIncludedDiscount ? R.string.includes_discount : R.string.discount );
			discountHeader.setText(headerText + " " +  discount.formatValue());
			discountHeader.setVisibility(View.VISIBLE);
		} else {
			discountHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses the layout: an order without vias shows details, an order with vias shows the via
	 * view, and null shows the street order.
	 */
	private void updateOrder(OrderType order) {
		this.order = order;
		if (order != null && !order.hasVias()) {
			showOrderDetails(order);
		} else if (this.order != null && this.order.hasVias()) {
			showViaOrder(order);
		}else{
			showStreetOrder();
		}
	}

	private void updateDistance() {
		TaxiState appcontext = TaxiState.instance;
		// Distance is shown only for an order without vias, with a known GPS location and with the
		// setting enabled.
		if (appcontext.getLocation() != null &&  order != null && !order.hasVias() && TerminalSettings.isDistanceToOrderShown()) {
			// The Location only carries the pickup coordinates; distanceTo returns meters, which
			// DistanceFormatter renders.
			Location destination = new Location("");

			destination.setLatitude(order.getFromLatitude());
			destination.setLongitude(order.getFromLongitude());
			float distance = destination.distanceTo(appcontext.getLocation());
			distanceText.setText(DistanceFormatter.formatDistance(getContext(), distance));
			distanceText.setVisibility(View.VISIBLE);
		} else {
			distanceText.setVisibility(View.GONE);
		}
	}

	private void showStreetOrder() {
		simpleView.setVisibility(View.VISIBLE);
		viaView.setVisibility(View.GONE);

		addressText.setText(getString(R.string.order_from_street));
		// Removes the arrow drawable that showOrderDetails adds for a real address.
		addressText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		stopTimeUpdates();
		timeText.setVisibility(View.GONE);
		termDescriptionText.setVisibility(View.GONE);
		timeBlock.setVisibility(View.GONE);
		distanceText.setVisibility(View.GONE);

		sourceText.setVisibility(View.GONE);
		addressHeaderText.setVisibility(View.GONE);
		addressCommentText.setVisibility(View.GONE);
		voucherView.setVisibility(View.GONE);
		deliveryBlock.setVisibility(View.GONE);
		fixedPriceHeader.setVisibility(View.GONE);
		cardPaymentView.setVisibility(View.GONE);
		// The street layout has no fixed price, so the discount reads as a plain discount.
		updateDiscount(fixedPriceHeader.getVisibility() == View.VISIBLE);
	}

	private void showOrderDetails(OrderType order) {
		simpleView.setVisibility(View.VISIBLE);
		viaView.setVisibility(View.GONE);

		sourceText.setText(this.order.getSourceText(getActivity(), true));
		addressText.setText(this.order.getFromFullAddress());
		addressText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);

		addressCommentText.setText(this.order.addressComment);

		// Length is checked after setText, so both a null and an empty comment hide the line.
		if (addressCommentText.getText().length() == 0) {
			addressCommentText.setVisibility(View.GONE);
		} else {
			addressCommentText.setVisibility(View.VISIBLE);
		}

		if (this.order.isPickupDelayed()) {
			timeText.setText(DateUtils.formatRelativeDateTime(getActivity(), this.order.pickupDate));
			timeText.setVisibility(View.VISIBLE);
			timeBlock.setVisibility(View.VISIBLE);
			startTimeUpdates();
		} else {
			timeText.setVisibility(View.GONE);
			timeBlock.setVisibility(View.GONE);
		}

		// A wait time shows the term description and colors the time block with the error color.
		termDescriptionText.setVisibility(this.order.hasWaitTime() ? View.VISIBLE : View.GONE);
		if (this.order.hasWaitTime()) {
			this.timeBlock.setBackgroundResource(R.color.error);
		} else {
			this.timeBlock.setBackgroundResource(R.color.d);
		}

		if (deliveryModeEnabled) {
			deliveryBlock.setVisibility(View.VISIBLE);
			deliveryPriceText.setText(CurrencyFormat.formatMoney( this.order.deliveryPrice));
			// delivery payment method: 0 cash, 1 card, 2 already paid
			deliveryCashText.setVisibility(this.order.deliveryPaymentMethod == 0 ? View.VISIBLE : View.GONE);
			deliveryCardText.setVisibility(this.order.deliveryPaymentMethod == 1 ? View.VISIBLE : View.GONE);
			deliveryPaidText.setVisibility(this.order.deliveryPaymentMethod == 2 ? View.VISIBLE : View.GONE);
		} else {
			deliveryBlock.setVisibility(View.GONE);
		}

		// payment method 2 is cashless
		if (order.invoiceId != 0) {
			voucherTypeText.setText((order.invoiceIsCashless) ? getString(R.string.invoice_is_cashless_true) : getString(R.string.invoice_is_cashless_false));
			voucherTypeText.setVisibility(View.VISIBLE);
		} else if (order.paymentMethod == 2 && !order.qrcode.isEmpty()) {
			voucherTypeText.setText(getString(R.string.invoice_is_cashless_true));
			voucherTypeText.setVisibility(View.VISIBLE);
		}else{
			voucherTypeText.setVisibility(View.GONE);
		}
		// The voucher block shows for an invoice, a QR code or payment method 2; invoiceId 0,
		// empty qrcode and payment method 1 hide it.
		if (order.invoiceId > 0 ||
				!order.qrcode.equals("") ||
				order.paymentMethod == 2){
			voucherView.setVisibility(View.VISIBLE);
		} else {
			voucherView.setVisibility(View.GONE);
		}
		// Click behavior follows a priority: a QR code opens the voucher, otherwise payment method
		// 2 opens the bill, otherwise the block is not clickable. The selector background marks
		// the clickable cases.
		if (!order.qrcode.equals("")) {
			voucherView.setBackgroundResource(R.drawable.error_selector);
			voucherView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TerminalCallbacks listener = (TerminalCallbacks) getActivity();
					if (null != listener) {
						// The reservation flag is set before the voucher screen opens.
						TaxiState.instance.setReservation(true);
						listener.showVoucher();
					}
				}
			});
		} else if(order.paymentMethod == 2) {
			voucherView.setBackgroundResource(R.drawable.error_selector);
			voucherView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TerminalSettings.isBillShownForCurrentOrder()) {
						TerminalCallbacks listener = (TerminalCallbacks) getActivity();
						if (null != listener) {
							TaxiState appcontext = TaxiState.instance;
							// The bill is shown from an OrderDraft copy of the active order,
							// stored through setGeoArea before showBill.
							appcontext.setGeoArea(new OrderDraft(appcontext.getActiveOrder()));
							listener.showBill();
						}
					} else{
						// When the bill is disabled for the current order, an error message is
						// shown instead.
						MyApplication.getInstance().showErrorRes(R.string.bill_disabled_wrong_configuration);
					}
				}
			});
		} else{
			voucherView.setBackgroundResource(R.color.error);
			voucherView.setOnClickListener(null);
		}

		// Card payment is offered only when the order carries a non-empty espagoClientId.
		cardPaymentView.setVisibility(this.order.espagoClientId.equals("") ? View.GONE : View.VISIBLE);

		if(cardPaymentView.getVisibility()==View.VISIBLE)
		{
			cardPaymentView.setBackgroundResource(R.drawable.error_selector);
			cardPaymentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TerminalCallbacks listener = (TerminalCallbacks) getActivity();
					if(null!=listener)
					{
						listener.showCardPayment();
					}
				}
			});
		}
		else
		{
			cardPaymentView.setBackgroundResource(R.color.error);
			cardPaymentView.setOnClickListener(null);
		}

		// Only a positive fixed price shows the header; zero or below hides it.
		if (this.order.fixedPrice > 0) {
			fixedPriceHeader.setText(getContext().getString(R.string.fixed_price) + " " +  CurrencyFormat.formatMoney(order.fixedPrice));
			fixedPriceHeader.setVisibility(View.VISIBLE);
		} else {
			fixedPriceHeader.setVisibility(View.GONE);
		}
		// Runs after the fixed price header is set, so the discount wording matches it.
		updateDiscount(fixedPriceHeader.getVisibility() == View.VISIBLE);
	}

	private void showViaOrder(OrderType order) {
		simpleView.setVisibility(View.GONE);
		viaView.setVisibility(View.VISIBLE);
		deliveryBlock.setVisibility(View.GONE);
		// The via view takes over the order display. This method leaves the fixed price header's
		// visibility unchanged, and the discount wording follows it.
		orderDetailsVia.bind(order, ViaActionsFactory.createViaActions(getActivity()), true);
		updateDiscount(fixedPriceHeader.getVisibility() == View.VISIBLE);
	
	}

	private void updateTaximeter() {
		// Hidden when the taximeter is off in the configuration or the order has vias.
		if (!useTaximeter || (order != null && order.hasVias())) {
			taximeterPriceView.setVisibility(View.GONE);
		} else {
			taximeterPriceView.setVisibility(View.VISIBLE);
			TaxiRideState taxiRide = TaxiState.instance.getTaximeter();
			// The running price is shown only while the ride is running or paused; otherwise the
			// label text is shown.
			if (taxiRide.isRunning || taxiRide.isPaused) {
				taximeterPriceText.setText(CurrencyFormat.formatMoney(taxiRide.price));
			} else {
				taximeterPriceText.setText(R.string.taximeter);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = getActivity();

		SharedPreferences prefs =
			getActivity().getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);

		// Stored as strings; only the exact text "true" enables a flag, anything else counts as
		// false.
		useTaximeter =  prefs.getString("UseTaximeter", "false").equals("true");
		deliveryModeEnabled = prefs.getString("DeliveryModeEnabled", "false").equals("true");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View root = inflater.inflate(R.layout.fragment_my_order_simple, container,
				false);

		// The root, the order layout and the via view share one click rule: open details when an
		// order exists, otherwise show a toast.
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
					if (null != order) {
						TerminalCallbacks listener = (TerminalCallbacks) getActivity();
						listener.openOrderDetails();
					} else {
						MyApplication.getInstance().showInfo(getString(R.string.toast_no_details));
					}
			}

		});

		simpleView = root.findViewById(R.id.fragment_my_order_simple_sv);
		viaView = root.findViewById(R.id.fragment_my_order_simple_via_sv);
		addressText = root.findViewById(R.id.fragment_my_order_simple_address);
		sourceText = root.findViewById(R.id.fragment_my_order_simple_source);
		addressHeaderText = root.findViewById(R.id.fragment_my_order_simple_address_header);
		addressCommentText = root.findViewById(R.id.fragment_my_order_simple_address_comment);
		distanceText = root.findViewById(R.id.fragment_my_order_simple_distance);
		timeText = root.findViewById(R.id.fragment_my_order_simple_time);
		termDescriptionText = root.findViewById(R.id.fragment_my_order_simple_term_description);
		timeBlock = root.findViewById(R.id.fragment_my_order_simple_time_block);
		taximeterPriceView = root.findViewById(R.id.fragment_my_order_simple_taximeter_price);
		cardPaymentView = root.findViewById(R.id.fragment_my_order_simple_card_payment);
		voucherView = root.findViewById(R.id.fragment_my_order_simple_voucher);
		voucherTypeText = root.findViewById(R.id.fragment_my_order_simple_voucher_type);
		fixedPriceHeader = root.findViewById(R.id.fragment_my_order_simple_fixed_price_header);
		discountHeader = root.findViewById(R.id.fragment_my_order_simple_discount_header);
		deliveryBlock = root.findViewById(R.id.fragment_my_order_simple_delivery_block);
		deliveryCashText = root.findViewById(R.id.fragment_my_order_simple_delivery_payment_method_cash_tv);
		deliveryCardText = root.findViewById(R.id.fragment_my_order_simple_delivery_payment_method_card_tv);
		deliveryPaidText = root.findViewById(R.id.fragment_my_order_simple_delivery_payment_method_paid_tv);
		deliveryPriceText = root.findViewById(R.id.fragment_my_order_simple_delivery_price_tv);
		// Optional parts start hidden until the first update from onResume decides what to show.
		distanceText.setVisibility(View.GONE);
		timeText.setVisibility(View.GONE);
		termDescriptionText.setVisibility(View.GONE);
		timeBlock.setVisibility(View.GONE);
		taximeterPriceView.setVisibility(View.GONE);
		cardPaymentView.setVisibility(View.GONE);
		voucherView.setVisibility(View.GONE);
		fixedPriceHeader.setVisibility(View.GONE);
		discountHeader.setVisibility(View.GONE);

		taximeterPriceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TerminalCallbacks listener = (TerminalCallbacks) getActivity();
				listener.showTaximeter();
			}
		});

		// Uses the same view ID as taximeterPriceView, so both fields point to the same TextView.
		taximeterPriceText = (TextView) root
				.findViewById(R.id.fragment_my_order_simple_taximeter_price);

		View orderLayout = root.findViewById(R.id.fragment_my_order_simple_order_layout);
		orderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != order) {
					TerminalCallbacks listener = (TerminalCallbacks) getActivity();
					listener.openOrderDetails();
				} else {
					MyApplication.getInstance().showInfo(getString(R.string.toast_no_details));
				}
			}
		});

		orderDetailsVia = (OrderDetailsVia)root.findViewById(R.id.fragment_my_order_simple_order_details_via);
		orderDetailsVia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != order) {
					TerminalCallbacks listener = (TerminalCallbacks) getActivity();
					listener.openOrderDetails();
				} else {
					MyApplication.getInstance().showInfo(getString(R.string.toast_no_details));
				}
			}
		});

		return root;
	}

	private class OrderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (receiver == null) {
				// Přijímač již je neplatný
				return;
			}

			if (intent.getAction().equals("com.quanenor.terminal.ORDER_CHANGED")) {
				updateOrder(TaxiState.instance.getActiveOrder());
			} else if (intent.getAction().equals("com.quanenor.terminal.ORDER_DATA_MODIFIED")) {
				// A modification with the isReserved extra set to true does not redraw the order.
				if(!intent.getBooleanExtra("isReserved", false)){
					updateOrder(TaxiState.instance.getActiveOrder());
				}
			}
			// Separate ifs rather than else-if, so each action still reaches its own update.
			if (intent.getAction().equals("com.quanenor.terminal.TAXIMETER_DATA_CHANGED")) {
				updateTaximeter();
			}
			if (intent.getAction().equals("com.quanenor.terminal.GPS_LOCATION_CHANGED")) {
				updateDistance();
			}
			if (intent.getAction().equals("com.quanenor.terminal.DISCOUNT_CHANGED")) {
				// Keeps the "includes discount" wording in step with the fixed price header
				// currently shown.
				boolean isIncludesDiscount = fixedPriceHeader.getVisibility() == View.VISIBLE;
				updateDiscount(isIncludesDiscount);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the self-reposting runnable so it does not keep running after the fragment is
		// destroyed.
		stopTimeUpdates();
	}

	@Override
	public void onPause() {
		super.onPause();
		// One unregisterReceiver call removes all five filter registrations made in onResume.
		getActivity().unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A single receiver instance is registered once per action, each with its own filter.
		receiver = new OrderReceiver();
		ContextCompat.registerReceiver(getActivity(), receiver,
				new IntentFilter("com.quanenor.terminal.GPS_LOCATION_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);		
		ContextCompat.registerReceiver(getActivity(), receiver,
				new IntentFilter("com.quanenor.terminal.ORDER_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver,
				new IntentFilter("com.quanenor.terminal.ORDER_DATA_MODIFIED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver,
				new IntentFilter("com.quanenor.terminal.TAXIMETER_DATA_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.DISCOUNT_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// Broadcasts sent while paused were missed, so the order, taximeter and distance are read
		// fresh from TaxiState here.
		updateOrder(TaxiState.instance.getActiveOrder());
		updateTaximeter();
		updateDistance();	
	}	


}
