/*
 * Asks for a destination area id in one of two ways, chosen once in onCreate by
 * TerminalSettings.isAreaNamesUsed. In list mode it shows area names from AreaLabels and reports
 * the tapped row's key. In keypad mode it takes up to three digits and reports them on send. Only
 * the chosen mode's views and handlers are bound and its container shown. The other mode's fields
 * stay null, so refreshDisplay and the digit helpers are safe only in keypad mode.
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
import com.quanenor.terminal.util.display.AreaLabels;
import com.quanenor.terminal.util.TerminalSettings;

import java.util.ArrayList;

public class EnterDestinationAreaIdDialog extends Dialog {
	private final EnterDestinationAreaIdDialog dialog;
	
	private AreaNameAdapter areaAdapter;
	private ListView listView;
	private NumericKeyboard keypad;
	/**
	 * Keypad digits, from 0 to 3 characters. Used only in keypad mode.
	 */
	private String entered = "";
	/**
	 * Bound only in keypad mode. It stays null in list mode, where refreshDisplay is never
	 * reached.
	 */
	private TextView numberText;

	private View keyboardContainer;
	private View listContainer;
	private Button cancelButton;
	
	/**
	 * Shown in the main title view and, when the layout has it, in the second title view.
	 */
	private String title = "";
	
	private AreaIdListener listener = null;
	public void setListener(AreaIdListener listener){
		this.listener = listener;
	}
	/**
	 * onAreaIdEntered receives either a list key or the typed digits. onCancel fires only from the
	 * keypad cancel.
	 */
	public interface AreaIdListener {
		public void onAreaIdEntered(String zonaId);
		public void onCancel();
	}
	
	public EnterDestinationAreaIdDialog(Context context, String title) {
		super(context);
		this.dialog = this;
		this.title = title;
	}	
	
	/**
	 * A fourth digit is ignored, so "123" stays "123" and the display is not redrawn.
	 */
	private void appendDigit(int i) {
		if(entered.length()>=3)
			return;
		entered += Integer.toString(i);		
		refreshDisplay();
	}
	/**
	 * Does nothing on empty input, so an extra backspace cannot throw.
	 */
	private void deleteDigit() {
		if(entered.length()==0) {
			return;
		}
		entered = entered.substring(0, entered.length()-1);
		refreshDisplay();
	}
	
	private void refreshDisplay() {
		numberText.setText(entered);
	}
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.dialog_enter_destination_area_id);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
    	params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		// The second title view is null-checked and the first is not, so only the second may be
		// absent from the layout.
		TextView tv1 = (TextView)findViewById(R.id.dialog_enter_destination_area_id_title);
		TextView tv2 = (TextView)findViewById(R.id.dialog_enter_destination_area_id_title_2);
		tv1.setText(title);
		if(tv2!=null)
			tv2.setText(title);
		
		keyboardContainer = findViewById(R.id.dialog_enter_destination_area_id_keyboard_container);
		listContainer = findViewById(R.id.dialog_enter_destination_area_id_list_container);

		if(TerminalSettings.isAreaNamesUsed()) {
			// The list-mode cancel closes without calling listener.onCancel, unlike the keypad
			// cancel below.
			cancelButton = (Button)findViewById(R.id.dialog_enter_destination_area_id_cancel_btn);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// The same list backs the adapter and the click handler, so a row position indexes it
			// directly to get the key.
			final ArrayList<KeyValue> areas = AreaLabels.listAreas(true, true);
			areaAdapter = new AreaNameAdapter(getContext(), areas);
			listView = (ListView)findViewById(R.id.dialog_enter_destination_area_id_list);
			listView.setAdapter(areaAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(listener!=null)
						listener.onAreaIdEntered(areas.get(position).key);
					dialog.dismiss();
				}
			});
			keyboardContainer.setVisibility(View.GONE);
			listContainer.setVisibility(View.VISIBLE);
		}else {
			numberText = (TextView)findViewById(R.id.dialog_enter_destination_area_id_number);
			numberText.setText("");
			
			keypad = (NumericKeyboard)findViewById(R.id.dialog_enter_destination_area_id_keyboard);
			// The handlers below keep send enabled exactly while at least one digit is entered.
			keypad.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
				
				@Override
				public void onSendClick() {
					// Reports the digits as typed, with no padding. For example, 7 is sent as "7".
					if(listener!=null)
						listener.onAreaIdEntered(entered);
					dialog.dismiss();
				}
				
				@Override
				public void onOkClick() {
				}
				
				@Override
				public void onDigitClick(int digit) {
					appendDigit(digit);
					if (entered.length()!=0 )
						keypad.setCustomButtonEnabled(true);
					else
						keypad.setCustomButtonEnabled(false);
				}
				
				@Override
				public void onCommaClick() {
				}
				
				@Override
				public void onCancelClick() {
					if(listener!=null)
						listener.onCancel();
					// Uses cancel(), so any OnCancelListener on the dialog fires as well.
					dialog.cancel();
				}
				
				@Override
				public void onBackspaceClick() {
					deleteDigit();
					if (entered.length() !=0)
						keypad.setCustomButtonEnabled(true);
					else
						keypad.setCustomButtonEnabled(false);
				}
			});
			// Disabled at the start because nothing has been entered.
			keypad.setCustomButtonEnabled(false);
			
			keyboardContainer.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.GONE);
		}
	}
}
