/*
 * Builds the right-hand menu of order actions as up to two titled groups, one for the current
 * order and one for reservations. What goes in them comes from the taxi state, the shared
 * TaxiState singleton and configuration flags. refreshMenu empties the item container and adds
 * whatever the two group builders return, leaving out a group that came out empty. onResume
 * registers a broadcast receiver and draws the menu once from the current taxi status; state,
 * order and reservation broadcasts then redraw it until onPause unregisters the receiver. Most
 * item clicks go to the host activity through TerminalCallbacks, so onCreate must cast the
 * activity before any menu is built.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.MenuGroupView;
import com.quanenor.terminal.activity.others.MenuItem;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.OrderDraft;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.ConnectivityChecks;
import com.quanenor.terminal.util.TerminalSettings;

import app.session.TaxiState;

import java.util.ArrayList;

public class OrderMenuFragment extends Fragment
{
	/**
	 * Filled by refreshMenu and set in onCreateView, so refreshMenu may only run once the view
	 * exists; onResume ensures that.
	 */
	LinearLayout itemContainer;

	/**
	 * Host activity, cast in onCreate; menu actions and the SharedPreferences lookup go through
	 * it, so the host must implement TerminalCallbacks and also be a Context.
	 */
	TerminalCallbacks terminalActivity;

	/**
	 * Non-null only between onResume and onPause; onReceive checks it so broadcasts that arrive
	 * after unregistering are ignored.
	 */
	private OrderChangeReceiver receiver = null;

	/**
	 * Holds the last state passed to refreshMenu; each refresh overwrites it before it is read.
	 */
	private int currentState = 8;

	/**
	 * Collects order items for the given taxi state and wraps them in one group. Any state other
	 * than 3 or 4 yields no items and so returns null. Items are added in a fixed order, and each
	 * is gated by a setting, so the group's content depends on configuration as much as on the
	 * order.
	 */
	private MenuGroupView createOrderGroup(int taxiState)
	{
		final ArrayList<MenuItem> channel = new ArrayList<MenuItem>();

		// Flags from this store are compared with the string "true"; a missing key falls back to
		// "false", so an option stays hidden until it is configured.
		SharedPreferences cnf = ((Context) terminalActivity).getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);

		if ((taxiState == 4) || (taxiState == 3))
		{
			// Read once per build; actions that capture this value see the order as it was at the
			// last refresh unless they read TaxiState again.
			final OrderType order = TaxiState.instance.getActiveOrder();

			if(order != null)
			{
				channel.add(new MenuItem(
						getString(R.string.order_details),
						getResources().getDrawable(R.drawable.ic_order_info),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								terminalActivity.showOrderDetails();
							}
						}
				));

				// The map item is added only on API levels above Froyo.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
					channel.add(new MenuItem(
							getString(R.string.show_on_map),
							getResources().getDrawable(R.drawable.ic_order_show_on_map),
							new MenuItem.Action()
							{
								@Override
								public void run()
								{
									terminalActivity.showOrderOnMap();
								}
							}
					));

				if(cnf.getString("ShowOrderOptionsTravelTime", "false").equals("true"))
				{
					channel.add(new MenuItem(
							getString(R.string.travel_time),
							getResources().getDrawable(R.drawable.ic_order_travel_time),
							new MenuItem.Action()
							{
								@Override
								public void run()
								{
									// Uses the order snapshot taken when the menu was built.
									terminalActivity.showTravelTime(order.orderId);
								}
							}
					));
				}

				if(cnf.getString("ShowOrderOptionsWrongAddress", "false").equals("true"))
				{
					channel.add(new MenuItem(
							getString(R.string.wrong_address),
							getResources().getDrawable(R.drawable.ic_order_wrong_address),
							new MenuItem.Action()
							{
								@Override
								public void run()
								{
									terminalActivity.reportWrongAddress();
								}
							}
					));
				}

				// Either of the two bell settings is enough to show this item.
				if(TerminalSettings.isOrderOptionsBellShown() || TerminalSettings.isOrderOptionsBellOnFrontShown())
				{
					MenuItem alarmNotifyMenuItem = new MenuItem(
							AppPreferences.getNotifyCustomerLabel(),
							getResources().getDrawable(R.drawable.ic_order_bell),
							new MenuItem.Action()
							{
								@Override
								public void run()
								{
									terminalActivity.sendCustomerNotification();
								}
							}
					);

					// A notification value of 2 gives the item the success colour; the no-customer
					// item below uses the same test.
					if(order.notification == 2)
						alarmNotifyMenuItem.setColor(getResources().getColor(R.color.success));

					channel.add(alarmNotifyMenuItem);
				}

				if(cnf.getString("ShowOrderOptionsCustomerInCar", "false").equals("true"))
				{
					channel.add(new MenuItem(
							getString(R.string.customer_in_car),
							getResources().getDrawable(R.drawable.ic_order_customer_in_car),
							new MenuItem.Action()
							{
								@Override
								public void run() {
									// Reads the active order id at click time instead of using the
									// captured order.
									terminalActivity.reportCustomerInCar(TaxiState.instance.getActiveOrderId());
								}
							}
					));
				}

				if(TerminalSettings.isOrderOptionsNoCustomerShown() || TerminalSettings.isOrderOptionsNoCustomerOnFrontShown())
				{
					MenuItem customerNotComeMenuItem = new MenuItem(getString(R.string.no_customer),
							getResources().getDrawable(R.drawable.ic_order_no_customer),
							new MenuItem.Action()
							{
								@Override
								public void run() {
									terminalActivity.reportNoCustomer();
								}
							}
					);

					if(order.notification == 2)
						customerNotComeMenuItem.setColor(getResources().getColor(R.color.success));

					channel.add(customerNotComeMenuItem);
				}
			}

			// Most items from here to the bill item are gated only by settings, so state 3 or 4
			// without an active order can still produce a group.
			if(TerminalSettings.isCashRegisterShown())
			{
				channel.add(new MenuItem(
						getString(R.string.cash_register),
						getResources().getDrawable(R.drawable.ic_order_receipt),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								terminalActivity.openCashRegister();
							}
						}
				));
			}

			if(cnf.getString("UseTaximeter", "false").equals("true"))
			{
				channel.add(new MenuItem(
						getString(R.string.taximeter),
						getResources().getDrawable(R.drawable.ic_order_taximeter),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								terminalActivity.showTaximeter();
							}
						}
				));
			}

			if(TerminalSettings.isDestinationAreaIdButtonVisible())
			{
				channel.add(new MenuItem(
						getString(R.string.target),
						getResources().getDrawable(R.drawable.ic_order_dest_area),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								terminalActivity.selectDestinationArea();
							}
						}
				));
			}

			if(TerminalSettings.isEnterDestinationAddressButtonEnabled())
			{
				channel.add(new MenuItem(
						getString(R.string.destination_address),
						getResources().getDrawable(R.drawable.ic_item_dest_address),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								terminalActivity.showDestinationAddress(false);
							}
						}
				));
			}

			if(cnf.getString("ShowOrderOptionsTimeToFree", "false").equals("true")) {
				MenuItem timeToFreeMenuItem = new MenuItem(getString(R.string.time_to_free),
						getResources().getDrawable(R.drawable.ic_order_time_to_free),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								terminalActivity.setTimeToFree();
							}
						}
				);
				channel.add(timeToFreeMenuItem);
			}

			// order is passed exactly as read above and may be null at this point.
			if(TerminalSettings.isOrderOptionsPriceShown(order))
			{
				channel.add(new MenuItem(
						getString(R.string.price_for_order),
						getResources().getDrawable(R.drawable.ic_order_price),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								// The cash register setting is checked again at click time, so a
								// change made after the menu was built selects the other price
								// path.
								if(TerminalSettings.isCashRegisterShown())
									terminalActivity.enterPriceWithCashRegister();
								else
									terminalActivity.enterOrderPrice(0);
							}
						}
				));
			}


			if(TerminalSettings.isDiscountShown())
			{
				channel.add(new MenuItem(
						getString(R.string.discount),
						getResources().getDrawable(R.drawable.ic_order_discount),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								terminalActivity.showDiscount();
							}
						}
				));
			}

			if(cnf.getString("ShowVoucher", "false").equals("true"))
			{
				channel.add(new MenuItem(
						getString(R.string.voucher_payment),
						getResources().getDrawable(R.drawable.ic_order_voucher),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								terminalActivity.payWithVoucher();
							}
						}
				));
			}

			if(TerminalSettings.isCreditCardPaymentShownForCurrent()) {
				channel.add(new MenuItem(
						getString(R.string.credit_card_payment),
						getResources().getDrawable(R.drawable.ic_order_card),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								terminalActivity.payWithCreditCard();
							}
						}
				));
			}

			if(TerminalSettings.isSumUpPaymentShown())
			{
				channel.add(new MenuItem(
						getString(R.string.sumup_payment),
						this.getResources().getDrawable(R.drawable.ic_order_sumup),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								// Without the required settings the payment does not start and a
								// warning is shown instead. Before paying, the start fare is set
								// to the taximeter price before discount, or to 0.0 when the
								// taximeter is off.
								if(ConnectivityChecks.hasRequiredSettings())
								{
									if(AppPreferences.isUseTaximeter())
										TaxiState.instance.setStartFare(TaxiState.instance.getPriceBeforeDiscount());
									else
										TaxiState.instance.setStartFare(0.0);

									terminalActivity.payWithSumUp();
								}
								else
									terminalActivity.showMessage(getString(R.string.sumup_payment_no_settings_warning), true);
							}
						}));
			}

			if(AppPreferences.isSawaPaymentEnabled())
			{
				channel.add(new MenuItem(
						getString(R.string.sawa_payment),
						this.getResources().getDrawable(R.drawable.ic_order_payment),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								terminalActivity.payWithSawa();
							}
						}));
			}

			// Shown only when an intercom number is configured and there is either an active order
			// or permission to call without one.
			if((order != null || TerminalSettings.isCallWithoutOrderAllowed()) && !TerminalSettings.getIntercomPhoneNumber().equals(""))
				channel.add(new MenuItem(
						getString(R.string.call_to_customer),
						this.getResources().getDrawable(R.drawable.ic_call),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								// Both dialing branches call the intercom number; the order's
								// phone number only decides whether the first branch is taken.
								if((order != null) && !order.phoneNumber.equals(""))
									MyApplication.getInstance().dialPhone(TerminalSettings.getIntercomPhoneNumber(),false);
								else if (TerminalSettings.isCallWithoutOrderAllowed())
									MyApplication.getInstance().dialPhone(TerminalSettings.getIntercomPhoneNumber(),false);
								else
									terminalActivity.showMessage(getString(R.string.no_customer_phone_number), true);
							}}));

			if(TerminalSettings.isBillShownForCurrentOrder()) {
				channel.add(new MenuItem(
						getString(R.string.bill),
						getResources().getDrawable(R.drawable.ic_order_bill),
						new MenuItem.Action()
						{
							@Override
							public void run()
							{
								// Builds a draft from the active order, fills in the taximeter
								// price and the distance in meters truncated to int, and passes it
								// to setGeoArea before the bill is shown.
								TaxiState taxi = TaxiState.instance;
								
								final OrderDraft pcd = new OrderDraft(taxi.getActiveOrder());
								pcd.price = taxi.buildTaximeterSummary().price;
								pcd.distance = (int) taxi.buildTaximeterSummary().getDistanceInMeters();

								taxi.setGeoArea(pcd);

								terminalActivity.showBill();
							}
						}
				));
			}

			// Bad order, cancel and transfer need an active order and are added last; their clicks
			// go to the handler methods below through method references.
			if(order != null)
			{
				if(TerminalSettings.isOrderOptionsBadOrderShown() || TerminalSettings.isOrderOptionsBadOrderOnFrontShown())
				{
					MenuItem markOrderMenuItem = new MenuItem(
							getString(R.string.bad_order),
							getResources().getDrawable(R.drawable.ic_order_mine),
							this::onBadOrderClick
					);
					markOrderMenuItem.setColor(getResources().getColor(R.color.r));

					channel.add(markOrderMenuItem);
				}

				if(TerminalSettings.isOrderOptionsCancelShown() || TerminalSettings.isOrderOptionsCancelOnFrontShown()) {
					channel.add(new MenuItem(
							getString(R.string.cancel_order),
							getResources().getDrawable(R.drawable.ic_order_cancel),
							this::onCancelOrderClick
					));
				}

				if (TerminalSettings.isOrderOptionsTransferShown() || TerminalSettings.isOrderTransferOnFrontShown())
				{
					MenuItem switchOrderMenuItem = new MenuItem(
							getString(R.string.transfer_order),
							getResources().getDrawable(R.drawable.ic_item_switch),
							this::onTransferOrderClick
					);
					switchOrderMenuItem.setColor(getResources().getColor(R.color.brown));

					channel.add(switchOrderMenuItem);
				}
			}
		}

		// Returning null tells refreshMenu to add nothing for this group.
		return channel.isEmpty() ? null : new MenuGroupView(getActivity(), getString(R.string.order_group), channel);
	}

	/**
	 * Uses the same state gate as the order group. Items exist only when TaxiState has a last
	 * order, and then there are two: details and cancel.
	 */
	private MenuGroupView createReservationGroup(int taxiState)
	{
		final ArrayList<MenuItem> channel = new ArrayList<>();

		if ((taxiState == 4) || (taxiState == 3))
		{
			if(TaxiState.instance.getLastOrder() != null)
			{
				channel.add(new MenuItem(getString(R.string.order_details),
						getResources().getDrawable(R.drawable.ic_order_info),
						new MenuItem.Action() {
							@Override
							public void run() {
								terminalActivity.showReservationDetails();
							}
						}));

				channel.add(new MenuItem(getString(R.string.cancel_reservation_order),
						getResources().getDrawable(R.drawable.ic_order_cancel),
						new MenuItem.Action() {
							@Override
							public void run() {
								// The last order is read again at click time because it may have
								// been cleared after the menu was built; in that case an error
								// toast is shown.
								TaxiState currentState = TaxiState.instance;
								if(currentState.getLastOrder() != null)
									terminalActivity.cancelReservation(currentState.getLastOrder().orderId);
								else
									MyApplication.getInstance().showErrorRes(R.string.toast_no_details);
							}
						}));
			}
		}

		return channel.isEmpty() ? null : new MenuGroupView(getActivity(), getString(R.string.order_reservation_group), channel);
	}

	private void onBadOrderClick()
	{
		terminalActivity.reportBadOrder();
	}

	private void onCancelOrderClick()
	{
		terminalActivity.cancelOrder();
	}

	private void onTransferOrderClick()
	{
		terminalActivity.transferOrder();
	}

	/**
	 * Removes the old views before rebuilding so repeated broadcasts don't stack groups; the order
	 * group is always added above the reservation group.
	 */
	private void refreshMenu(int taxiState)
	{
		currentState = taxiState;
		itemContainer.removeAllViews();

		MenuGroupView orderGroup = createOrderGroup(currentState);
		if (orderGroup != null) {
			itemContainer.addView(orderGroup);
		}

		MenuGroupView reservationGroup = createReservationGroup(currentState);
		if (reservationGroup != null) {
			itemContainer.addView(reservationGroup);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		terminalActivity = ((TerminalCallbacks)getActivity());

		getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_menu_right, container, false);

		itemContainer = (LinearLayout) rootView.findViewById(R.id.fragment_menu_right_items);

		return rootView;
	} 

	@Override
	public void onPause() 
	{
		super.onPause();
		
		// Undoes the registration made in onResume; clearing the field makes any late onReceive
		// return early.
		getActivity().unregisterReceiver(receiver);
		receiver = null;
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// One receiver instance is registered for five actions, not exported, so broadcasts from
		// other apps do not reach it.
		receiver = new OrderChangeReceiver();		
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.TERMINAL_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.ORDER_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.ORDER_RESERVATION_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.CURRENT_ORDER_RESERVATION_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.VIEW_PAGER_CURRENT_POSITION"), ContextCompat.RECEIVER_NOT_EXPORTED);

		// Draws the menu right away, because broadcasts sent while the fragment was paused were
		// not received.
		refreshMenu(TaxiState.instance.getTaxiStatus());
	}
	
	/**
	 * Redraws the menu on four of the actions it is registered for; any other action matches no
	 * branch and changes nothing.
	 */
	private class OrderChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String rreaderString = "onReceive " + intent.getAction();
			if (receiver == null)
				return;

			if (intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED"))
			{
				Bundle extras = intent.getExtras();
				// A state change uses the state carried in the "state" extra, while the other
				// actions read the status from TaxiState again.
				int taxiState = extras.getInt("state");

				refreshMenu(taxiState);
			}

			if (intent.getAction().equals("com.quanenor.terminal.ORDER_CHANGED"))
			{
				refreshMenu(TaxiState.instance.getTaxiStatus());
			}

			if (intent.getAction().equals("com.quanenor.terminal.ORDER_RESERVATION_CHANGED"))
			{
				refreshMenu(TaxiState.instance.getTaxiStatus());
			}

			if (intent.getAction().equals("com.quanenor.terminal.CURRENT_ORDER_RESERVATION_CHANGED"))
			{
				refreshMenu(TaxiState.instance.getTaxiStatus());
			}
		}
	}
}
