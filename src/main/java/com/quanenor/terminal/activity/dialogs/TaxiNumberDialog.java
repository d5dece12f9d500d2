/*
 * Asks for a taxi identifier in a full-screen dialog and reports it to a TaxiSelectionListener.
 * onCreate picks one of two modes from TerminalSettings.isAreaNamesUsed: a list of area labels,
 * whose tapped key is reported, or a numeric keyboard that builds up to three digits and reports
 * them on send. The listener should be set before the user acts; without one, a choice just closes
 * the dialog.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.AreaNameAdapter;
import com.quanenor.terminal.activity.others.NumericKeyboard;
import com.quanenor.terminal.types.KeyValue;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.display.AreaLabels;

import java.util.ArrayList;

public class TaxiNumberDialog extends Dialog {
	/**
	 * Digits typed in keyboard mode, at most three; sent as typed, so leading zeros are kept.
	 */
	private String enteredNumber = "";
	private View keyboardContainer;
	private View listContainer;
	private NumericKeyboard keyboard;
	private TextView numberText;
	private Button cancelButton;
	private ListView listView;
	private AreaNameAdapter adapter;

	/**
	 * Points to this dialog so the anonymous listeners can call dismiss and cancel on it.
	 */
	final TaxiNumberDialog dialog;
	private TaxiSelectionListener listener = null;
	
	private String title = "";
	
	/**
	 * onSelected receives either an area key or the typed digits; onCancel is called only from the
	 * keyboard's cancel key.
	 */
	public interface TaxiSelectionListener	{
		public void onSelected(String taxiID);
		public void onCancel();
	}

	public TaxiNumberDialog(Context context, String title) {
		super(context);
		this.dialog = this;
		this.title = title; 
	}

	/**
	 * Digits past the third are ignored: pressing 1, 2, 3, 4 leaves "123".
	 */
	private void appendDigit(int digit)	{
		if (enteredNumber.length()>=3)	{
			return;
		} else {
			enteredNumber += Integer.toString(digit);
			refreshNumber();
		}
	}
	/**
	 * Backspace on an empty entry does nothing.
	 */
	private void deleteDigit()	{
		if (enteredNumber.length()==0)	{
			return;
		} else {
			enteredNumber = enteredNumber.substring(0, enteredNumber.length()-1);
			refreshNumber();
		}
	}
	/**
	 * numberText is bound only in keyboard mode, and only keyboard callbacks reach this method.
	 */
	private void refreshNumber()	{
		numberText.setText(this.enteredNumber);
	}
	
	public void setListener(TaxiSelectionListener listener)	{
		this.listener = listener;
	}
	
	/** Called when the dialog is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.dialog_enter_transfer_order_taxi);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		
		TextView titleText = (TextView) findViewById(R.id.dialog_enter_transfer_order_taxi_title);
		TextView titleTwoText = (TextView) findViewById(R.id.dialog_enter_transfer_order_taxi_title_2);
		titleText.setText(this.title);
		// The second title view may be absent from the layout, so it is set only when found.
		if (titleTwoText != null) {
			titleTwoText.setText(this.title);
		}
		keyboardContainer = findViewById(R.id.dialog_enter_transfer_order_taxi_keyboard_container);
		listContainer = findViewById(R.id.dialog_enter_transfer_order_taxi_list_container);
		
		cancelButton = (Button)findViewById(R.id.dialog_enter_transfer_order_taxi_cancel_btn);
		
		// List mode: the cancel button only dismisses, without calling onCancel.
		if (TerminalSettings.isAreaNamesUsed())	{
			cancelButton.setOnClickListener(
				new android.view.View.OnClickListener() {
					@Override
  	  				public void onClick(View v) {
						dialog.dismiss();
					}	
				}
			);
			// areas is captured so that a tapped row's position maps back to its key.
			final ArrayList<KeyValue> areas = AreaLabels.listAreas(true, true);
			adapter = new AreaNameAdapter(getContext(), areas);
			listView = (ListView)findViewById(R.id.dialog_enter_transfer_order_taxi_list);
	  	  	listView.setAdapter(adapter);
	  	  	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()	{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (listener!=null)	{
						listener.onSelected(areas.get(position).key);
					}
					dialog.dismiss();
				}
	  	  	});
	  	  	keyboardContainer.setVisibility(View.GONE);
			listContainer.setVisibility(View.VISIBLE);
		} else {
			numberText = (TextView)findViewById(R.id.dialog_enter_transfer_order_taxi_number);
			numberText.setText("");
			
			keyboard = (NumericKeyboard)findViewById(R.id.dialog_enter_transfer_order_taxi_keyboard);
			keyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
	
				@Override
				public void onSendClick() {
					if (listener!=null)	{
						listener.onSelected(enteredNumber);
					}
					dialog.dismiss();
				}
	
				@Override 
				public void onDigitClick(int digit) {
					appendDigit(digit);
					// Send is enabled only while at least one digit is entered, so it is offered
					// only for a non-empty number.
					if (enteredNumber.length()!=0)	{
						keyboard.setCustomButtonEnabled(true);
					} else {
						keyboard.setCustomButtonEnabled(false);
					}
				}
	
				@Override
				public void onBackspaceClick() {
					deleteDigit();
					if (enteredNumber.length()!=0)	{
						keyboard.setCustomButtonEnabled(true);
					} else {
						keyboard.setCustomButtonEnabled(false);
					}
				}
	
				// The comma and OK keys have no role in this dialog.
				@Override
				public void onCommaClick() {}
				@Override
				public void onOkClick() {}
	
				@Override
				public void onCancelClick() {
					if (listener!=null)	{
						listener.onCancel();
					}
					// The listener is told first, then cancel() closes the dialog.
					dialog.cancel();
				}
				
			});
			
			// Starts disabled because the entry is empty.
			keyboard.setCustomButtonEnabled(false);
			
			keyboardContainer.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.GONE);
		}
	}
}
