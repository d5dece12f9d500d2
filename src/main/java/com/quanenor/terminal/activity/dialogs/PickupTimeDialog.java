/*
 * Full-screen chooser for a pickup time in minutes. Each preset button reports its number through
 * PickupTimeListener.onSelect and closes the dialog, the not-now button reports 99 through the
 * same call, and the cancel button calls onCancel instead. The listener is optional; without one,
 * a tap still closes the dialog but nothing is reported.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.quanenor.terminal.R;

public class PickupTimeDialog extends Dialog {

    /**
     * Read only when a button is tapped, so it may be set before or after the dialog is shown.
     */
    private PickupTimeListener listener = null;

    public PickupTimeDialog(Context context) {
        super(context);
    }

    /**
     * Every select method follows this pattern: it reports first and then dismisses, so the
     * listener runs while the dialog is still showing.
     */
    private void selectTwoMinutes(View v) {
        if (listener != null) {
            listener.onSelect(2);
        }
        this.dismiss();
    }

    private void selectFourMinutes(View v) {
        if (listener != null) {
            listener.onSelect(4);
        }
        this.dismiss();
    }

    private void onCancelClick(View v) {
        if (listener != null) {
            listener.onCancel();
        }
        this.dismiss();
    }

    private void selectSixMinutes(View v) {
        if (listener != null) {
            listener.onSelect(6);
        }
        this.dismiss();
    }

    private void selectEightMinutes(View v) {
        if (listener != null) {
            listener.onSelect(8);
        }
        this.dismiss();
    }

    private void selectTenMinutes(View v) {
        if (listener != null) {
            listener.onSelect(10);
        }
        this.dismiss();
    }

    private void selectFifteenMinutes(View v) {
        if (listener != null) {
            listener.onSelect(15);
        }
        this.dismiss();
    }

    private void selectTwentyMinutes(View v) {
        if (listener != null) {
            listener.onSelect(20);
        }
        this.dismiss();
    }

    private void selectThirtyMinutes(View v) {
        if (listener != null) {
            listener.onSelect(30);
        }
        this.dismiss();
    }

    private void selectFortyMinutes(View v) {
        if (listener != null) {
            listener.onSelect(40);
        }
        this.dismiss();
    }

    /**
     * Not-now is sent as 99 through onSelect, so a listener must treat it apart from the real
     * minute values 2 to 40.
     */
    private void selectNotNow(View v) {
        if (listener != null) {
            listener.onSelect(99);
        }
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before setContentView, as Dialog requires; the window then fills the screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_when_pickup);

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(lp);

        // Each lambda ties one button to its fixed value; adding a preset needs a layout button, a
        // method and a line here.
        findViewById(R.id.dialog_when_pickup_2_btn).setOnClickListener(v -> selectTwoMinutes(v));
        findViewById(R.id.dialog_when_pickup_4_btn).setOnClickListener(v -> selectFourMinutes(v));
        findViewById(R.id.dialog_when_pickup_6_btn).setOnClickListener(v -> selectSixMinutes(v));
        findViewById(R.id.dialog_when_pickup_8_btn).setOnClickListener(v -> selectEightMinutes(v));
        findViewById(R.id.dialog_when_pickup_10_btn).setOnClickListener(v -> selectTenMinutes(v));
        findViewById(R.id.dialog_when_pickup_15_btn).setOnClickListener(v -> selectFifteenMinutes(v));
        findViewById(R.id.dialog_when_pickup_20_btn).setOnClickListener(v -> selectTwentyMinutes(v));
        findViewById(R.id.dialog_when_pickup_30_btn).setOnClickListener(v -> selectThirtyMinutes(v));
        findViewById(R.id.dialog_when_pickup_40_btn).setOnClickListener(v -> selectFortyMinutes(v));
        findViewById(R.id.dialog_when_pickup_not_now_btn).setOnClickListener(v -> selectNotNow(v));

        Button cancelButton = findViewById(R.id.dialog_when_pickup_cancel_btn);
        cancelButton.setOnClickListener(v -> onCancelClick(v));
    }

    public void setListener(PickupTimeListener listener) {
        this.listener = listener;
    }

    /**
     * onSelect receives 2, 4, 6, 8, 10, 15, 20, 30, 40 or 99; only the cancel button calls
     * onCancel.
     */
    public interface PickupTimeListener {
        void onSelect(int minutes_);
        void onCancel();
    }
}
