/*
 * Collects a four-digit PIN in a full-screen dialog that shows the price, using the custom
 * NumericKeyboard. Digit and backspace keys edit the pin string, and refreshMask shows one
 * asterisk per digit. The keyboard's custom button is enabled only while exactly four digits are
 * present. The send key hands the PIN to PinEntryListener and dismisses; the cancel key reports
 * onCancel and cancels. setPrice has to be called before the dialog is first shown, since onCreate
 * reads price once when it formats the label.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.NumericKeyboard;
import com.quanenor.terminal.util.display.CurrencyFormat;

public class EnterPinDialog extends Dialog {

    public interface PinEntryListener {
        void onPinEntered(String pin);
        void onCancel();
    }

    /**
     * Never longer than four digits, because appendDigit refuses further input.
     */
    private String pin = "";

    private TextView pinMask;
    private NumericKeyboard keyboard;

    private PinEntryListener listener = null;

    private final EnterPinDialog self = this;
    private double price = 0;

    public EnterPinDialog(Context context) {
        super(context);

    }

    private void appendDigit(int digit) {
        if (pin.length() >= 4) {
            return;
        }

        pin += Integer.toString(digit);

        refreshMask();
    }

    private void deleteDigit() {
        if (pin.length() == 0) {
            return;
        }
        pin = pin.substring(0, pin.length() - 1);
        refreshMask();
    }

    private void refreshMask () {
        // Builds the mask from the length alone, so only the count of digits is shown; for
        // example, "4071" shows as "****".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pin.length(); i++) {
            sb.append("*");
        }
        pinMask.setText(sb.toString());
    }

    public void setListener(PinEntryListener listener) {
        this.listener = listener;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_enter_pin);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        pinMask = (TextView) findViewById(R.id.dialog_enter_pin_number);
        pinMask.setText("");

        keyboard = (NumericKeyboard) findViewById(R.id.dialog_enter_pin_keyboard);
        keyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
            @Override
            public void onBackspaceClick() {
                deleteDigit();
                // After a deletion the length is at most three, so this branch always ends up
                // disabling the button.
                if (pin.length() >= 4) {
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
                    listener.onPinEntered(pin);
                self.dismiss();
            }

            @Override
            public void onCancelClick() {
                if (listener != null)
                    listener.onCancel();
                // cancel() both dismisses and fires any OnCancelListener the caller set, unlike
                // the dismiss used on send.
                self.cancel();
            }

            @Override
            public void onDigitClick(int digit) {
                appendDigit(digit);
                if (pin.length() >= 4) {
                    keyboard.setCustomButtonEnabled(true);
                } else {
                    keyboard.setCustomButtonEnabled(false);
                }
            }

            @Override
            public void onOkClick() {

            }
        } );

        TextView priceView = findViewById(R.id.dialog_enter_pin_price);
        // CurrencyFormat.formatMoney turns the price into the label text; without a setPrice call
        // it formats the default 0.
        priceView.setText(CurrencyFormat.formatMoney(price));

        // Disabled at start because pin is empty.
        keyboard.setCustomButtonEnabled(false);
    }


}
