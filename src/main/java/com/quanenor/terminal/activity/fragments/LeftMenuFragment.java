/*
 * Builds the terminal's left menu as up to two MenuGroupView sections, tools first and others
 * second. Which entries appear depends on the taxi status, on string flags in the
 * "SharedPreferences_ConfigurationBundle" preferences, and on TerminalSettings and AppPreferences
 * checks. Each entry's action calls back into the hosting activity through TerminalCallbacks, so
 * the host must implement that interface and also be a Context. onResume registers
 * MenuStateReceiver and rebuilds the menu from TaxiState's current status. After that,
 * state-change and panic-button broadcasts trigger refreshMenu, which clears and rebuilds every
 * entry, until onPause unregisters the receiver.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.MenuGroupView;
import com.quanenor.terminal.activity.others.MenuItem;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.ConnectivityChecks;
import com.quanenor.terminal.util.NavigationHelper;
import com.quanenor.terminal.util.TerminalSettings;

import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Locale;

public class LeftMenuFragment extends Fragment {

	/**
	 * Container that the menu groups are added to. It is set in onCreateView and emptied on every
	 * refreshMenu, so refreshMenu must not run before the view exists.
	 */
	private LinearLayout itemsLayout;
	/**
	 * Non-null only between onResume and onPause. onReceive checks it to drop broadcasts that
	 * arrive after unregistering.
	 */
	private MenuStateReceiver stateReceiver = null;
	/**
	 * Status the menu was last built for. onResume overwrites it through refreshMenu before any
	 * group is built.
	 */
	private int state = 8;

	// -----------------------------------------------------
	//
	// Activity interface implemented

	private TerminalCallbacks terminalActivity;

	// -----------------------------------------------------
	//
	// private methods

	private MenuGroupView buildOthersMenu(final int state) {
		// Builds the "others" group from the status passed in. Entries appear in the order they
		// are added here, and "settings" is added for every status. Returns null only if no item
		// was added, and refreshMenu then skips the group.
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		// The driver preferences entry is added only when the status passed in is 1.
		if (state == 1) {
			MenuItem m = new MenuItem(getString(R.string.my_preferences), getResources().getDrawable(R.drawable.ic_item_driver_preferences), new MenuItem.Action() {
				@Override
				public void run() {
					terminalActivity.openDriverPreferences();
				}
			});
			m.setColor(getResources().getColor(R.color.g));
			items.add(m);
		}
		items.add(new MenuItem(getString(R.string.settings), getResources().getDrawable(R.drawable.ic_item_settings), new MenuItem.Action() {
			@Override
			public void run() {
				terminalActivity.openSettings();
			}
		}));
		// The help entry is added only when the default locale's ISO 3166 alpha-3 country code
		// equals "POL".
		if (Locale.getDefault().getISO3Country().equals("POL")) {
			items.add(new MenuItem(getString(R.string.help), getResources().getDrawable(R.drawable.ic_item_help), new MenuItem.Action() {
				@Override
				public void run() {
					// An implicit ACTION_VIEW intent with a web URI hands the page to whatever app
					// on the device handles it.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://help.example/instrukcja_terminal"));
					startActivity(i);
				}

			}));
		}

		// Passes the status given to this method on to TerminalSettings, so the turn-off check
		// matches the menu being built.
		if (!TerminalSettings.isOffButtonHiddenWhenOnOrder(getContext(), state)) {
			MenuItem i = new MenuItem(getString(R.string.turn_off), getResources().getDrawable(R.drawable.ic_item_close), new MenuItem.Action() {
				@Override
				public void run() {
					terminalActivity.turnOff();
				}
			});
			i.setColor(getResources().getColor(R.color.r));
			items.add(i);
		}

		if (AppPreferences.isShowSwitchButton()) {
			MenuItem s = new MenuItem(getString(R.string.switch_button), getResources().getDrawable(R.drawable.ic_item_switch), new MenuItem.Action() {
				@Override
				public void run() {
					terminalActivity.onSwitchClicked();
				}
			});
			s.setColor(getResources().getColor(R.color.r));
			items.add(s);
		}
		if (TerminalSettings.hasCashRegisterAdvertisement()) {
			MenuItem m = new MenuItem(getString(R.string.cash_register_advertise_button), getResources().getDrawable(R.drawable.ic_settings_bill), new MenuItem.Action() {
				@Override
				public void run() {
					terminalActivity.openCashRegisterAdvertisement();
				}
			});
			m.setColor(getResources().getColor(R.color.n));
			items.add(m);
		}
		if (items.isEmpty()) {
			return null;
		}
		return new MenuGroupView(getActivity(), getString(R.string.others), items);
	}

	// -----------------------------------------------------
	//
	// private methods

	private MenuGroupView buildToolsMenu(int state) {
		// Builds the "tools" group. For status 0 no entries are added and null is returned, so the
		// menu shows only the others group.
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		// Configuration flags are stored as the strings "true" or "false", and a missing key
		// counts as "false". The cast requires the callbacks object to be a Context, which holds
		// while it is the host activity set in onCreate.
		SharedPreferences p = ((Context) terminalActivity).getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);
		if (state != 0) {
			if (p.getString("ShowLastOrdersButton", "false").equals("true")) {
				items.add(new MenuItem(getString(R.string.last_orders), getResources().getDrawable(R.drawable.ic_item_last_orders), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openLastOrders();
					}
				}));
			}

			// Area pause is requested through the activity's ConnectionCallbacks instead of a
			// TerminalCallbacks screen method.
			if (TerminalSettings.hasAreaPauseTime()) {
				items.add(new MenuItem(getString(R.string.areapause), getResources().getDrawable(R.drawable.ic_item_pause), new MenuItem.Action() {
					@Override
					public void run() {
						((TerminalCallbacks) getActivity()).getConnectionCallbacks().requestAreaPause();
					}
				}));
			}

			if (p.getString("UseShifts", "false").equals("true")) {
				items.add(new MenuItem(getString(R.string.shifts), getResources().getDrawable(R.drawable.ic_item_shifts), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openShifts();
					}
				}));
			}

			if (p.getString("ShowInstructions", "false").equals("true")) {
				items.add(new MenuItem(getString(R.string.instructions), getResources().getDrawable(R.drawable.ic_item_quide), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openInstructions();
					}
				}));
			}

			// The label switches between questionnaires and regulations by an AppPreferences flag;
			// the action is the same either way.
			if (p.getString("ShowQuestionnaire", "false").equals("true"))
				items.add(new MenuItem(getString(AppPreferences.isChangeQuestionnaireToRegulation() ? R.string.questionnaires_regulations : R.string.questionnaires), getResources().getDrawable(R.drawable.ic_item_questionnaire), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openQuestionnaires();
					}
				}));

			// Navigate and order history are added for every nonzero status, with no configuration
			// flag.
			items.add(new MenuItem(getString(R.string.navigate), getResources().getDrawable(R.drawable.ic_item_navigate), new MenuItem.Action() {
				@Override
				public void run() {
					// Active order and status are read from TaxiState at click time, not when the
					// menu was built, so navigation uses current data. The local variable shadows
					// the method parameter.
					FragmentActivity activity = getActivity();
					TaxiState state = TaxiState.instance;
					NavigationHelper.showOrderNavigation(activity, state.getActiveOrder(), state.getTaxiStatus());
				}
			}));

			items.add(new MenuItem(getString(R.string.orders_history), getResources().getDrawable(R.drawable.ic_item_history_order), new MenuItem.Action() {
				@Override
				public void run() {
					terminalActivity.openOrdersHistory();
				}
			}));

			if (p.getString("ShowVoucher", "false").equals("true")) {
				items.add(new MenuItem(getString(R.string.payment_history), getResources().getDrawable(R.drawable.ic_item_history_voucher), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openPaymentHistory();
					}
				}));
			}
			// Bill history needs both configuration flags and also TaxiState base info that allows
			// it. Null base info hides the entry.
			if (p.getString("BillEnabled", "false").equals("true") && p.getString("BillHistoryEnabled", "false").equals("true")) {
				TaxiState taxiState = TaxiState.instance;
				if (taxiState.getBaseInfo() != null && taxiState.getBaseInfo().billHistoryAllowed) {
					items.add(new MenuItem(getString(R.string.bill_history), getResources().getDrawable(R.drawable.ic_item_history_voucher), new MenuItem.Action() {
						@Override
						public void run() {
							terminalActivity.openBillHistory();
						}
					}));

				}
			}
			if (p.getString("DriverSettlementStatementHistoryEnabled", "false").equals("true")) {
				items.add(new MenuItem(getString(R.string.driver_statement_history), getResources().getDrawable(R.drawable.ic_item_history_voucher), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openDriverStatementHistory();
					}
				}));
			}
			if (TerminalSettings.isCreditCardPaymentShown()) {
				items.add(new MenuItem(getString(R.string.card_payment_history), getResources().getDrawable(R.drawable.ic_item_history_card_payment), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openCardPaymentHistory();
					}
				}));
			}
			if (TerminalSettings.isSumUpPaymentVisible()) {
				items.add(new MenuItem(getString(R.string.sumup_payment_history), getResources().getDrawable(R.drawable.ic_item_history_sumup), new MenuItem.Action() {
					@Override
					public void run() {
						// Settings are checked at click time. Without them the entry still
						// appears, but it shows a warning message instead of opening the history.
						if (ConnectivityChecks.hasRequiredSettings()) {
							terminalActivity.openSumUpPaymentHistory();
						} else {
							terminalActivity.showMessage(getString(R.string.sumup_payment_no_settings_warning), true);
						}
					}
				}));
			}
			if (TerminalSettings.isTaxiOrDriverBalanceShown()) {
				items.add(new MenuItem(getString(R.string.balance), getResources().getDrawable(R.drawable.ic_item_money), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openBalance();
					}
				}));
			}
			if (p.getString("ShowOrderTaxiButton", "false").equals("true")) {
				items.add(new MenuItem(getString(R.string.order_taxi), getResources().getDrawable(R.drawable.ic_item_order_taxi), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openOrderTaxi();
					}
				}));
			}
			if (TerminalSettings.isBlockedTaxiListEnabled()) {
				items.add(new MenuItem(getString(R.string.blocked_taxi), getResources().getDrawable(R.drawable.ic_item_blocked_taxi), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openBlockedTaxi();
					}
				}));
			}
			// The manual stand login check also receives the status being built for.
			if (TerminalSettings.isManualStandLoginEnabled(getActivity(), state)) {
				items.add(new MenuItem(getString(R.string.stand), getResources().getDrawable(R.drawable.ic_item_stand), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openStand();
					}
				}));
			}
			if (TerminalSettings.hasInvoiceFormLink()) {
				items.add(new MenuItem(getString(R.string.invoice), getResources().getDrawable(R.drawable.ic_item_logs), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openInvoice();
					}
				}));
			}
			if (TerminalSettings.hasLawyerLink()) {
				items.add(new MenuItem(getString(R.string.lawyer), getResources().getDrawable(R.drawable.ic_item_lawyer), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openLawyer();
					}
				}));
			}
			if (TerminalSettings.isCheckPriceShown()) {
				items.add(new MenuItem(getString(R.string.check_price), getResources().getDrawable(R.drawable.ic_order_bill), new MenuItem.Action() {
					@Override
					public void run() {
						terminalActivity.openCheckPrice();
					}
				}));
			}
		}

		// The list can be empty only when the status is 0, since any other status adds at least
		// navigate and order history.
		if (items.isEmpty())
			return null;

		// A nonzero base number adds a suffix to the header: base number 12 gives "T12". A base
		// number of 0 gives the plain header.
		TaxiState taxiState = TaxiState.instance;
		if (taxiState.getBaseNumber() == 0)
			return new MenuGroupView(getActivity(), getString(R.string.tools_group), items);
		else
			return new MenuGroupView(getActivity(), getString(R.string.tools_group), items, "T" + taxiState.getBaseNumber());

	}

	/**
	 * Stores the status, removes all views, and adds tools before others, so the tools group sits
	 * above. A null group is skipped, so with both null the layout stays empty.
	 */
	private void refreshMenu(int state) {
		this.state = state;
		itemsLayout.removeAllViews();
		MenuGroupView toolsMenuGroup = buildToolsMenu(this.state);
		if (toolsMenuGroup != null)
			itemsLayout.addView(toolsMenuGroup);
		MenuGroupView othersMenuGroup = buildOthersMenu(this.state);
		if (othersMenuGroup != null)
			itemsLayout.addView(othersMenuGroup);
	}

	// -----------------------------------------------------
	//
	// Fragment overrides

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The host is cast once here. A host that does not implement TerminalCallbacks fails with
		// ClassCastException at creation.
		super.onCreate(savedInstanceState);
		terminalActivity = (TerminalCallbacks) getActivity();
		getActivity();
	}

	/**
	 * Only inflates the layout and keeps the items container; onResume fills it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_menu_left, container, false);
		itemsLayout = (LinearLayout) v.findViewById(R.id.fragment_menu_left_items);
		return v;
	}

	/**
	 * unregisterReceiver removes every filter registered for this receiver object. Clearing the
	 * field makes onReceive ignore any broadcast still being delivered.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(stateReceiver);
		stateReceiver = null;
	}

	/**
	 * One new receiver is registered under three actions, each not exported so only this app's
	 * broadcasts reach it. The menu is then rebuilt from TaxiState, because changes made while
	 * paused were not received.
	 */
	@Override
	public void onResume() {
		super.onResume();
		stateReceiver = new MenuStateReceiver();
		ContextCompat.registerReceiver(getActivity(), stateReceiver, new IntentFilter("com.quanenor.terminal.TERMINAL_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), stateReceiver, new IntentFilter("com.quanenor.VIEW_PAGER_CURRENT_POSITION"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), stateReceiver, new IntentFilter("com.quanenor.terminal.PANIC_BUTTON_ENABLED_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		refreshMenu(TaxiState.instance.getTaxiStatus());
	}

	// -----------------------------------------------------
	//
	// nested types

	private class MenuStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String message = "onReceive " + intent.getAction();
			// Broadcasts dispatched after onPause has cleared the field are dropped here.
			if (stateReceiver == null) {
				return;
			}

			// The new status is taken from the broadcast's "state" int extra, not from TaxiState.
			// A missing extra makes getInt return 0, which leaves only the others group.
			if (intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")) {
				refreshMenu(intent.getExtras().getInt("state"));
			}

			// This broadcast carries no status, so the current TaxiState status is used. The
			// rebuild re-evaluates every condition, including the flags.
			if(intent.getAction().equals("com.quanenor.terminal.PANIC_BUTTON_ENABLED_CHANGED")) {
				refreshMenu(TaxiState.instance.getTaxiStatus());
			}
		}
	}

}
