/*
 * Shows one stock order in a full-screen dialog and lets the user take it, call onPickup for it,
 * or close the dialog. The hosting activity must implement TerminalCallbacks, because both action
 * buttons cast it to reach the connection service. onCreate binds the views and reads display
 * flags, and showOrder can touch those views only after it has run. onStart then shows either the
 * spinner, if startProgress was called, or the current order through showOrder. While an order's
 * lastUpdate lies in the future, a Timer refreshes a countdown every second on the UI thread;
 * showOrder, the empty case and onStop each cancel that timer.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.session.TaxiState;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.OrderDetails;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ConnectivityChecks;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.TerminalSettings;

import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class StockOrderDialog extends Dialog{
	/**
	 * Supplies SharedPreferences, resources and runOnUiThread, and through TerminalCallbacks the
	 * service; it is held for the dialog's whole life.
	 */
	private FragmentActivity activity = null;
	protected Button cancelButton;
	protected Button selectButton;
	protected Button rejectButton;
	protected OrderDetails orderDetails;
	protected View emptyView;
	protected LinearLayout titleLayout;
	protected TextView titleView;
	protected TextView timerView;
	/**
	 * Non-null only while a countdown runs; every path that stops or replaces it cancels it first,
	 * so at most one timer ticks.
	 */
	protected Timer timer = null;
	protected ImageView progressImage;
	protected View progressView;
	/**
	 * Key set of SharedPreferences_MyPreferences, read once in onCreate and passed to
	 * order.matchesPreferences by the select handler.
	 */
	protected Set<String> preferenceKeys = null;
	
	private OrderType order = null;
	/**
	 * Set by startProgress and checked in onStart to choose the spinner over the order details.
	 */
	private boolean showingProgress = false;

	public StockOrderDialog(FragmentActivity activity, OrderType order) {
		super(activity);
		this.activity = activity;
		this.order = order;
		showingProgress = false;
	}
	/**
	 * Decides from the taxi status whether taking a stock order is offered. Each listed status has
	 * its own configuration-bundle flag, which must equal the string "true" exactly; a missing
	 * flag counts as "false". Statuses 3 and 4 also need both TerminalSettings stock-selection
	 * allowances. Example: status 4 with the busy flag "true" but street-order selection
	 * disallowed gives false. Any unlisted status gives true.
	 */
	private boolean isSelectEnabled()	{
		boolean result = true;	//	default TRUE
		SharedPreferences bundlePreferences = activity.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0);
		int state = TaxiState.instance.getTaxiStatus();
		switch (state)	{
		case 1:	// stand-by
			if (bundlePreferences.getString("ShowSelectOrderFromStockInStandByState", "false").equals("true"))	{
				result = true;
			} else {
				result = false;
			}
			break;
		case 3:	// almost free
			if (bundlePreferences.getString("ShowSelectOrderFromStockInAlmostFreeState", "false").equals("true"))	{
				if (TerminalSettings.isStockSelectionForSystemOrderAllowed() && TerminalSettings.isStockSelectionForStreetOrderAllowed())	{
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
			}
			break;
		case 4:	// busy
			if (bundlePreferences.getString("ShowSelectOrderFromStockInBusyState", "false").equals("true"))	{
				if (TerminalSettings.isStockSelectionForSystemOrderAllowed() && TerminalSettings.isStockSelectionForStreetOrderAllowed())	{
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
			}
			break;
		case 7:	// post
			if (bundlePreferences.getString("ShowSelectOrderFromStockInPostState", "false").equals("true"))	{
				result = true;
			} else {
				result = false;
			}
			break;
		case 6:	// break
			if (bundlePreferences.getString("ShowSelectOrderFromStockInBreakState", "false").equals("true"))	{
				result = true;
			} else {
				result = false;
			}
			break;

		default:
			result = true;
			break;
		}
		return result;
	}
	
	/**
	 * Does nothing before onCreate, because orderDetails is still null then.
	 */
	public void clearDetails()	{
		if (orderDetails!=null)	{
			orderDetails.clearDetails();
		}
	}
	/**
	 * Only sets the flag; the spinner appears at the next onStart, and a later showOrder call
	 * hides it again.
	 */
	public void startProgress()	{
		showingProgress = true;
	}
	/**
	 * Renders the order, or the empty state for null, and must run after onCreate because it
	 * dereferences the bound views. A non-null order replaces the stored one, so the click
	 * handlers act on it; null leaves the stored order unchanged.
	 */
	public void showOrder(OrderType order)	{
		
		if (order!=null)	{
			this.order = order;
			boolean isSelectEnabled = isSelectEnabled();
			// Status 16 orders stay selectable when TerminalSettings.isStateAllowingOrders holds,
			// even if isSelectEnabled returns false.
			boolean isCanceledPaid = this.order.state == 16 && TerminalSettings.isStateAllowingOrders(); 
			progressView.setVisibility(View.GONE);
			progressImage.clearAnimation();
			orderDetails.setOrder(order);
			orderDetails.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			
			if (isSelectEnabled || isCanceledPaid)	{
				selectButton.setVisibility(View.VISIBLE);
			} else {
				selectButton.setVisibility(View.GONE);
			}
			if (this.order.state == 16)	{
				titleView.setText(R.string.term_reserved_order_on_stock_notification_title);
			} else {
				titleView.setText(R.string.order_on_stock_notification_title);
			}
			if (this.order.state == 16)	{
				titleLayout.setBackgroundColor(activity.getResources().getColor(R.color.term_reserved_on_stock));
			} else {
				titleLayout.setBackgroundColor(activity.getResources().getColor(R.color.c));
			}
			
			// The reject button and countdown are shown only while lastUpdate is later than now;
			// otherwise both are hidden and any running timer stops.
			if (this.order.lastUpdate.after(new Date()))	{
				rejectButton.setVisibility(View.VISIBLE);
				timerView.setVisibility(View.VISIBLE);
				timerView.setText(DateUtils.formatMinutesSeconds(DateUtils.rawSecondsBetween(this.order.lastUpdate, new Date())));
				// Cancelling the previous timer before creating a new one keeps repeated showOrder
				// calls from leaving several timers writing to timerView.
				if (timer!=null)	{
					timer.cancel();
					timer = null;
				}
				timer = new Timer();
				// The first tick comes after one second, then one every second; TimerTask runs off
				// the UI thread, so view updates go through runOnUiThread.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						activity.runOnUiThread(
							() -> {
								if (StockOrderDialog.this.order!=null)	{
									timerView.setText(DateUtils.formatMinutesSeconds(DateUtils.rawSecondsBetween(StockOrderDialog.this.order.lastUpdate, new Date())));
									// Once the seconds between lastUpdate and now turn negative,
									// the countdown has run out and the dialog closes; onStop then
									// cancels the timer.
									if (DateUtils.rawSecondsBetween(StockOrderDialog.this.order.lastUpdate, new Date()) < 0)	{
										// Finishing dialog
										dismiss();
									}
								}
							}
						);
					}
				}, 1000, 1000);
			} else {
				rejectButton.setVisibility(View.GONE);
				timerView.setVisibility(View.GONE);
				if (timer!=null)	{
					timer.cancel();
					timer = null;
				}
			}
		} else {
			// With no order, every action and the countdown are hidden and the timer stops,
			// leaving only the empty view.
			progressView.setVisibility(View.GONE);
			progressImage.clearAnimation();
			orderDetails.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			selectButton.setVisibility(View.GONE);
			rejectButton.setVisibility(View.GONE);
			timerView.setVisibility(View.GONE);
			if (timer!=null)	{
				timer.cancel();
				timer = null;
			}
		}
	}

	/** Called when the dialog is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
  	  super.onCreate(savedInstanceState);
  	  
  	  requestWindowFeature(Window.FEATURE_NO_TITLE);
  	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  	  
  	  setContentView(R.layout.dialog_stock_order_details);
  	  // Setting MATCH_PARENT after setContentView makes the dialog fill the screen instead of
  	  // wrapping its content.
  	  WindowManager.LayoutParams  lp = getWindow().getAttributes();
  	  lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
  	  lp.height = WindowManager.LayoutParams.MATCH_PARENT;
  	  getWindow().setAttributes(lp);

  	  cancelButton = (Button)findViewById(R.id.dialog_stock_order_details_cancel_btn);
  	  selectButton = (Button)findViewById(R.id.dialog_stock_order_details_select_btn);
  	  rejectButton = (Button)findViewById(R.id.dialog_stock_order_details_reject_btn);
  	  emptyView = findViewById(R.id.dialog_stock_order_details_empty);
  	  titleLayout = (LinearLayout)findViewById(R.id.dialog_stock_order_details_title_layout);
  	  titleView = (TextView)findViewById(R.id.dialog_stock_order_details_title_tv);
  	  timerView = (TextView)findViewById(R.id.dialog_stock_order_details_timer_tv);
  	  progressImage = (ImageView)findViewById(R.id.dialog_stock_order_details_progress_iv);
  	  progressView = findViewById(R.id.dialog_stock_order_details_progress);

  	  SharedPreferences prefs = activity.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0);
  	  
  	  orderDetails = (OrderDetails)findViewById(R.id.dialog_stock_order_details_order_details);
  	  // Display flags are configuration-bundle strings compared to "true"; address-to and distance
  	  // default to shown, the rest to hidden.
  	  orderDetails.setShowFullAddressFrom(prefs.getString("ShowFullAddressInOnStockState", "false").equals("true"));
  	  orderDetails.setShowFullAddressTo(prefs.getString("ShowFullAddressToInOnStockState", "false").equals("true"));
  	  orderDetails.setShowAddressTo(prefs.getString("ShowAddressToInOnStockState", "true").equals("true"));
  	  orderDetails.setShowFixedPrice(prefs.getString("ShowOrderFixedPriceInTerminalInOnStockState", "false").equals("true"));
  	  orderDetails.setShowEstimetedPrice(prefs.getString("ShowOrderEstimetedPriceInTerminalInOnStockState", "false").equals("true"));
  	  orderDetails.setShowOnlyAreaID(prefs.getString("ShowOnlyAreaIDInOnStockOrders", "false").equals("true"));
  	  orderDetails.setShowDistance(prefs.getString("ShowDistanceToOrderInTerminalStock", "true").equals("true"));
  	  
  	  SharedPreferences preferences = activity.getSharedPreferences("SharedPreferences_MyPreferences", 0);
  	  preferenceKeys = preferences.getAll().keySet();
  	  
  	  cancelButton.setOnClickListener(
			new android.view.View.OnClickListener() {

				@Override
  	  				public void onClick(View v) {
					dismiss();
				}
			}
		);
  	  selectButton.setOnClickListener(
			new android.view.View.OnClickListener() {

				@Override
  	  				public void onClick(View v) {
					// Checks run in order: an order exists, the terminal is connected, the order
					// matches the stored preference keys, and the service is available. The first
					// failure shows an error and leaves the dialog open; the dialog closes only
					// after takeOrderFromStock is requested.
					boolean canceledDebt = false; 		
					if (order == null)	{
						MyApplication.getInstance().showError(activity.getString(R.string.error_try_again));
					} else {
						// True only for status 2 orders when the on-stock area preference check is
						// enabled; it is passed to matchesPreferences.
						canceledDebt = TerminalSettings.isAreaPreferenceCheckedOnStock() && order.state == 2;
						if (!ConnectivityChecks.isTerminalConnected())	{
							MyApplication.getInstance().showError(activity.getString(R.string.terminal_disconnected_function_not_available));
						} else {
							if (!order.matchesPreferences(preferenceKeys, canceledDebt)) {
								// Warning message and does not perform further.
								MyApplication.getInstance().showError(activity.getString(R.string.adapter_item_order_on_stock_preferences_not_satisfied));
							} else {
								// The activity given to the constructor must implement
								// TerminalCallbacks, or this cast throws.
								ConnectionCallbacks service = ((TerminalCallbacks)activity).getService();
								if (service!=null)	{
									service.takeOrderFromStock(order.orderId);
									dismiss();
								} else {
									MyApplication.getInstance().showError(activity.getString(R.string.error_try_again));
								}
							}
						}
					}
				}
			}
		);
  	  // Runs the same order, connectivity and service checks as select, without the preference
  	  // match; on success it calls onPickup with the order id and closes the dialog.
  	  rejectButton.setOnClickListener (
			new android.view.View.OnClickListener() {

				@Override
  	  				public void onClick(View v) {
					if (order == null)	{
						MyApplication.getInstance().showError(activity.getString(R.string.error_try_again));
					} else {
						if (!ConnectivityChecks.isTerminalConnected())	{
							MyApplication.getInstance().showError(activity.getString(R.string.terminal_disconnected_function_not_available));
						} else {
							ConnectionCallbacks service = ((TerminalCallbacks)activity).getService();
							if (service!=null)	{
								service.onPickup(order.orderId);
								dismiss();
							} else {
								MyApplication.getInstance().showError(activity.getString(R.string.error_try_again));
							}
						}
					}
				}
			}
		);

	}
  	@Override
  	protected void onStart()	{
  		super.onStart();
		// The spinner branch leaves rejectButton and timerView as they were; otherwise the stored
		// order, possibly null, is rendered.
		if (showingProgress)	{
			progressImage.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.progress_rotation));
			progressView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			orderDetails.setVisibility(View.GONE);
			selectButton.setVisibility(View.GONE);
		} else {
			showOrder(order);
		}
  	}
  	@Override
  	protected void onStop()	{
  		super.onStop();
  		// Stopping the countdown here ends the background ticks when the dialog is dismissed or
  		// hidden; a later onStart can restart it through showOrder.
  		if (timer!=null)	{
  			timer.cancel();
			timer = null;
  		}
  	}
}
