/*
 * Collects up to three digits from a NumericKeyboard in a full-screen, untitled dialog and hands
 * them to an optional OnTimeEnteredListener. onCreate has to run before any key event, because it
 * binds numberView and keyboard. Digit and backspace events then edit the shared input string, and
 * each edit redraws the number view. After each edit the keyboard's custom button is enabled only
 * if input is non-empty. Send passes the current text to onConfirm and dismisses; cancel calls
 * onCancel and then cancels the dialog.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.NumericKeyboard;

public class EnterTravelTimeDialog extends Dialog {

    private TextView numberView;
    private NumericKeyboard keyboard;

    /**
     * Holds the typed digits as text, starting empty, so leading zeros survive (for example
     * "007").
     */
    private String input = "";
    private OnTimeEnteredListener listener = null;

    /**
     * Gives the inner KeyboardListener a handle for calling cancel and dismiss on this dialog.
     */
    private final EnterTravelTimeDialog self = this;

    public EnterTravelTimeDialog(Context context) {
        super(context);
    }

    /**
     * Once three digits are held, further digits are dropped without notice: pressing 1, 2, 3, 4
     * leaves "123".
     */
    private void appendDigit(int digit) {
        if (this.input.length() >= 3) {
            return;
        }

        this.input += Integer.toString(digit);
        this.refreshNumberView();
    }

    /**
     * Backspace on empty input does nothing; on "12" it leaves "1".
     */
    private void removeLastDigit() {
        if (this.input.length() == 0) {
            return;
        }

        this.input = this.input.substring(0, this.input.length() - 1);
        this.refreshNumberView();
    }

    private void refreshNumberView() {
        this.numberView.setText(this.input);
    }

    public void setListener(OnTimeEnteredListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.dialog_enter_travel_time);

        // Width and height set required to fill parent
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);

        this.numberView = this.findViewById(R.id.dialog_enter_travel_time_number);
        this.numberView.setText("");
        this.keyboard = this.findViewById(R.id.dialog_enter_travel_time_keyboard);
        this.keyboard.setOnClickListener(new KeyboardListener());
        // Starts disabled because input is still empty at this point.
        this.keyboard.setCustomButtonEnabled(false);
    }

    public interface OnTimeEnteredListener {
        /**
         * Receives the digits as typed text, not parsed into a number.
         */
        void onConfirm(String time);
        void onCancel();
    }

    private class KeyboardListener implements NumericKeyboard.NumericKeyboardListener {

        @Override
        public void onCommaClick() {
        }

        @Override
        public void onDigitClick(int digit) {
            EnterTravelTimeDialog.this.appendDigit(digit);
            // Re-evaluated after every digit press, even when appendDigit ignored the press
            // because three digits were already held.
            if (EnterTravelTimeDialog.this.input.length() != 0) {
                EnterTravelTimeDialog.this.keyboard.setCustomButtonEnabled(true);
            } else {
                EnterTravelTimeDialog.this.keyboard.setCustomButtonEnabled(false);
            }
        }

        @Override
        public void onCancelClick() {
            // The listener is told before the dialog is cancelled; with no listener the dialog
            // still closes.
            if (EnterTravelTimeDialog.this.listener != null) {
                EnterTravelTimeDialog.this.listener.onCancel();
            }
            EnterTravelTimeDialog.this.self.cancel();
        }

        @Override
        public void onOkClick() {
        }

        @Override
        public void onSendClick() {
            if (EnterTravelTimeDialog.this.listener != null) {
                // Passes input exactly as held, without checking its length, so the listener may
                // get one, two or three digits, for example "45".
                EnterTravelTimeDialog.this.listener.onConfirm(EnterTravelTimeDialog.this.input);
            }
            EnterTravelTimeDialog.this.self.dismiss();
        }

        @Override
        public void onBackspaceClick() {
            EnterTravelTimeDialog.this.removeLastDigit();
            // Mirrors onDigitClick so the custom button turns off as soon as the last digit is
            // erased.
            if (EnterTravelTimeDialog.this.input.length() != 0) {
                EnterTravelTimeDialog.this.keyboard.setCustomButtonEnabled(true);
            } else {
                EnterTravelTimeDialog.this.keyboard.setCustomButtonEnabled(false);
            }
        }

    }

}
