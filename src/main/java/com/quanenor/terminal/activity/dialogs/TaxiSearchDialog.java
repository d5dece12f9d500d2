/*
 * Finds a taxi by number, or jumps to an area by zone number, using an on-screen numeric keyboard.
 * In search mode the typed digits either select an area or request a taxi's base info through the
 * activity's ConnectionCallbacks. An area selection is broadcast, and the activity's area view may
 * also be opened. When a number is given to the constructor, the dialog skips the form, shows a
 * spinner and requests that taxi at once. Replies arrive as a broadcast that the inner receiver
 * stores before calling updateTaxiInfo. The hosting activity must implement TerminalCallbacks,
 * because several handlers cast it to that type.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.NumericKeyboard;
import com.quanenor.terminal.activity.others.TaxiShortView;
import com.quanenor.terminal.types.AreaShortInfoType;
import com.quanenor.terminal.types.TaxiBaseInfoType;
import com.quanenor.terminal.types.TaxiInfoType;
import com.quanenor.terminal.types.TaxiType;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DistanceFormatter;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.display.AreaLabels;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.text.SimpleDateFormat;

public class TaxiSearchDialog extends Dialog
{
	// activity
	private FragmentActivity activity=null;
	private TerminalBroadcaster client=null;
	private TaxiInfoReceiver receiver=null;

	// data
	private int taxiNumber=0;
	/**
	 * Stays null until a broadcast brings valid info. The message and map handlers dereference it.
	 */
	private TaxiInfoType taxiInfo=null;
	private TaxiBaseInfoType taxiBaseInfo=null;

	// controls
	private View infoContainer;
	private View searchContainer;

	private Button cancelButton;
	private Button areaButton;
	private Button taxiButton;
	private Button okButton;
	private View btnDivider;
	private View mapBtnDivider;
	private View mapButton;
	private View msgButton;
	private TextView titleView;
	private TextView resultText;

	// progress
	protected View progressView;
	protected ImageView progressImage;

	// driver controls
	private View driverContainer;
	private View driverInfoContainer;
	private View driverButtonsContainer;
	private TextView driverInfoResult;

	private TextView driverNameText;
	private View driverNameContainer;
	private TextView driverCarText;
	private TextView plateNumberText;
	private TextView preferencesText;

	// keyboard
	private NumericKeyboard keyboard;
	private TextView editText;

	/**
	 * Runs on each TAXI_BASE_INFO_RECEIVED broadcast and replaces both info fields before
	 * redrawing.
	 */
	private class TaxiInfoReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		    // Ignores deliveries once the receiver field is null.
		    if (receiver==null) return;

		    if (intent.getAction().equals("com.quanenor.terminal.TAXI_BASE_INFO_RECEIVED"))
		    {
		    	TaxiType t=intent.getParcelableExtra("taxi");
		    
		    	// Info is accepted only when both parts are present and baseInfo.infoId is
		    	// nonzero. Any other reply clears both fields, so the redraw shows not-found
		    	// instead of the previous taxi.
		    	if ((t!=null)&&(t.info!=null)&&(t.baseInfo!=null)&&(t.baseInfo.infoId!=0))
		    	{
		    		taxiInfo=t.info;
		    		taxiBaseInfo=t.baseInfo;
		    	} else
		    	{
		    		taxiInfo=null;
		    		taxiBaseInfo=null;
		    	}
		    	
		    	updateTaxiInfo();
		    }
		}
	};

	// find area code for input zone number
	private int findAreaId(int zone)
	{
		// Scans areas in order and returns the first zone id of the first area that lists the
		// zone. For example, if an area has zoneIds [10, 14], zone 14 returns 10. 255 means no
		// area matched.
		for(final AreaShortInfoType i:TaxiState.instance.getShortAreas()) if (i.zoneIds.contains(zone)) return i.zoneIds.get(0);

		return 255;
	}

	// format taxi time
	private String formatTaxiTime(TaxiInfoType taxi)
	{
		// Group 6 shows its capacity followed by a minutes appendix: capacity 5 gives "5" plus
		// that appendix. Every other group shows createdAt as 24-hour HH:mm in the default time
		// zone.
		if (taxi.vehicle.group==6)
		{
			return taxi.capacity+getContext().getString(R.string.minsShortAppendix);
		}

		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");

		return sdf.format(taxi.createdAt);
	}
	
	// update taxi data
	private void updateTaxiInfo()
	{
		progressView.setVisibility(View.GONE);
		progressImage.clearAnimation();

		// A search with no result puts the message under the form and hides the keyboard. A direct
		// lookup with no result instead shows the message in the info container, because the form
		// is hidden in that mode.
		if ((taxiInfo==null)&&(taxiNumber==0))
		{
			resultText.setText(activity.getString(R.string.taxi_not_found));
			resultText.setVisibility(View.VISIBLE);

			keyboard.setVisibility(View.GONE);

			return;
		} else if ((taxiInfo==null)&&(taxiNumber>0))
		{
			driverInfoResult.setText(activity.getString(R.string.taxi_not_found));
			driverInfoResult.setVisibility(View.VISIBLE);

			searchContainer.setVisibility(View.GONE);
			infoContainer.setVisibility(View.VISIBLE);
			
			return;
		}
		
		hideKeyboard();

		titleView.setText(taxiInfo.vehicle.getFullLabel());
		// This second title exists only in some layouts, so a missing view is skipped.
		TextView tv=(TextView)findViewById(R.id.dialog_search_area_taxi_title2);
		if (tv!=null)
		{
			tv.setText(taxiInfo.vehicle.getFullLabel());
		}

		searchContainer.setVisibility(View.GONE);
		driverInfoContainer.setVisibility(View.VISIBLE);
		driverButtonsContainer.setVisibility(View.VISIBLE);

		TaxiShortView number=(TaxiShortView)findViewById(R.id.dialog_search_area_taxi_taxi_number);

		number.update(taxiInfo.vehicle.getNumberText(), taxiInfo.vehicle.colorRed, taxiInfo.vehicle.alpha,
				taxiInfo.vehicle.group, taxiInfo.vehicle.hasSuffix, taxiInfo.vehicle.colorGreen, null);

		TextView speed=(TextView)findViewById(R.id.dialog_search_area_taxi_taxi_speed);
		speed.setText(DistanceFormatter.formatSpeed(getContext(), taxiInfo.rating));

		TextView time=(TextView)findViewById(R.id.dialog_search_area_taxi_taxi_time);
		time.setText(formatTaxiTime(taxiInfo));
		
		TextView area=(TextView)findViewById(R.id.dialog_search_area_taxi_title_area);
		// The area label normally uses colorRed. If alpha is not 255 and the group is 3 or 4,
		// alpha is used instead. For example, colorRed 5, alpha 7 and group 3 give area 7; the
		// same values with group 2, or with alpha 255, give area 5.
		int areaId=taxiInfo.vehicle.colorRed;

		if (taxiInfo.vehicle.alpha!=255)
		{
			if ((taxiInfo.vehicle.group==3)||(taxiInfo.vehicle.group==4)) areaId=taxiInfo.vehicle.alpha;
		}

		area.setText(AreaLabels.labelFor(areaId, true, false));
		area.setVisibility(View.VISIBLE);
		
		StringBuilder sb=new StringBuilder();
		
		// Distance is shown only when the terminal knows its own location and both taxi
		// coordinates are nonzero. Location.distanceTo returns meters, which the formatter turns
		// into display text.
		if ((TaxiState.instance.getLocation()!=null)&&
			(taxiInfo.latitude!=0.0)&&(taxiInfo.longitude!=0.0))
		{		
			Location taxiPos=new Location("");
			taxiPos.setLatitude(taxiInfo.latitude);
			taxiPos.setLongitude(taxiInfo.longitude);
			
			float distance=taxiPos.distanceTo(TaxiState.instance.getLocation());
			
			sb.append(DistanceFormatter.formatDistance(getContext(), distance));
		}

		// 65535 means no stand. Any other value is looked up as a string key in the stand-name
		// preferences, falls back to stand_unknown, and is joined to the distance with ", ".
		if (taxiInfo.vehicle.colorGreen != 65535)
		{
			if (sb.length()>0) sb.append(", ");

			// show stand name
			SharedPreferences sidToNamePrefs=activity.getSharedPreferences("SharedPreferences_StandIdToName", 0);
			String standName=sidToNamePrefs.getString(String.valueOf(taxiInfo.vehicle.colorGreen),activity.getString(R.string.stand_unknown));
			sb.append(standName);
		}

		TextView distance=(TextView)findViewById(R.id.dialog_search_area_taxi_taxi_distance);
		distance.setText(sb.toString());

		infoContainer.setVisibility(View.VISIBLE);

		// The driver section appears only when the preference enables it and base info arrived. A
		// second preference separately controls whether the name row is shown.
		if ((AppPreferences.isEnableDriverDetailsButton())&&(taxiBaseInfo!=null))
		{
			// driver name
			driverNameText.setText(taxiBaseInfo.getDriverLabel());
			driverNameContainer.setVisibility(AppPreferences.isShowDriverNameInTaxiDetails() ? View.VISIBLE : View.GONE);

			// driver car, preferences
			driverCarText.setText(taxiBaseInfo.car);
			plateNumberText.setText(taxiBaseInfo.plateNumber);
			preferencesText.setText(taxiBaseInfo.getPreferencesText());

			driverInfoContainer.setVisibility(View.VISIBLE);
			
			driverContainer.setVisibility(View.VISIBLE);
		} else
		{
			driverContainer.setVisibility(View.GONE);
		}
	}

	// constructor
	public TaxiSearchDialog(FragmentActivity activity, int number)
	{
		super(activity);
		
		this.activity=activity;		
		this.client=new TerminalBroadcaster(this.activity);
	    
	    this.taxiNumber=number;
	    
	    receiver=new TaxiInfoReceiver();
		// Not exported, so broadcasts from other apps never reach the receiver.
		ContextCompat.registerReceiver(this.activity, receiver, new IntentFilter("com.quanenor.terminal.TAXI_BASE_INFO_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);

		setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				TaxiSearchDialog.this.activity.unregisterReceiver(receiver);
			}
		});
	}

	/**
	 * Manual search mode: taxiNumber stays 0 and onCreate leaves the search form visible.
	 */
	public TaxiSearchDialog(FragmentActivity activity)
	{
		super(activity);

		this.activity=activity;
		this.client=new TerminalBroadcaster(this.activity);

		receiver=new TaxiInfoReceiver();
		ContextCompat.registerReceiver(this.activity, receiver, new IntentFilter("com.quanenor.terminal.TAXI_BASE_INFO_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);

		setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				TaxiSearchDialog.this.activity.unregisterReceiver(receiver);
			}
		});
	}

	// add digit
	private void appendDigit(int digit)
	{
		// Appends the digit to the end of the text: "12" followed by digit 3 becomes "123".
		String newValue = editText.getText().toString() + Integer.toString(digit);
		editText.setText(newValue);
	}

	// remove digit
	private void deleteDigit()
	{
		String oldValue = editText.getText().toString();
		// Backspace on an empty field does nothing. Otherwise it drops the last character: "123"
		// becomes "12".
		if (oldValue.length() == 0) return;
		String newValue = oldValue.substring(0, oldValue.length() - 1);
		editText.setText(newValue);
	}

	private void hideKeyboard() {
		// With no focused view there is no window token to use, so nothing is hidden.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void showNoTaxiInArea() {
		resultText.setText(activity.getString(R.string.no_taxi_in_area));
		resultText.setVisibility(View.VISIBLE);
		keyboard.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,         
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		   
		setContentView(R.layout.dialog_search_area_taxi);

		WindowManager.LayoutParams lp=getWindow().getAttributes();
		
		lp.width=WindowManager.LayoutParams.MATCH_PARENT;
		lp.height=WindowManager.LayoutParams.MATCH_PARENT;
		
		getWindow().setAttributes(lp);
	
		infoContainer=findViewById(R.id.dialog_search_area_taxi_info_container);
		searchContainer=findViewById(R.id.dialog_search_area_taxi_search_container);
		
		cancelButton=(Button)findViewById(R.id.dialog_search_area_taxi_cancel_btn);
		areaButton=(Button)findViewById(R.id.dialog_search_area_taxi_area_btn);
		taxiButton=(Button)findViewById(R.id.dialog_search_area_taxi_taxi_btn);
		okButton=(Button)findViewById(R.id.dialog_search_area_taxi_ok_btn);
		editText=(TextView)findViewById(R.id.dialog_search_area_taxi_edittext);

		// in area names used mode
		if (TerminalSettings.isAreaNamesUsed())
		{
			btnDivider=findViewById(R.id.dialog_search_area_taxi_btn_divider);
			if (btnDivider!=null) btnDivider.setVisibility(View.GONE);
			areaButton.setVisibility(View.GONE);
			editText.setHint(R.string.taxi);
		}

		msgButton=findViewById(R.id.dialog_search_area_taxi_msg_btn);
		mapButton=findViewById(R.id.dialog_search_area_taxi_map_btn);
		mapBtnDivider=findViewById(R.id.dialog_search_area_taxi_map_btn_divider);
		
		titleView=(TextView)findViewById(R.id.dialog_search_area_taxi_title);
		resultText=(TextView)findViewById(R.id.dialog_search_area_taxi_result);

		driverContainer=findViewById(R.id.dialog_search_area_taxi_driver_container);
		driverInfoContainer=findViewById(R.id.dialog_search_area_taxi_driver_info_container);
		driverButtonsContainer=findViewById(R.id.dialog_search_area_taxi_driver_buttons_container);
		driverInfoResult=(TextView)findViewById(R.id.dialog_search_area_taxi_driver_info_result);

		driverNameText=(TextView)findViewById(R.id.dialog_search_area_taxi_driver_name);
		driverNameContainer=findViewById(R.id.dialog_search_area_taxi_driver_name_container);
		driverCarText=(TextView)findViewById(R.id.dialog_search_area_taxi_driver_car);
		plateNumberText=(TextView)findViewById(R.id.dialog_search_area_taxi_driver_plate_number);
		preferencesText=(TextView)findViewById(R.id.dialog_search_area_taxi_driver_preferences);
		
		progressImage=(ImageView)findViewById(R.id.dialog_search_area_taxi_progress_iv);
		progressView=findViewById(R.id.dialog_search_area_taxi_progress);
		
		cancelButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{				
				dismiss();
			}
        });

		okButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}
        });

		areaButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
                try {
                    // Empty or non-numeric input throws here, and the catch below shows the
                    // no-taxi-in-area message.
                    int zoneId=Integer.parseInt(editText.getText().toString());
                    int areaId=findAreaId(zoneId);

                    // Both 255 (no matching area) and an area id of 0 count as nothing found.
                    if ((areaId == 255) || (areaId == 0)) {
                        showNoTaxiInArea();
                    } else {
                        TaxiState state = TaxiState.instance;
                        // The seq is set and the area view opened only when the state's pin code
                        // is not "AreaViewFrag". In every case the area is then broadcast and the
                        // dialog closes.
                        if (!"AreaViewFrag".equals(state.getPinCode())) {
                            state.setMessageSeq(areaId);
                            ((TerminalCallbacks) activity).showAreaView();
                        }

                        client.notifyAreaSelected(areaId);
                        TaxiSearchDialog.this.dismiss();

                        return;
                    }
                } catch (final Exception ignored) {
					showNoTaxiInArea();
                }
			}
        });

		taxiButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				try {
					// The reply comes back asynchronously through the receiver, not as a return
					// value, so the form stays on screen until the reply arrives.
					int number=Integer.parseInt(editText.getText().toString());
	                ((TerminalCallbacks)activity).getConnectionCallbacks().requestTaxiBaseInfo(number);
				}
				catch (final Exception ignored) {
					// A failure such as empty input redraws from the current fields. In search
					// mode with no info, that redraw shows the taxi-not-found message.
					updateTaxiInfo();
				}
			}
        });
		
		msgButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
                // Reads taxiInfo, so this handler relies on a taxi having been loaded. It stores
                // the taxi number as price text before broadcasting and switching to messages.
                TaxiState.instance.setPriceText(String.valueOf(taxiInfo.vehicle.number));
                client.notifyNotificationMessageThreadIdSelected();
                ((TerminalCallbacks)activity).showMessages();
                dismiss();
			}
        });
		
		// The map button gets a handler only when the preference allows taxis on the map.
		// Otherwise the button and its divider are hidden.
		if (!AppPreferences.isDisableTaxisOnMapInTerminal())
		{
			mapButton.setOnClickListener(new android.view.View.OnClickListener()
			{
				public void onClick(View v)
				{
					((TerminalCallbacks)activity).showTaxiOnMap(taxiInfo.vehicle.number,taxiInfo.latitude,
							taxiInfo.longitude, taxiInfo.vehicle.group, false);
	                dismiss();
				}
	        });
			
			mapButton.setVisibility(View.VISIBLE);
			if (mapBtnDivider!=null) mapBtnDivider.setVisibility(View.VISIBLE);
		} else
		{
			mapButton.setVisibility(View.GONE);
			if (mapBtnDivider!=null) mapBtnDivider.setVisibility(View.GONE);			
		}

		keyboard = (NumericKeyboard) findViewById(R.id.dialog_search_area_taxi_keyboard);
		// Footer, comma and OK keys do nothing here; only digit and backspace keys edit the field.
		keyboard.setFooterButtonsEnabled(false);
		keyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
			@Override
			public void onCommaClick() {
			}

			@Override
			public void onBackspaceClick() {
				deleteDigit();
			}

			@Override
			public void onCancelClick() {
			}

			@Override
			public void onSendClick() {
			}

			@Override
			public void onDigitClick(int digit) {
				appendDigit(digit);
			}

			@Override
			public void onOkClick() {
			}
		});
		
		editText.setOnClickListener(new android.view.View.OnClickListener()
        {
			public void onClick(View v)
			{
				// The text is cleared only while the keyboard is hidden. After a result message
				// has hidden the keyboard, the next tap starts a fresh number; while the keyboard
				// is visible, the typed digits are kept.
				if (keyboard.getVisibility()!=View.VISIBLE) editText.setText("");

				keyboard.setVisibility(View.VISIBLE);
				resultText.setVisibility(View.GONE);
			}
        });

		// Search mode stops here with the form showing. A preset number continues into a direct
		// lookup.
		if (taxiNumber==0) return;
		
	    // show progress bar
	    titleView.setText(activity.getResources().getString(R.string.taxi)+" "+taxiNumber);

		// Hides the form and all driver parts so that only the title and the spinner remain until
		// updateTaxiInfo runs.
		searchContainer.setVisibility(View.GONE);
		driverInfoContainer.setVisibility(View.GONE);
		driverButtonsContainer.setVisibility(View.GONE);
		driverInfoResult.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);

		progressImage.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.progress_rotation));

	    // update taxi data
	    if (activity!=null)
	    {
	    	ConnectionCallbacks callbacks=((TerminalCallbacks)activity).getConnectionCallbacks();

	    	if (callbacks!=null)
	    	{
	    		// The reply reaches the receiver, which redraws through updateTaxiInfo.
	    		callbacks.requestTaxiBaseInfo(taxiNumber);
	    	}
	    } else
	    {
	    	// Clearing both fields and redrawing shows the not-found message in the info
	    	// container, because taxiNumber is positive here.
	    	taxiInfo=null;
	    	taxiBaseInfo=null;
	    	
	    	updateTaxiInfo();
	    }  
	}
}
