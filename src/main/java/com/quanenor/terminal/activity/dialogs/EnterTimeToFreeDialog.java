/*
 * Collects up to three digits on a full-screen numeric keypad and hands them as a string to
 * TimeToFreeListener. onCreate builds the window and wires the keypad. Digit and backspace clicks
 * edit enteredText through appendDigit and deleteDigit, which redraw the number, and the keypad's
 * custom button is enabled only while the text is non-empty. Send passes the text to the listener
 * and dismisses; cancel notifies the listener and cancels. Both work when no listener is set.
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

public class EnterTimeToFreeDialog extends Dialog {

    /**
     * onConfirm receives the raw digits unparsed, so leading zeros are kept: keying 0, 4, 5 yields
     * 045.
     */
    public interface TimeToFreeListener {
        void onConfirm(String timeToFree);

        void onCancel();
    }

    private final EnterTimeToFreeDialog self = this;
    private NumericKeyboard keypad;
    /**
     * Digits only, because the comma key is ignored, so no decimal can be typed.
     */
    private String enteredText = "";
    private TextView numberText;
    private TimeToFreeListener listener = null;

    public EnterTimeToFreeDialog(Context context) {
        super(context);
    }

    private void appendDigit(int digit) {
        // A fourth digit is dropped without notice.
        if (this.enteredText.length() >= 3) {
            return;
        }
        this.enteredText += Integer.toString(digit);
        refreshDisplay();
    }

    private void deleteDigit() {
        // Backspace on empty text does nothing.
        if (this.enteredText.length() == 0) {
            return;
        }
        this.enteredText = this.enteredText.substring(0, this.enteredText.length() - 1);
        refreshDisplay();
    }

    private void refreshDisplay() {
        // Shows the bare digits with no unit or formatting.
        numberText.setText(enteredText);
    }

    public void setListener(TimeToFreeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_enter_time_to_free);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        numberText =
                (TextView) findViewById(R.id.dialog_enter_time_to_free_number);
        numberText.setText("");

        this.keypad =
                (NumericKeyboard) this.findViewById(R.id.dialog_enter_time_to_free_keyboard);
        keypad.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
            @Override
            public void onDigitClick(int digit) {
                EnterTimeToFreeDialog.this.appendDigit(digit);
                if (EnterTimeToFreeDialog.this.enteredText.length() != 0) {
                    EnterTimeToFreeDialog.this.keypad.setCustomButtonEnabled(true);
                } else
                    EnterTimeToFreeDialog.this.keypad.setCustomButtonEnabled(false);

            }

            @Override
            public void onCommaClick() {
            }

            @Override
            public void onOkClick() {
            }

            @Override
            public void onSendClick() {
                if (EnterTimeToFreeDialog.this.listener != null) {
                    EnterTimeToFreeDialog.this.listener.onConfirm(EnterTimeToFreeDialog.this.enteredText);
                }
                // The dialog closes on send even when no listener is set.
                EnterTimeToFreeDialog.this.self.dismiss();
            }

            @Override
            public void onCancelClick() {
                if (EnterTimeToFreeDialog.this.listener != null) {
                    EnterTimeToFreeDialog.this.listener.onCancel();
                }
                // The listener is told first, then the dialog is cancelled.
                EnterTimeToFreeDialog.this.self.cancel();
            }

            @Override
            public void onBackspaceClick() {
                EnterTimeToFreeDialog.this.deleteDigit();
                if (EnterTimeToFreeDialog.this.enteredText.length() != 0) {
                    EnterTimeToFreeDialog.this.keypad.setCustomButtonEnabled(true);
                } else
                    EnterTimeToFreeDialog.this.keypad.setCustomButtonEnabled(false);
            }
        });
        // Starts disabled since nothing has been typed yet.
        keypad.setCustomButtonEnabled(false);
    }
}
