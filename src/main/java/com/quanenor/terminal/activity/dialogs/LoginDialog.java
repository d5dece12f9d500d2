/*
 * Shows a full-screen login form that collects a license number, a four-digit PIN and, when a
 * preference enables it, a car plate, then passes them to a LoginListener. Digits from the
 * on-screen NumericKeyboard go to either the license or the PIN, chosen by licenseMode, which the
 * two field containers toggle. The plate uses the system soft keyboard, and a layout listener
 * hides the numeric keyboard while the soft keyboard is open. Connect validates every field, calls
 * the listener and dismisses; cancel only cancels the dialog.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.NumericKeyboard;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.AppPreferences;

public class LoginDialog extends Dialog {
	
	private ImageView licenseCursor = null;
	private ImageView pinCursor = null;
	private ImageView carCursor = null;
	private TextView licenseText = null;
	private TextView pinText = null;
	private EditText carPlateInput = null;
	private View licenseContainer = null;
	private View pinContainer = null;
	private View carContainer = null;
	
	private Button cancelButton = null;
	private Button connectButton = null;
	
	private String license = "";
	private String pin = "";
	/**
	 * Whether hideKeyboardView may hide the numeric keyboard. It is set at the end of onCreate and
	 * is false when the layout contains a view with id dialog_login_is_landscape; in that case the
	 * keyboard stays visible even while the soft keyboard is open.
	 */
	private boolean keyboardVisible = true;
	private NumericKeyboard keyboard = null;
	private LoginListener loginListener = null;
	
	/**
	 * Chooses where keypad digits go: true edits the license, false edits the PIN. It starts
	 * false, so the PIN is the active field until the license container is tapped.
	 */
	private boolean licenseMode = false;

	private final FragmentActivity activity;
	/**
	 * Lets the anonymous listeners in onCreate reach the dialog, because inside them this refers
	 * to the listener.
	 */
	private final LoginDialog self;
	
	public interface LoginListener {
		void onLoginSubmitted(int license, int pin, String carPlate);
	}
	
	/**
	 * The context is cast to FragmentActivity, so any other Context throws ClassCastException; the
	 * activity is later used to get the input method service.
	 */
	public LoginDialog(Context context, int license, LoginListener listener) {
		super(context);
		this.activity = (FragmentActivity) context;
		self = this;
		
		setLicenseNumber(license);
		setLoginListener(listener);
	}
	
	/**
	 * Zero maps to an empty string so the field starts blank instead of showing 0; for example,
	 * 1234 becomes "1234". The value is only stored here, and the last refresh in onCreate
	 * displays it.
	 */
	public void setLicenseNumber(int licenseNumber) {
		if (licenseNumber == 0) {
			license = "";
		} else {
			license = Integer.toString(licenseNumber);
		}
	}
	
	public void setLoginListener(LoginListener aListener) {
		loginListener = aListener;
	}
	
	/**
	 * Adds the digit to the active field and redraws it. The license stops at 9 digits, so its
	 * largest value, 999999999, still fits an int when connect parses it. The PIN stops at 4
	 * digits, the exact length connect requires. Extra digits are dropped without notice.
	 */
	private void appendDigit(int digit) {
		if (licenseMode) {
			if (license.length() >= 9) {
				return;
			}
			license = license + Integer.toString(digit);
			refreshLicenseText();
		} else {
			if (pin.length() >= 4) {
				return;
			}
			pin = pin + Integer.toString(digit);
			refreshPinMask();
		}
	}
	
	private void deleteDigit() {
		if (licenseMode) {
			if (license.length() == 0) {
				return;
			}
			
			license = license.substring(0, license.length() - 1);
			refreshLicenseText();
		} else {
			if (pin.length() == 0) {
				return;
			}
			
			pin = pin.substring(0, pin.length() - 1);
			refreshPinMask();
		}
	}
	
	private void hideKeyboardView() {
		if (keyboardVisible) {
			keyboard.setVisibility(View.GONE);
		}
	}
	
	private void hideSoftInput() {
		View currentFocus = getCurrentFocus();
		if (currentFocus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}
	
	private void showKeyboardView() {
		keyboard.setVisibility(View.VISIBLE);
	}
	
	private void refreshLicenseText() {
		licenseText.setText(license);
	}
	
	/**
	 * Draws one asterisk per PIN digit so the digits themselves never appear; a 3-digit PIN shows
	 * "***".
	 */
	private void refreshPinMask() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pin.length(); i++) {
			sb.append("*");
		}
		pinText.setText(sb.toString());
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_login);

		WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		final View dialogLogin = findViewById(R.id.dialog_login);
		// Runs on every layout pass to detect the system soft keyboard. It compares the root view
		// height with the visible window frame and swaps out the numeric keyboard while the soft
		// keyboard takes space.
		dialogLogin.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				dialogLogin.getWindowVisibleDisplayFrame(r);
				int screenHeight = dialogLogin.getRootView().getHeight();
				// For example, a root height of 1280 and a visible frame 800 tall give 480, above
				// the 100 threshold, so the numeric keyboard is hidden. A difference within ±100
				// shows it again.
				int keypadHeight = screenHeight - (r.bottom - r.top);
				
				final int treshold = 100;
				if (keypadHeight > treshold || keypadHeight < -treshold) {
					// soft keyboard is opened
					hideKeyboardView();
				} else {
					// soft keyboard is closed
					showKeyboardView();
				}
			}
		});
		
		licenseCursor = (ImageView) findViewById(R.id.dialog_login_license_cursor_iv);
		pinCursor = (ImageView) findViewById(R.id.dialog_login_pin_cursor_iv);
		carCursor = (ImageView) findViewById(R.id.dialog_login_car_cursor_iv);

		licenseText = (TextView) findViewById(R.id.dialog_login_license_tv);
		licenseText.setText("");
		licenseContainer = findViewById(R.id.dialog_login_license_tv_container);
		// Tapping the license field sends keypad digits to the license, moves the cursor icon
		// there, hides the plate's cursor and closes any open soft keyboard.
		licenseContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput();
				licenseMode = true;
				licenseCursor.setVisibility(View.VISIBLE);
				pinCursor.setVisibility(View.INVISIBLE);
				carCursor.setVisibility(View.INVISIBLE);
				carPlateInput.setCursorVisible(false);
				hideSoftInput();
			}
		});
		
		pinText = (TextView) findViewById(R.id.dialog_login_pin_tv);
		pinText.setText("");
		pinContainer = findViewById(R.id.dialog_login_pin_tv_container);
		// Same as the license tap, but keypad digits go to the PIN.
		pinContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput();
				licenseMode = false;
				licenseCursor.setVisibility(View.INVISIBLE);
				pinCursor.setVisibility(View.VISIBLE);
				carCursor.setVisibility(View.INVISIBLE);
				carPlateInput.setCursorVisible(false);
				hideSoftInput();
			}
		});
		
		carContainer = findViewById(R.id.dialog_login_car_container);
		carPlateInput = (EditText) findViewById(R.id.dialog_login_car_et);
		
		if (AppPreferences.isShowCarSelectOptionInLoginDialog()) {
			carContainer.setVisibility(View.VISIBLE);
			// Tapping the plate shows its cursor icon and text cursor but leaves licenseMode
			// unchanged, so keypad digits still go to the last selected numeric field.
			carPlateInput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					licenseCursor.setVisibility(View.INVISIBLE);
					pinCursor.setVisibility(View.INVISIBLE);
					carCursor.setVisibility(View.VISIBLE);
					carPlateInput.setCursorVisible(true);
				}
			});

			// On Done, the text cursor and soft keyboard are hidden; returning false keeps the
			// default Done handling.
			carPlateInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView aV, int aActionId, KeyEvent event) {
					if (aActionId == EditorInfo.IME_ACTION_DONE) {
						carPlateInput.setCursorVisible(false);
						hideSoftInput();
					}
					return false;
				}
			});
		} else {
			carContainer.setVisibility(View.GONE);
		}
		carPlateInput.setCursorVisible(false);
		hideSoftInput();

		keyboard = (NumericKeyboard) findViewById(R.id.dialog_login_keyboard);
		// Only the digit and backspace keys act; the other key callbacks are empty.
		keyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
			@Override
			public void onSendClick() {
			}
			
			@Override
			public void onOkClick() {
			}
			
			@Override
			public void onCommaClick() {
			}
			
			@Override
			public void onCancelClick() {
			}
			
			@Override
			public void onBackspaceClick() {
				deleteDigit();
				
				// After the deletion, the custom button is enabled only while the license has at
				// least 4 characters. Digit presses do not change this state.
				if (license.length() >= 4) {
					keyboard.setCustomButtonEnabled(true);
				} else {
					keyboard.setCustomButtonEnabled(false);
				}
			}
			
			@Override
			public void onDigitClick(int digit) {
				appendDigit(digit);
			}
		});
		keyboard.setCustomButtonEnabled(false);
		keyboard.setFooterButtonsEnabled(false);
		
		connectButton = (Button) findViewById(R.id.dialog_login_connect_btn);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every check runs before the single return, and each failure posts its own error,
				// so several messages can appear for one press.
				boolean correctInput = true;
				if (license.isEmpty()) {
					correctInput = false;
					MyApplication.getInstance().showError(getContext().getString(R.string.login_license_cannot_be_empty));
				} 
				
				// Parsing catches a zero license such as "000", which passes the emptiness check.
				// A license that fails to parse lands in the catch.
				try {
					if (Integer.valueOf(license) == 0) {
						correctInput = false;
						MyApplication.getInstance().showError(getContext().getString(R.string.login_license_cannot_be_empty));
					}
				} catch (Exception e) {
					correctInput = false;
					MyApplication.getInstance().showError(getContext().getString(R.string.login_license_cannot_be_empty));
				}
				
				// The PIN must be exactly 4 characters and must also parse as an integer below.
				if (pin.isEmpty() || pin.length() != 4) {
					correctInput = false;
					MyApplication.getInstance().showError(getContext().getString(R.string.login_inccorect_pin));
				} 
				
				try {
					Integer.valueOf(pin);
				} catch (Exception e) {
					correctInput = false;
					MyApplication.getInstance().showError(getContext().getString(R.string.login_inccorect_pin));
				}
				
				if (AppPreferences.isShowCarSelectOptionInLoginDialog()) {
					if (carPlateInput.getText().toString().isEmpty()) {
						correctInput = false;
						MyApplication.getInstance().showError(getContext().getString(R.string.login_car_plate_number_empty));
					}
				}
				
				if (!correctInput) { 
					return;
				}
				// The listener is optional; without one, valid input still dismisses the dialog.
				// Both values are parsed again here, and this cannot fail once the checks above
				// have passed.
				if (loginListener != null) {
					loginListener.onLoginSubmitted(Integer.valueOf(license), Integer.valueOf(pin), carPlateInput.getText().toString());
				}
				
				self.dismiss();
			}
		});
		
		cancelButton = (Button) findViewById(R.id.dialog_login_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.cancel();
			}
		});
		
		// With licenseMode at its starting value of false, the PIN cursor is the one shown.
		if (licenseMode) {
			licenseCursor.setVisibility(View.VISIBLE);
			pinCursor.setVisibility(View.INVISIBLE);
		} else {
			licenseCursor.setVisibility(View.INVISIBLE);
			pinCursor.setVisibility(View.VISIBLE);
		}
		
        keyboardVisible = findViewById(R.id.dialog_login_is_landscape) == null;
		// Displays a license preset through setLicenseNumber, after the field was set to empty
		// when first looked up.
		refreshLicenseText();
	}
}
