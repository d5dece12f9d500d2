/*
 * Shows a full-screen numeric entry with a title, hint and optional suffix, driven by the custom
 * NumericKeyboard view. Digit and backspace keys edit the value string, which refreshDisplay
 * renders. After each edit, the keyboard's custom button is enabled only while the value is
 * non-empty. The send key passes the raw digits, without the suffix, to the NumberEntryListener
 * and dismisses; the cancel key reports onCancel and cancels. When cancelAllowed is false, the
 * back key is disabled and the keyboard's cancel key is hidden.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.NumericKeyboard;

public class EnterNumberDialog extends Dialog {

    public interface NumberEntryListener {
        void onNumberEntered(String number);
        void onCancel();
    }

    private final String title;
    private final String hint;
    private final String suffix;
    /**
     * Upper bound on the number of digits in value; it is unboxed in appendDigit, so it must not
     * be null.
     */
    private final Integer maxLength;

    /**
     * Digits entered so far, kept apart from the view so the suffix never becomes part of the
     * reported number.
     */
    private String value = "";

    private TextView numberView;
    private NumericKeyboard keyboard;

    private NumberEntryListener listener = null;
    private boolean cancelAllowed = true;

    private final EnterNumberDialog self = this;

    public EnterNumberDialog(Context context, String title, String hint, String suffix, Integer maxLength, boolean cancelAllowed) {
        super(context);

        this.title = title;
        this.hint = hint;
        this.suffix = suffix;
        this.maxLength = maxLength;

        this.cancelAllowed = cancelAllowed;
        // Dialog.setCancelable controls only the back key; the keyboard's cancel button is hidden
        // separately in onCreate.
        setCancelable(cancelAllowed);
    }

    private void appendDigit(int digit) {
        // Extra digits are ignored once the limit is reached; for example, with maxLength 3 and
        // value "123", a fourth press leaves the value unchanged.
        if (value.length() >= maxLength) {
            return;
        }

        value += Integer.toString(digit);

        refreshDisplay();
    }

    private void deleteDigit() {
        if (value.length() == 0) {
            return;
        }
        value = value.substring(0, value.length() - 1);
        refreshDisplay();
    }

    private void refreshDisplay() {
        String text = value;
        if (!TextUtils.isEmpty(suffix)) {
            // A suffix such as "km" with value "12" displays as "12 km"; an empty or null suffix
            // shows the digits alone.
            text += " " + suffix;
        }
        numberView.setText(text);
    }

    public void setListener(EnterNumberDialog.NumberEntryListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_enter_number);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        TextView titleView =  findViewById(R.id.dialog_enter_number_title);
        titleView.setText(title);

        numberView = findViewById(R.id.dialog_enter_number_number);
        numberView.setHint(hint);
        numberView.setText("");

        keyboard = findViewById(R.id.dialog_enter_number_keyboard);
        keyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
            @Override
            public void onBackspaceClick() {
                deleteDigit();
                // After a deletion the custom button is re-evaluated, so erasing the last digit
                // disables it again.
                if (value.length() != 0) {
                    keyboard.setCustomButtonEnabled(true);
                } else {
                    keyboard.setCustomButtonEnabled(false);
                }
            }

            @Override
            public void onCommaClick() {

            }

            @Override
            public void onSendClick() {
                if (listener != null)
                    listener.onNumberEntered(value);
                // Uses dismiss rather than cancel, so an OnCancelListener attached by the caller
                // fires only for the cancel key.
                self.dismiss();
            }

            @Override
            public void onCancelClick() {
                if (listener != null)
                    listener.onCancel();
                self.cancel();
            }

            @Override
            public void onDigitClick(int digit) {
                appendDigit(digit);
                if (value.length() != 0) {
                    keyboard.setCustomButtonEnabled(true);
                } else {
                    keyboard.setCustomButtonEnabled(false);
                }
            }

            @Override
            public void onOkClick() {

            }
        } );

        keyboard.setCancelVisible(cancelAllowed);
        // Starts disabled because value begins empty; the digit and backspace handlers switch it
        // afterwards.
        keyboard.setCustomButtonEnabled(false);
    }


}
