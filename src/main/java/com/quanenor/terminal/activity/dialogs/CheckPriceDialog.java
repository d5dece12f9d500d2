/*
 * Lets the user pick start and end addresses and an order source, request a price estimate for the
 * trip, and hand the price and distance back through PriceListener. On creation it
 * reverse-geocodes the current position into the start field, and clicking either address field
 * opens an address-entry dialog whose result setAddress writes to the slot recorded in
 * addressSlot. The Check button validates both addresses and asks the host activity's connection
 * callbacks for a route. The answer arrives later as a broadcast, which PriceReceiver turns into
 * the shown price and, when the price is positive and the taxi status is 3 or 4, a visible Set
 * button. The receiver lives from construction until dismissal, and a global layout listener hides
 * the action buttons while the soft keypad is open.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.util.ActivityHelper;
import com.quanenor.terminal.util.display.CurrencyFormat;
import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.util.geocoder.task.ReverseGeocodeTask;
import com.quanenor.terminal.widget.ExpandedListView;

import app.session.TaxiState;

import java.util.ArrayList;

public class CheckPriceDialog extends Dialog {
	
	public interface PriceListener {
		void onPriceSet(double price, double distance);
	}
	
	private FragmentActivity activity = null;
	/**
	 * Registered for both broadcast actions in the constructor and unregistered by onDismissed.
	 */
	private PriceReceiver receiver = null;

	private final ArrayList<String> orderSources = new ArrayList<String>();
	private PriceListener listener = null;
	/**
	 * Selects the field setAddress fills: 1 for the start address, any other value for the end
	 * address.
	 */
	private int addressSlot = 1;
	private Address startAddress = null;
	private Address endAddress = null;
	/**
	 * Code sent with the route request; it starts at 1, the value the spinner's first entry maps
	 * to.
	 */
	private int orderSource = 1;
	private Button setButton = null;
	private ReverseGeocodeTask addressTask = null;
	/**
	 * Last positive estimate received; it stays 0 after a failed, zero or negative estimate, and
	 * Set is offered only while it is above 0.
	 */
	private double price = 0;
	private double distance = 0;
	
	private final CheckPriceDialog self = this;
	
	protected View progressView;
	protected ImageView progressImage;

	private TextView startAddressView;
	private TextView endAddressView;
	private Spinner orderSourceSpinner;
	private ImageView spinnerButton;
	private ArrayAdapter<String> sourceAdapter;
	private TextView priceView;
	private View priceContainer;
	private View expandedListContainer;

	public CheckPriceDialog(FragmentActivity activity) {
		super(activity);
		this.activity = activity;
		receiver = new PriceReceiver();
		// Registration happens only here, so this instance receives the broadcasts until its first
		// dismissal; both filters share one receiver.
		ContextCompat.registerReceiver(this.activity, receiver, new IntentFilter("com.quanenor.terminal.ESTIMATE_PRICE_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this.activity, receiver, new IntentFilter("com.quanenor.terminal.PLACES_AUTO_COMPLATE_ITEM_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// The dismiss listener pairs with the registrations above by unregistering the receiver.
		setOnDismissListener((DialogInterface di) -> onDismissed(di));
	}

	public void setListener(PriceListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Records slot 1 before opening the entry dialog so that setAddress later writes the start
	 * field; the current start address is passed in as the dialog's starting value.
	 */
	private void onStartAddressClick(View view){
		addressSlot = 1;
		EnterDestinationAddressDialog dialog = new EnterDestinationAddressDialog(activity, startAddress);
		// Orientation stays locked while the entry dialog is open. The lock is released on
		// selection, on cancel and on dismissal, so it may be released more than once for one
		// dialog.
		ActivityHelper.setOrientationLock(activity, true);
		dialog.setListener(new EnterDestinationAddressDialog.AddressSelectListener() {
			@Override
			public void onAddressSelected(Address address) {
				setAddress(address);
				ActivityHelper.setOrientationLock(activity, false);
			}
			
			@Override
			public void onCancel() {
				ActivityHelper.setOrientationLock(activity, false);
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				ActivityHelper.setOrientationLock(activity, false);
			}
		});
		dialog.show();
	}
	
	/**
	 * Same flow as onStartAddressClick, but for slot 2, the end address.
	 */
	private void onEndAddressClick(View view){
		addressSlot = 2;
		EnterDestinationAddressDialog dialog = new EnterDestinationAddressDialog(activity, endAddress);
		ActivityHelper.setOrientationLock(activity, true);
		dialog.setListener(new EnterDestinationAddressDialog.AddressSelectListener() {
			@Override
			public void onAddressSelected(Address address) {
				setAddress(address);
				ActivityHelper.setOrientationLock(activity, false);
			}
			
			@Override
			public void onCancel() {
				ActivityHelper.setOrientationLock(activity, false);
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				ActivityHelper.setOrientationLock(activity, false);
			}
		});
		dialog.show();
	}
	
	private void onSpinnerButtonClick(View view){
		// The separate image button opens the spinner's dropdown as if the spinner itself were
		// tapped.
		orderSourceSpinner.performClick();
	}
	
	private void onSpinnerFocusChange(View view, boolean focus){
		clearAddressFocus();
	}
	
	
	/**
	 * Any earlier lookup is cancelled first so only the latest task can report back; the progress
	 * view stays up until the callback calls hideProgress.
	 */
	private void fetchCurrentLocationAddress() {

    	if (addressTask != null) {
    		cancelAddressTask();
    	}
    	
    	showProgress();
    	addressTask = new ReverseGeocodeTask(new ReverseGeocodeTask.Callback() {

			@Override
			public void onAddressResult(Address address) {
				hideProgress();
				// A current-position lookup always fills the start address, even if the end field
				// was clicked meanwhile; the slot chosen by that click is kept.
				int clickedSlot = addressSlot;
				addressSlot = 1;
				if (address == null) {
					MyApplication.getInstance().showInfoRes(R.string.could_not_find_address);
				} else {				
					String s = "getAddressByMyPositionTask succeed:" + address.toString();
					setAddress(address);
				}
				addressSlot = clickedSlot;
			}
		});
    	addressTask.execute();
	}
	
	/**
	 * A null address still clears the stored field but leaves the visible text unchanged, so the
	 * shown text can outlast the stored address.
	 */
	private void setAddress(Address address){
		if (addressSlot == 1){
			startAddress = address;
			if (address != null){
				startAddressView.setText(address.getFullStreet());
			}
		} else {
			endAddress = address;
			if (address != null){
				endAddressView.setText(address.getFullStreet());
			}
		}
	}
	
	private class PriceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (receiver == null) {
				return;
			}
			
			if (intent.getAction().equals("com.quanenor.terminal.PLACES_AUTO_COMPLATE_ITEM_SELECTED")) {
				// nothing to do
			} else if (intent.getAction().equals("com.quanenor.terminal.ESTIMATE_PRICE_RECEIVED")) {              
				// Every estimate broadcast first resets the stored price and distance and hides
				// Set, so an earlier estimate never survives a newer answer.
				boolean succeed = intent.getBooleanExtra("succeed", false);
				self.price = 0;
				self.distance = 0;
				setButton.setVisibility(View.GONE);
				if (succeed) {
					double price = intent.getDoubleExtra("price", 0);
					double distance = intent.getDoubleExtra("distance", 0);
					showPrice(CurrencyFormat.formatMoney(price));
					// A zero or negative price is displayed but not stored, so Set stays hidden
					// and the earlier price and distance stay cleared.
					if (price > 0){
						self.price = price;
						self.distance = distance;
						// Set appears only for taxi status 3 or 4. For example, a price of 12.5
						// with status 2 is shown and stored, but Set stays hidden.
						if (TaxiState.instance.getTaxiStatus() == 4 || TaxiState.instance.getTaxiStatus() == 3) {
							setButton.setVisibility(View.VISIBLE);
						}
					}
				} else {
					showPrice(activity.getString(R.string.failed_to_estimate_price));
				}                           
			}
		}       
	}
	
	/**
	 * Ends the progress state by showing the price container and stopping the spinner animation;
	 * failure messages use it too.
	 */
	private void showPrice(String priceText) {
		priceView.setText(priceText);
		priceContainer.setVisibility(View.VISIBLE);
		expandedListContainer.setVisibility(View.GONE);
		progressView.setVisibility(View.GONE);
		progressImage.clearAnimation();
	}
	
	private void showProgress() {

		priceContainer.setVisibility(View.GONE);
		expandedListContainer.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		// The rotation is restarted on each call and stopped by showPrice or hideProgress.
		Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.progress_rotation);
		progressImage.startAnimation(rotation);
	}

	private void cancelAddressTask() {
		
		if (addressTask != null) {
			// Passing true lets a running task be interrupted; clearing the field lets later
			// lookups start fresh.
			addressTask.cancel(true);
			addressTask = null;
		}
	}

	/**
	 * Both addresses must be non-null, which onCheckClick checks first. The progress view stays
	 * until the estimate broadcast arrives and PriceReceiver calls showPrice, or until showPrice
	 * reports a failure here when no connection callbacks are available.
	 */
	private void requestEstimate() {
		showProgress();
        // The host activity has to implement TerminalCallbacks for this cast to succeed.
        TerminalCallbacks callbacks = (TerminalCallbacks) activity;
        if (callbacks != null) {
            ConnectionCallbacks connectionCallbacks = callbacks.getConnectionCallbacks();
            if(connectionCallbacks == null)
            {
                showPrice(activity.getString(R.string.failed_to_estimate_price));
            }
            else {
                connectionCallbacks.onRoute(startAddress.toOrderAddressType(), endAddress.toOrderAddressType(), orderSource);
            }
        }  else {
            showPrice(activity.getString(R.string.failed_to_estimate_price));
        }
	}
	
	private void clearAddressFocus(){
		startAddressView.clearFocus();
		endAddressView.clearFocus();
	}

	private void hideProgress() {
		priceContainer.setVisibility(View.GONE);
		expandedListContainer.setVisibility(View.GONE);
		progressView.setVisibility(View.GONE);
		progressImage.clearAnimation();
	}
	
	private void onDismissed(DialogInterface di){
		activity.unregisterReceiver(receiver);
	}
	
	private void onCheckClick(View view) {
		clearAddressFocus();
		// Both addresses must be present and complete; the first missing one is reported and no
		// request is sent.
		if (startAddress == null || !startAddress.isComplete()){
        	MyApplication.getInstance().showError(activity.getString(R.string.start_address_empty));
        	return;          		
		} else if (endAddress == null || !endAddress.isComplete()){
        	MyApplication.getInstance().showError(activity.getString(R.string.end_address_empty));
        	return;          		
		}
		requestEstimate();
	}
	
	private void onCancelClick(View view){
		cancelAddressTask();
		self.dismiss();
	}
	
	private void onSetClick(View view){
		// Passes the price and distance stored by the last positive estimate.
		listener.onPriceSet(price, distance);
		self.dismiss();
	}
	
	/**
	 * Runs on every global layout pass of the root view, so button visibility follows the soft
	 * keypad as it opens and closes.
	 */
	private void onLayoutChanged(View rootView, Button checkBtn, Button cancelBtn){
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		int screenHeight = rootView.getRootView().getHeight();
		
		// the part of the root view not covered by the visible frame is taken by the soft keypad
		int keypadHeight = screenHeight - (r.bottom - r.top);

		// A difference within 100 pixels either way counts as no keypad. For example, a root
		// height of 1920 with a visible frame from 0 to 1900 gives 20 and shows the buttons, while
		// a frame from 0 to 1200 gives 720 and hides them.
		if (keypadHeight <= 100 && keypadHeight >= -100) {
			// keyboard is hidden
			checkBtn.setVisibility(View.VISIBLE);
			cancelBtn.setVisibility(View.VISIBLE);
			// Set is restored under the same rule PriceReceiver uses, so opening and closing the
			// keypad does not lose a valid estimate.
			if (price > 0  && (TaxiState.instance.getTaxiStatus() == 4 || TaxiState.instance.getTaxiStatus() == 3)) {
				setButton.setVisibility(View.VISIBLE);
			} else {
                setButton.setVisibility(View.GONE);
            }
		}
		else {
			// keyboard is shown
			checkBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.GONE);
			setButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as window features must be.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.dialog_check_price);
		
		Window window = getWindow();
		if (window != null) {
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(layoutParams);
		}
		
		Button checkBtn = (Button) findViewById(R.id.dialog_check_price_check_btn);
		checkBtn.setOnClickListener((View v) -> onCheckClick(v));

		Button cancelBtn = (Button) findViewById(R.id.dialog_check_price_cancel_btn);
		cancelBtn.setOnClickListener((View v) -> onCancelClick(v));
		
		setButton = (Button) findViewById(R.id.dialog_check_price_set_btn);
		setButton.setOnClickListener((View v) -> onSetClick(v));
		// Set stays hidden until a positive estimate arrives.
		setButton.setVisibility(View.GONE);
		
		final View rootView = findViewById(R.id.root_view);
		// The lambda captures the local Check and Cancel buttons; Set is reached through its
		// field.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				() -> onLayoutChanged(rootView, checkBtn, cancelBtn));
		
		ExpandedListView expandedList = (ExpandedListView) findViewById(R.id.dialog_check_price_expanded_lv);
		RelativeLayout expandedListParent = (RelativeLayout) findViewById(R.id.dialog_check_price_expanded_lv_parent);
				
		startAddressView = (TextView) findViewById(R.id.dialog_check_price_start_address_et);
		startAddressView.setOnClickListener((View v) -> onStartAddressClick(v));
		endAddressView = (TextView) findViewById(R.id.dialog_check_price_end_address_et);
		endAddressView.setOnClickListener((View v) -> onEndAddressClick(v));
		
		// Spinner positions 0, 1 and 2 follow this order, which onItemSelected maps to source
		// codes.
		orderSources.add(activity.getString(R.string.order_source_system));
		orderSources.add(activity.getString(R.string.order_source_tma));
		orderSources.add(activity.getString(R.string.order_source_cab4you));
		sourceAdapter = new ArrayAdapter<String>(activity, R.layout.text_spinner_item, orderSources);
		
		spinnerButton = (ImageView) findViewById(R.id.dialog_check_price_spinner_btn);
		spinnerButton.setOnClickListener((View v) -> onSpinnerButtonClick(v));
		
		orderSourceSpinner = (Spinner) findViewById(R.id.dialog_check_price_spinner);
		orderSourceSpinner.setAdapter(sourceAdapter);
		orderSourceSpinner.setOnFocusChangeListener((View v, boolean focus) -> onSpinnerFocusChange(v, focus));
		orderSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				clearAddressFocus();
				// order source codes: 6 for TMA, 3 for cab4you, 1 for the system
				if (position == 1) {
					orderSource = 6;
				} else if (position == 2) {
					orderSource = 3;
				} else {
					orderSource = 1;
				}
				String s = "orderSource " + orderSource;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		priceView = (TextView) findViewById(R.id.dialog_check_price_price_tv);
				
		priceContainer = findViewById(R.id.dialog_check_price_price_container);
		expandedListContainer = findViewById(R.id.dialog_check_price_expanded_lv_container);
		progressImage = (ImageView) findViewById(R.id.dialog_check_price_progress_iv);
		progressView = findViewById(R.id.dialog_check_price_progress);
		
		// Runs last because showProgress and hideProgress use the price, list and progress views
		// assigned just above.
		fetchCurrentLocationAddress();
	}

}
