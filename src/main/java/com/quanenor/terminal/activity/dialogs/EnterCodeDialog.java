/*
 * Runs a full-screen dialog that takes either a number typed on an on-screen numeric keypad or a
 * free-text code typed in an edit field, switching between the two panels with setMode. Keypad
 * digits build up in typed, capped at 16, and refreshDisplay shows them either as entered or split
 * into groups of four with dashes. The keypad's send button passes typed to onCodeConfirmed, and
 * the text panel's OK button passes the field text to onCodeSubmitted. Either cancel path calls
 * onCancel. onCreate binds every view and handler before any of them is used, and the dialog opens
 * in Number mode.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.NumericKeyboard;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.ActivityHelper;

public class EnterCodeDialog extends Dialog {
	/**
	 * Used only to hide the soft keyboard when switching to the keypad panel.
	 */
	final private androidx.fragment.app.FragmentActivity activity;
	/**
	 * Self reference so the anonymous keypad listener can dismiss or cancel the dialog, since this
	 * inside it is the listener.
	 */
	final private EnterCodeDialog dialog;
	/**
	 * Unboxed in refreshDisplay and onDigitClick, so a null value throws NullPointerException
	 * there. When true, send is enabled only once all 16 digits are in.
	 */
	final private Boolean groupByFour;
	
	private NumericKeyboard keyboard;
	private TextView numberDisplay;
	/**
	 * Keypad digits entered so far, from 0 to 16 characters, shared by the display, the send
	 * button and the enable checks.
	 */
	private String typed = "";

	private Button numberButton;
	private TextView numberLabel;
	private Button codeButton;
	private TextView codeLabel;
	private View numberContainer;
	private View codeContainer;
	private EditText codeEditText;
	private Button cancelButton;
	private Button okButton;
	
	/**
	 * Selects which panel setMode shows: the keypad number or the typed code.
	 */
	public enum InputMode {
		Number,
		Code
	}
	
	private EnterCodeListener listener = null;
	public void setListener(EnterCodeListener listener){
		this.listener = listener;
	}
	/**
	 * onCodeConfirmed receives the keypad digits, onCodeSubmitted receives the edit field text,
	 * and onCancel fires from either cancel button.
	 */
	public interface EnterCodeListener {
		public void onCodeConfirmed(String code);
		public void onCodeSubmitted(String code);
		public void onCancel();
	}
	
	public EnterCodeDialog(androidx.fragment.app.FragmentActivity activity, Boolean groupByFour) {
		super(activity);
		this.activity = activity;
		this.dialog = this;
		this.groupByFour = groupByFour;
	}	
	
	/**
	 * Once 16 digits are stored, further digits are dropped silently and the display is not
	 * redrawn.
	 */
	private void appendDigit(int i) {
		if(typed.length()>=16)
			return;
		typed += Integer.toString(i);		
		refreshDisplay();
	}
	/**
	 * Does nothing on empty input, so an extra backspace cannot throw from substring.
	 */
	private void deleteDigit() {
		if(typed.length()==0) {
			return;
		}
		typed = typed.substring(0, typed.length()-1);
		refreshDisplay();
	}
	
	private void onNumberClick(View v){
		setMode(InputMode.Number);
		
	}
	
	private void onCodeClick(View v){
		setMode(InputMode.Code);
	}
	
	/**
	 * Notifies before closing. dismiss, unlike the keypad's cancel(), does not fire any
	 * OnCancelListener set on the dialog.
	 */
	private void onCancelClick(View v){
		if(listener!=null)
			listener.onCancel();
		dialog.dismiss();
	}

	/**
	 * Empty text shows an error and leaves the dialog open. Whitespace-only text is not empty, so
	 * it is submitted.
	 */
	private void onOkClick(View v){
		String code = codeEditText.getText().toString(); 
		if(TextUtils.isEmpty(code)) {
			MyApplication.getInstance().showErrorRes(R.string.voucher_code_empty);
		}else {
			if(listener!=null)
				listener.onCodeSubmitted(code);
			dialog.dismiss();
		}
	}
	
	/**
	 * Each mode shows its own panel and label and shows the button for the other mode in place of
	 * its own. Number mode hides the soft keyboard because the on-screen keypad replaces it.
	 */
	private void setMode(InputMode mode) {
		if(InputMode.Number==mode) {
			ActivityHelper.hideKeyboard(activity);
			numberButton.setVisibility(View.GONE);
			numberLabel.setVisibility(View.VISIBLE);
			numberContainer.setVisibility(View.VISIBLE);
			codeButton.setVisibility(View.VISIBLE);
			codeLabel.setVisibility(View.GONE);
			codeContainer.setVisibility(View.GONE);
		}else {
			numberButton.setVisibility(View.VISIBLE);
			numberLabel.setVisibility(View.GONE);
			numberContainer.setVisibility(View.GONE);
			codeButton.setVisibility(View.GONE);
			codeLabel.setVisibility(View.VISIBLE);
			codeContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Puts a dash after every fourth digit except the 16th. For example, 16 digits become
	 * 1234-5678-9012-3456, 5 digits become 1234-5, and exactly 8 digits become 1234-5678- with a
	 * trailing dash.
	 */
	private void refreshDisplay() {
		if(!groupByFour){
			numberDisplay.setText(typed);
			return;
		}
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<typed.length();i++) {
			sb.append(typed.charAt(i));
			if((i+1)%4==0 && i<15)
				sb.append("-");
		}
		numberDisplay.setText(sb.toString());
	}
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features have to be requested before setContentView, so this must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.dialog_enter_code);

		// Stretches the dialog window to fill the screen in both directions.
		WindowManager.LayoutParams params = getWindow().getAttributes();
    	params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		numberContainer = findViewById(R.id.dialog_enter_code_number_container);
		numberLabel = (TextView)findViewById(R.id.dialog_enter_code_number_tv);
		numberButton = (Button)findViewById(R.id.dialog_enter_code_number_btn);
		numberButton.setOnClickListener((v)->{
			onNumberClick(v);
		});
		
		codeContainer = findViewById(R.id.dialog_enter_code_code_container);
		codeLabel = (TextView)findViewById(R.id.dialog_enter_code_code_tv);
		codeButton = (Button)findViewById(R.id.dialog_enter_code_code_btn);
		codeButton.setOnClickListener((v)->{
			onCodeClick(v);
		});

		numberDisplay = (TextView)findViewById(R.id.dialog_enter_code_number);
		numberDisplay.setText("");
		
		keyboard = (NumericKeyboard)findViewById(R.id.dialog_enter_code_keyboard);
		keyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
			
			// Passes whatever typed holds when send is pressed. Whether send can be pressed is
			// controlled by the enable calls below.
			@Override
			public void onSendClick() {
				if(listener!=null)
					listener.onCodeConfirmed(typed);
				dialog.dismiss();
			}
			
			@Override
			public void onOkClick() {
			}
			
			// Grouped input enables send only at 16 digits, so 15 digits leave it disabled and the
			// 16th enables it. Ungrouped input enables it after any digit.
			@Override
			public void onDigitClick(int digit) {
				appendDigit(digit);
				if(typed.length()>=16) {
					keyboard.setCustomButtonEnabled(true);
				}else {
					if(groupByFour) {
						keyboard.setCustomButtonEnabled(false);
					}else {
						keyboard.setCustomButtonEnabled(true);
					}
				}
			}
			
			@Override
			public void onCommaClick() {
			}
			
			// Uses cancel() rather than dismiss(), so any OnCancelListener on the dialog also
			// fires.
			@Override
			public void onCancelClick() {
				if(listener!=null)
					listener.onCancel();
				dialog.cancel();
			}
			
			@Override
			public void onBackspaceClick() {
				deleteDigit();
				// A deletion leaves at most 15 digits, so grouped input disables send until the next
				// digit re-enables it; ungrouped input keeps send enabled while any digit remains.
				if(typed.length()>=16) {
					keyboard.setCustomButtonEnabled(true);
				}else {
					keyboard.setCustomButtonEnabled(!groupByFour && typed.length()>0);
				}
			}
		});
		// Disabled at the start because typed is empty.
		keyboard.setCustomButtonEnabled(false);
		
		codeEditText = (EditText)findViewById(R.id.dialog_enter_code_code_et);
		cancelButton = (Button)findViewById(R.id.dialog_enter_code_code_cancel_btn);
		cancelButton.setOnClickListener((v)->{
			onCancelClick(v);
		});
		okButton = (Button)findViewById(R.id.dialog_enter_code_code_ok_btn);
		okButton.setOnClickListener((v)->{
			onOkClick(v);
		});
		
		// Must come after every view is bound, because setMode touches all six toggled views and
		// the activity keyboard.
		setMode(InputMode.Number);
	}
}
