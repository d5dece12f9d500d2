/*
 * Shows a running taxi fare meter and turns taps into requests sent through TerminalBroadcaster,
 * which other parts of the app act on. onCreateView builds the views and wires the buttons, and
 * string flags in the "SharedPreferences_ConfigurationBundle" preferences show or hide several of
 * them. While the fragment is resumed, one receiver listens for six local broadcasts. A
 * configuration update runs updateTaximeterConfiguration, which sets tariffCount,
 * configurationName and extraFee and chooses which button groups and tariff radios appear. Data
 * changes run updateTaximeterData, which reads the ride from the shared TaxiState.instance.
 * Configuration is applied before data, because the data pass displays configurationName and the
 * start and pause buttons check the tariffCount that configuration sets.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.EnterNumberDialog;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.types.TariffRate;
import com.quanenor.terminal.types.TaximeterConfiguration;
import com.quanenor.terminal.types.TaximeterConfigurationImpulse;
import com.quanenor.terminal.types.TaximeterConfigurationWebDtV1;
import com.quanenor.terminal.types.TaximeterConfigurationWebImpulseV2;
import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.DistanceFormatter;
import com.quanenor.terminal.util.FareCalculator;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment responsible for updating taximeter data and displaying it on view.
 */
public class TaximeterFragment extends Fragment {

	/**
	 * Set in onCreateView and used as the context for dialogs and preference reads, so the click
	 * handlers rely on onCreateView having run.
	 */
	private FragmentActivity activity = null;
	/**
	 * The hosting activity as TerminalCallbacks; the almost-free and free buttons change the taxi
	 * status through it.
	 */
	private TerminalCallbacks host;
	/**
	 * Sends every user action from this fragment as a broadcast; the fragment never changes the
	 * meter itself.
	 */
	private TerminalBroadcaster controller = null;
	/**
	 * Non-null only between onResume and onPause; onReceive returns early when it is null, so
	 * broadcasts that arrive after pausing change nothing.
	 */
	private TaxiMeterActionReceiver receiver = null;
	
	// GUI
	private Button startButton, pauseButton, clearButton;
	private Button discountButton;
	private Button almostFreeButton;
	private Button freeButton;
	private View extraByPassengerButton;
	private View extraFeeButton;
	private TextView extraByPassengerLabel;
	private RadioButton tariff1Radio, tariff2Radio, tariff3Radio, tariff4Radio;
	/**
	 * Holds the four tariff radios in order 1 to 4, so uncheckOtherRadios can keep at most one of
	 * them checked.
	 */
	final List<RadioButton> radioButtons = new ArrayList<RadioButton>();

	private TextView priceText;
	private TextView distanceText;
	private TextView timeText;
	private TextView rateText;
	private TextView minAreaPriceText;
	private TextView discountText;
	private TextView priceBeforeDiscountText;
	private TextView nameText;
	private View radiosGroup;
	private View btnGroup;
	private View extraBtnGroup;

	/**
	 * Read once in onCreateView; when false, updateTaximeterData leaves the distance and time
	 * texts untouched.
	 */
	private boolean showSecondsAndDistance = true;

	/**
	 * Stays 0 until a configuration is applied; while it is 0 the start and pause buttons show a
	 * configuration error instead of sending an action. It is set to the number of impulse rates,
	 * or to 1 for the other configuration types.
	 */
	private int tariffCount = 0;
	/**
	 * Null or empty hides the name label; for an invalid DT V1 configuration it holds an error
	 * text that is shown as the name.
	 */
	private String configurationName = null;
	/**
	 * Only the DT V1 branch of updateTaximeterConfiguration assigns it; the extra-by-passenger
	 * button sends this amount.
	 */
	private double extraFee = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds the view and wires every listener. Visibility driven by the preferences is set here
	 * once; updateTaximeterConfiguration and updateTaximeterData later adjust it on every refresh.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// initialize controller
		activity = getActivity();
		// The cast throws ClassCastException if the hosting activity does not implement
		// TerminalCallbacks.
		host = (TerminalCallbacks) getActivity();
		controller = new TerminalBroadcaster(activity);
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_taximeter, container, false);

		// initialize buttons
		view.findViewById(R.id.fragment_taximeter_header)
			.setOnClickListener(new View.OnClickListener() 
			{
				// A header tap sends a back-button broadcast; while resumed, this fragment's own
				// receiver catches it and calls handleBackButton on the activity.
				@Override
				public void onClick(View arg0) 
				{
					(new TerminalBroadcaster(getActivity())).notifyBackButtonPressed();
				}
			});
		
		// initialize buttons
		startButton = ((Button) view.findViewById(R.id.fragment_taximeter_btn_start));
		startButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The checks run in order: a missing configuration comes first. Then, when the
				// customer-in-car preference is on, TaxiState must report isWaitingAck before
				// action code 0 is sent.
				if(tariffCount == 0)
				{
					MyApplication.getInstance().showErrorRes(R.string.taximeter_configuration_error);
				}
				else if (AppPreferences.isCheckCustomerInCarWhenTaximeterStarted() && !TaxiState.instance.isWaitingAck() )
				{
					new MessageDialog(activity, getString(R.string.error), getString(R.string.taximeter_customer_in_car_not_set_error)).show();
				} 
				else 
				{
					// The start button sends action code 0; the meter's running state comes back
					// later through a data broadcast, which swaps start for pause.
					controller.notifyTaximeterAction(0);
				}
			}
		});

		pauseButton = ((Button) view.findViewById(R.id.fragment_taximeter_btn_pause));
		pauseButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Pause has the same configuration guard but no customer-in-car check, and sends
				// action code 1.
				if(tariffCount == 0)
				{
					MyApplication.getInstance().showErrorRes(R.string.taximeter_configuration_error);
				}
				else
				{
					controller.notifyTaximeterAction(1);
				}
			}
		});
		
		clearButton = ((Button) view.findViewById(R.id.fragment_taximeter_btn_clear));

		// Flags are stored as strings and compared exactly with "true" or "false". For example, a
		// stored "True" keeps the stop button hidden and the almost-free button hidden too.
		SharedPreferences configurationBundle = activity.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);
		String showTaximeterStopButton = configurationBundle.getString("ShowTaximeterStopButton", "false");
		// The clear button defaults to hidden ("false"). When it is shown, a tap asks for
		// confirmation before sending anything.
		if ( showTaximeterStopButton.equals("true") )
		{
			clearButton.setVisibility(View.VISIBLE);
			clearButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					MessageDialog clearQuestionMessageDialog = new MessageDialog(activity, getString(R.string.taximeter_clear_title), getString(R.string.taximeter_clear_message));
					clearQuestionMessageDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
					{
			            @Override
			            public void onClick(DialogInterface dialog, int which) 
			            {
			            	// Action code 2 is sent only from the confirm button; cancel closes
			            	// the dialog without effect.
			            	controller.notifyTaximeterAction(2);
			            }
					});
					clearQuestionMessageDialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() 
					{
			            @Override
			            public void onClick(DialogInterface dialog, int which) 
			            {
			            	// Do nothing
			            }
					});
					clearQuestionMessageDialog.show();
				}
			});
		}
		else
		{
			clearButton.setVisibility(View.GONE);
		}
		
		almostFreeButton = (Button) view.findViewById(R.id.fragment_taximeter_almost_free_btn);
		// The label is upper-cased at run time, so the layout text can stay in normal case.
		almostFreeButton.setText(almostFreeButton.getText().toString().toUpperCase());
		String showTaximeterAlmostFreeButton = configurationBundle.getString("ShowTaximeterSoonToFreeButton", "true");
		if ( showTaximeterAlmostFreeButton.equals("true") )
		{
			almostFreeButton.setVisibility(View.VISIBLE);
			// Setting the listener only in this branch records that the preference enabled the
			// button. The code later tests hasOnClickListeners instead of reading the preference
			// again.
			almostFreeButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Requests taxi status 3. updateTaximeterData treats status 3 as the signal to
					// replace this button with the free button.
					host.changeTaxiStatus(3, true);
				}
			});
		}
		else
		{
			almostFreeButton.setVisibility(View.GONE);
		}

		
		freeButton = (Button) view.findViewById(R.id.fragment_taximeter_free_btn);
		freeButton.setText(freeButton.getText().toString().toUpperCase());
		String showTaximeterFreeButton = configurationBundle.getString("ShowTaximeterFreeButton", "true");
		if ( showTaximeterFreeButton.equals("true") )
		{
			freeButton.setVisibility(View.VISIBLE);
			freeButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Requests taxi status 2, and is reachable only while the free button is
					// visible.
					host.changeTaxiStatus(2, true);
				}
			});
		}
		else
		{
			freeButton.setVisibility(View.GONE);
		}
		
		// The view starts with almost-free shown, if the preferences enabled it, and free hidden.
		// updateTaximeterData then swaps the pair by taxi status on every refresh.
		almostFreeButton.setVisibility(almostFreeButton.hasOnClickListeners() ? View.VISIBLE : View.GONE);
		// Together with the line above, this gives the starting pair until the first data refresh
		// decides by taxi status.
		freeButton.setVisibility(View.GONE);		

		
		discountButton = (Button) view.findViewById(R.id.fragment_taximeter_btn_discount);
        // The listener is attached only when discounts are enabled. updateDiscountVisibility may
        // hide the button again once a discount exists.
        if ( AppPreferences.isTaximeterDiscountEnabled() )
        {

            discountButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String discountString = "%";
                    final EnterNumberDialog discountNumberDialog = new EnterNumberDialog(activity, getString(R.string.enter_discount), getString(R.string.discount), discountString, 3, true);
                    discountNumberDialog.setListener(new EnterNumberDialog.NumberEntryListener() {
                        @Override
                        public void onNumberEntered(String numberString)
                        {
                            int discount = 0;
                            try
                            {
                                // The entered text is clamped to 0..100 percent: "150" becomes 100
                                // and "-5" becomes 0. Text that is not a number goes to the catch
                                // below.
                                discount = Integer.parseInt(numberString);

                                if ( discount < 0 )
                                    discount = 0;
                                else if ( discount > 100 )
                                    discount = 100;

                                // With the extra question on, the user picks between the "whole"
                                // button, which sends true, and the "tariff" button, which sends
                                // false, along with the same percentage.
                                if ( AppPreferences.isTaximeterDiscountExtraQuestionEnabled() )
                                {
                                    // The anonymous click handlers can capture only a final or
                                    // effectively final local, hence the copy.
                                    final int finalDiscount = discount;
                                    MessageDialog messageDialog = new MessageDialog(activity, getString(R.string.taximeter_discout_question_title), getString(R.string.taximeter_discout_message));
                                    messageDialog.setPositiveButton(R.string.whole, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            controller.notifyTaximeterDiscount(finalDiscount, true);
                                        }
                                    });
                                    messageDialog.setNegativeButton(R.string.tariff, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            controller.notifyTaximeterDiscount(finalDiscount, false);
                                        }
                                    });
                                    messageDialog.show();
                                }
                                else
                                {
                                    controller.notifyTaximeterDiscount(discount, true);
                                }

                            }
                            catch (Exception ex)
                            {
                                // Any failure, including unparseable input, sends a 0 percent
                                // discount with the flag true rather than ignoring the entry.
                                controller.notifyTaximeterDiscount(0, true);
                            }
                        }

                        @Override
                        public void onCancel()
                        {

                        }
                    });
                    discountNumberDialog.show();
                }
            });

            discountButton.setVisibility(View.VISIBLE);
        }
        else
        {
            discountButton.setVisibility(View.GONE);
        }


		tariff1Radio = ((RadioButton) view.findViewById(R.id.fragment_taximeter_radio_t1));
		tariff1Radio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap only sends the rate index. The radio's checked state is set again from
				// rideState.zoneCount on the next data refresh.
				controller.notifyTaximeterRateIndexChanged(1, 0, false, true);
			}
		});
		radioButtons.add(tariff1Radio);

		tariff2Radio = ((RadioButton) view.findViewById(R.id.fragment_taximeter_radio_t2));
		tariff2Radio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.notifyTaximeterRateIndexChanged(2, 0, false, true);
			}
		});
		radioButtons.add(tariff2Radio);

		tariff3Radio = ((RadioButton) view.findViewById(R.id.fragment_taximeter_radio_t3));
		tariff3Radio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.notifyTaximeterRateIndexChanged(3, 0, false, true);
			}
		});
		radioButtons.add(tariff3Radio);

		tariff4Radio = ((RadioButton) view.findViewById(R.id.fragment_taximeter_radio_t4));
		tariff4Radio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.notifyTaximeterRateIndexChanged(4, 0, false, true);
			}
		});
		radioButtons.add(tariff4Radio);


		// Checking one radio, by a tap or by updateTaximeterData calling setChecked, clears the
		// other three through this listener.
		for (final RadioButton radioButton : radioButtons ){
			radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						uncheckOtherRadios(buttonView);
					}
				}
			});
		}

		priceText = ((TextView) view.findViewById(R.id.fragment_taximeter_price));
		priceBeforeDiscountText = ((TextView) view.findViewById(R.id.fragment_taximeter_price_before_discount));
		// Hidden until updateTaximeterData finds a discount to explain.
		priceBeforeDiscountText.setVisibility(View.GONE);
		minAreaPriceText = ((TextView) view.findViewById(R.id.fragment_taximeter_min_area_price));
		// Hidden until the ride state reports a positive extraCharge.
		minAreaPriceText.setVisibility(View.GONE);

		radiosGroup = view.findViewById(R.id.fragment_taximeter_radios);
		btnGroup = view.findViewById(R.id.fragment_taximeter_btn_group_lv);
		extraBtnGroup = view.findViewById(R.id.fragment_taximeter_extra_btn_group_lv);

		extraByPassengerButton = view.findViewById(R.id.fragment_taximeter_extra_by_passenger_btn);
		// Sends the stored extraFee from the DT V1 configuration without asking. The button is
		// shown only when that fee is non-zero.
		extraByPassengerButton.setOnClickListener(v -> applyExtraFee(v));
		extraByPassengerLabel = (TextView) view.findViewById(R.id.fragment_taximeter_extra_by_passenger_btn_label);


		extraFeeButton = view.findViewById(R.id.fragment_taximeter_extra);
		// Unlike the extra-by-passenger button, this one lets the user type an amount.
		extraFeeButton.setOnClickListener(taximeterExtraFeeListener);
		
		// Defaults to hidden; only the exact string "true" shows time and distance.
		showSecondsAndDistance = configurationBundle.getString("ShowSecondsAndDistanceInTaximeter", "false").equals("true");
		view.findViewById(R.id.fragment_taximeter_time_and_distance).setVisibility(showSecondsAndDistance ? View.VISIBLE : View.GONE);
		distanceText = ((TextView) view.findViewById(R.id.fragment_taximeter_distance));
		timeText = ((TextView) view.findViewById(R.id.fragment_taximeter_time));
		rateText = ((TextView) view.findViewById(R.id.fragment_taximeter_rate));
		
		// The rate line is hidden only when the flag is exactly "false"; a missing or other value
		// keeps it.
		if ( configurationBundle.getString("ShowTaximeterRate", "true").equals("false") )
			rateText.setVisibility(View.GONE);
		
		nameText = ((TextView) view.findViewById(R.id.fragment_taximeter_name_tv));
		// Stays hidden until updateTaximeterData has a non-empty configurationName.
		nameText.setVisibility(View.GONE);
		discountText = ((TextView) view.findViewById(R.id.fragment_taximeter_discount));
		discountText.setVisibility(View.GONE);
		
		return view;
	}

	private void applyExtraFee(View v)
	{
		// Sends the fee as a double. For example, an extraByPassenger of 2.5 sends 2.5.
		controller.notifyTaximeterAddExtraFee(this.extraFee);
	}

	/**
	 * Kept as a field so the same listener instance is attached to the extra-fee button.
	 */
	private final View.OnClickListener taximeterExtraFeeListener = v -> showExtraFeeDialog(v);

	/**
	 * Opens a number dialog and sends the entered amount as an extra fee.
	 */
	private void showExtraFeeDialog(View v)
	{
		EnterNumberDialog enterNumberDialog = new EnterNumberDialog(activity, getString(R.string.price), 
				getString(R.string.price), CurrencyFormat.currencySymbol(), 3, true);
		enterNumberDialog.setListener(new EnterNumberDialog.NumberEntryListener()
		{
			@Override
			public void onNumberEntered(String priceString)
			{
				int price;
				try
				{
					// Non-numeric input returns without sending anything, unlike the discount
					// dialog, which sends 0.
					price = Integer.parseInt(priceString);
				}
				catch (NumberFormatException ex)
				{
					return;
				}
				// The amount is clamped to 0..100: "250" sends 100, "-3" sends 0.
				if ( price < 0 ) price = 0;
				else if ( price > 100 ) price = 100;

		    	controller.notifyTaximeterAddExtraFee(price);
		    }

			@Override
			public void onCancel()
			{
			}
		});
		enterNumberDialog.show();
	}

	/**
	 * Compares by reference, so every radio except the one just checked is cleared. Clearing does
	 * not call this again, because the listener acts only when isChecked is true.
	 */
	private void uncheckOtherRadios(CompoundButton checkedButton)
	{
		for ( RadioButton radioButton : radioButtons )
		{
			if ( radioButton != checkedButton )
				radioButton.setChecked(false);
		}
	}
	
	// price reduced by the given percentage, rounded to two decimals
	private double discountedPrice(double price, double discount)
	{
		// Example: price 12.34 with discount 10 gives 12.34 - 1.234 = 11.106; times 100 is 1110.6,
		// rounded to 1111, divided by 100 gives 11.11. A zero discount returns the price
		// unrounded.
		if ( discount != 0 )
			return Math.round((price - (discount / 100) * price) * 100) / (double) 100;
		else
			return price;
	}

	/**
	 * Shows the discount button only while discounts are enabled and TaxiState has no discount
	 * yet, so a discount can be entered only once per state.
	 */
	private void updateDiscountVisibility()
    {
        if ( AppPreferences.isTaximeterDiscountEnabled() && TaxiState.instance.getDiscount() == null )
        {
            discountButton.setVisibility(View.VISIBLE);
        }
        else
        {
            discountButton.setVisibility(View.GONE);
        }
    }

	/**
	 * Applies TaxiState's current taximeter configuration to the layout and sets tariffCount,
	 * configurationName and extraFee. Impulse and web-impulse-V2 configurations share one path
	 * after the web form is converted to the impulse form. Every other type goes through the DT V1
	 * path.
	 */
	private void updateTaximeterConfiguration()
	{
		TaximeterConfiguration conf = TaxiState.instance.getTaximeterConfiguration();

		TaximeterConfiguration.TaximeterSetupType tariffType = FareCalculator.getTariffType(conf);

		String s = "updateTaximeterConfiguration: " + conf.toString();

		SharedPreferences preferences = activity.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);
		final boolean manualMode;

		// Both impulse kinds end up as a TaximeterConfigurationImpulse. Only the web form carries
		// a name, so the plain impulse form clears configurationName.
		if ( tariffType == TaximeterConfiguration.TaximeterSetupType.IMPULSE || tariffType == TaximeterConfiguration.TaximeterSetupType.WEB_IMPULSE_V2 )
		{
			TaximeterConfigurationImpulse impulseConf = null;

			if ( tariffType == TaximeterConfiguration.TaximeterSetupType.IMPULSE )
			{
				impulseConf = FareCalculator.getImpulseTariff(conf);
				configurationName = null;
			}
			else
			{
				TaximeterConfigurationWebImpulseV2 webImpulse = FareCalculator.getWebImpulseTariff(conf);
				impulseConf = FareCalculator.convertWebToImpulse(webImpulse);

				// An empty web name is stored as null, so the name label stays hidden.
				configurationName = (webImpulse.name == null || webImpulse.name.isEmpty()) ? null : webImpulse.name;
			}

			final ArrayList<TariffRate> tariffRates = impulseConf.tariffRates;

			// The tariff radios and the start and pause guards depend on this count. For example,
			// three rates give tariffCount 3, and the fourth radio is disabled in manual mode.
			tariffCount = tariffRates.size();
			manualMode = impulseConf.inManualMode;

			boolean tariff1Active = false;
			boolean tariff2Active = false;
			boolean tariff3Active = false;
			boolean tariff4Active = false;

			// The extra-by-passenger group belongs to DT V1 only and is hidden here. The separate
			// extra-fee button follows its own preference, which defaults to "true".
			this.extraBtnGroup.setVisibility(View.GONE);

			String showTaximeterExtraButton = preferences.getString("ShowTaximeterExtraFeeButton", "true");
			if ( showTaximeterExtraButton.equals("true") )
			{
				extraFeeButton.setVisibility(View.VISIBLE);
			}
			else
			{
				extraFeeButton.setVisibility(View.GONE);
			}


			// In manual mode all four radios are shown. A radio is enabled and drawn in text_a
			// only if a rate exists at its position and that rate is active; otherwise it is
			// disabled and drawn in text_b. Example: two rates with the second inactive leave only
			// radio 1 usable.
			if ( manualMode )
			{
				btnGroup.setVisibility(View.VISIBLE);
				radiosGroup.setVisibility(View.VISIBLE);

				tariff1Radio.setVisibility(View.VISIBLE);
				tariff2Radio.setVisibility(View.VISIBLE);
				tariff3Radio.setVisibility(View.VISIBLE);
				tariff4Radio.setVisibility(View.VISIBLE);

				final int activeColor = activity.getResources().getColor(R.color.text_a);
				final int disabledColor = activity.getResources().getColor(R.color.text_b);

				if ( tariffCount > 0 && tariffRates.get(0).active )
					tariff1Active = true;
				if ( tariffCount > 1 && tariffRates.get(1).active )
					tariff2Active = true;
				if ( tariffCount > 2 && tariffRates.get(2).active )
					tariff3Active = true;
				if ( tariffCount > 3 && tariffRates.get(3).active )
					tariff4Active = true;

				tariff1Radio.setEnabled(tariff1Active);
				tariff1Radio.setTextColor(tariff1Active ? activeColor : disabledColor);

				tariff2Radio.setEnabled(tariff2Active);
				tariff2Radio.setTextColor(tariff2Active ? activeColor : disabledColor);

				tariff3Radio.setEnabled(tariff3Active);
				tariff3Radio.setTextColor(tariff3Active ? activeColor : disabledColor);

				tariff4Radio.setEnabled(tariff4Active);
				tariff4Radio.setTextColor(tariff4Active ? activeColor : disabledColor);
			}
			else
			{
				// Without manual mode the start and pause buttons stay, but every tariff radio is
				// hidden.
				btnGroup.setVisibility(View.VISIBLE);
				radiosGroup.setVisibility(View.GONE);

				tariff1Radio.setVisibility(View.GONE);
				tariff2Radio.setVisibility(View.GONE);
				tariff3Radio.setVisibility(View.GONE);
				tariff4Radio.setVisibility(View.GONE);
			}
		}
		else
		{
			// A null result is treated as an invalid configuration: the button groups are hidden
			// and the error text becomes the displayed name.
			TaximeterConfigurationWebDtV1 webDt = FareCalculator.getDtV1Tariff(conf);

			if ( webDt != null )
			{
				btnGroup.setVisibility(View.VISIBLE);
				configurationName = webDt.name;
				extraFee = webDt.extraByPassenger;

				// A zero fee hides both the button and its group. For example, a fee of 2.5 shows
				// a label of "+ " followed by the money-formatted amount.
				if ( extraFee != 0 )
				{
					extraByPassengerLabel.setText("+ " + CurrencyFormat.formatMoney(extraFee));
					extraByPassengerButton.setVisibility(View.VISIBLE);
				}
				else
				{
					extraByPassengerButton.setVisibility(View.GONE);
				}

				extraBtnGroup.setVisibility(extraFee != 0 ? View.VISIBLE : View.GONE);
			}
			else
			{
				extraBtnGroup.setVisibility(View.GONE);
				btnGroup.setVisibility(View.GONE);
				configurationName = getString(R.string.invalid_taximeter_configuration);
			}

			// Set to 1 even for an invalid configuration, so the start and pause buttons do not
			// report a configuration error here; their group is hidden instead.
			tariffCount = 1;

			// DT V1 and invalid configurations never offer manual tariff choice, so every radio is
			// hidden.
			radiosGroup.setVisibility(View.GONE);

			tariff1Radio.setVisibility(View.GONE);
			tariff2Radio.setVisibility(View.GONE);
			tariff3Radio.setVisibility(View.GONE);
			tariff4Radio.setVisibility(View.GONE);
		}

		// Run last so the discount button reflects the current discount state after each
		// configuration change.
		updateDiscountVisibility();
	}

	/**
	 * Refreshes the visible meter from TaxiState's ride state: start or pause, the free buttons by
	 * taxi status, the checked tariff, price, name, rate, minimum price, time and distance, and
	 * the discount lines. It reads state only and sends nothing.
	 */
	private void updateTaximeterData()
	{
		TaxiState taxiState = TaxiState.instance; 
		final TaxiRideState rideState = taxiState.getTaximeter();

		if(rideState.currentRate != null)
		{
			String s = "updateTaximeterData: " + rideState.currentRate.toString();
		}

		// update start/pause buttons
		if (rideState.isRunning )
		{
			// While the meter runs, only pause is offered; while stopped, only start.
			startButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			startButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
		}

		// At taxi status 3 the free button replaces almost-free. Each button appears only if it
		// got a listener in onCreateView, meaning its preference enabled it.
		if ( taxiState.getTaxiStatus() == 3 )
		{
			almostFreeButton.setVisibility(View.GONE);
			freeButton.setVisibility(freeButton.hasOnClickListeners() ? View.VISIBLE : View.GONE);
		}
		else
		{
			almostFreeButton.setVisibility(almostFreeButton.hasOnClickListeners() ? View.VISIBLE : View.GONE);
			freeButton.setVisibility(View.GONE);
		}


		// Values 1 to 4 check the matching radio, and the check listener clears the others. Any
		// other value leaves the radios as they were.
		switch (rideState.zoneCount)
		{
			case 1:
				tariff1Radio.setChecked(true);
				break;
			case 2:
				tariff2Radio.setChecked(true);
				break;
			case 3:
				tariff3Radio.setChecked(true);
				break;
			case 4:
				tariff4Radio.setChecked(true);
				break;
			default:
				break;
		}

		// The price is shown as stored; no discount is applied to it here.
		priceText.setText(CurrencyFormat.formatMoney(rideState.price));

		if (configurationName != null && !configurationName.isEmpty()) {
			nameText.setText(configurationName);
			nameText.setVisibility(View.VISIBLE);
		} else {
			nameText.setVisibility(View.GONE);
		}
				
		if (rideState.currentRate == null)
		{
			rateText.setText(CurrencyFormat.formatDistanceUnit(0.0));
		}
		else
		{
			// Shows the current rate's tariff reduced by rideState.repeatCount percent. For
			// example, a tariff of 1.50 with repeatCount 20 shows 1.20. Without a current rate,
			// 0.0 is shown.
			rateText.setText(CurrencyFormat.formatDistanceUnit(discountedPrice(rideState.currentRate.tariff, rideState.repeatCount)));
		}
		

		// The text is replaced only for a positive charge; the visibility line below hides the
		// stale text otherwise.
		if ( rideState.extraCharge > 0 )
		{
			String minPriceText = String.format(getContext().getString(R.string.min_price), CurrencyFormat.formatMoney(rideState.extraCharge));
			minAreaPriceText.setText(minPriceText);
		} 

		minAreaPriceText.setVisibility( rideState.extraCharge > 0 ? View.VISIBLE : View.GONE );

		if ( showSecondsAndDistance )
		{
			// Distance and time are refreshed only when the preference showed their row.
			distanceText.setText(DistanceFormatter.formatDistanceTwoDecimals(getContext(), rideState.getDistanceInMeters()));
			timeText.setText(DateUtils.formatHoursMinutesSeconds(rideState.tariffZone));
		}

		
		// A TaxiState discount takes precedence over the ride state's repeatCount percentage. Both
		// cases show waitingCharge as the price before the discount.
		DiscountType discount = taxiState.getDiscount();
		
		if ( discount != null )
		{
			discountText.setText(discount.formatValue());
			discountText.setVisibility(View.VISIBLE);
			String priceBeforeDiscountString = getContext().getString(R.string.before_discount);
			priceBeforeDiscountString += " " + CurrencyFormat.formatMoney(rideState.waitingCharge);
			priceBeforeDiscountText.setText(priceBeforeDiscountString);
			priceBeforeDiscountText.setVisibility(View.VISIBLE);
		}
		else if ( rideState.repeatCount != 0 )
		{
			// Example: repeatCount 15 shows "-15%".
			String discountString = "-" + rideState.repeatCount + "%";
			discountText.setText(discountString);
			discountText.setVisibility(View.VISIBLE);
			String priceBeforeDiscountString = getContext().getString(R.string.before_discount);
			priceBeforeDiscountString += " " + CurrencyFormat.formatMoney(rideState.waitingCharge);
			priceBeforeDiscountText.setText(priceBeforeDiscountString);
			priceBeforeDiscountText.setVisibility(View.VISIBLE);
		}
		else
		{
			// With neither discount source present, both discount lines are hidden.
			discountText.setVisibility(View.GONE);
			priceBeforeDiscountText.setVisibility(View.GONE);
		}
		
	}

	/**
	 * One receiver was registered under six filters, and a single unregister removes all of them.
	 * Clearing the field makes any late onReceive return early.
	 */
	@Override
	public void onPause() 
	{
		super.onPause();
		getActivity().unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// A fresh receiver is registered on every resume. It is not exported, so only broadcasts
		// from this app reach it.
		receiver = new TaxiMeterActionReceiver();
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.TAXIMETER_CONFIGURATION_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.TAXIMETER_DATA_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.ORDER_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.ORDER_DATA_MODIFIED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.DISCOUNT_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// Broadcasts are not received while paused, so both views are refreshed here,
		// configuration first, to pick up anything missed.
		updateTaximeterConfiguration();
		updateTaximeterData();
	}
	
    /**
     * Sends each received action to the matching refresh. Configuration changes refresh both
     * views; order, data and discount changes refresh the data and the discount button.
     */
    private class TaxiMeterActionReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String s = "onReceive " + intent.getAction();

    		// Ignores anything delivered after onPause cleared the field.
    		if ( receiver == null ) 
    			return;
    		
    		if ( intent.getAction().equals("com.quanenor.terminal.TAXIMETER_DATA_CHANGED") )
    		{
    			updateTaximeterData();
    		}
			else if ( intent.getAction().equals("com.quanenor.terminal.TAXIMETER_CONFIGURATION_UPDATED") )
			{
				// Configuration runs first so the data refresh uses the new tariffCount, name and
				// radio visibility.
				updateTaximeterConfiguration();
				updateTaximeterData();
			}
    		else if ( intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED") )
    		{
        		((TerminalCallbacks) getActivity()).handleBackButton();
    		}
    		else if ( intent.getAction().equals("com.quanenor.terminal.ORDER_CHANGED") )
    		{
    			// Order changes can add or remove a discount, so the discount button visibility is
    			// rechecked after the data refresh.
    			updateTaximeterData();
    			updateDiscountVisibility();
    		}
    		else if ( intent.getAction().equals("com.quanenor.terminal.ORDER_DATA_MODIFIED") )
    		{
    			updateTaximeterData();
    			updateDiscountVisibility();
    		}
    		else if ( intent.getAction().equals("com.quanenor.terminal.DISCOUNT_CHANGED") )
    		{
    			updateTaximeterData();
    			updateDiscountVisibility();
    		}
		}
	}
}
