/*
 * Asks how an order's price is to be set, offering manual entry and price checking as full-screen
 * buttons. Each option button reports its choice to OrderPriceListener and then dismisses; the
 * cancel button dismisses with no callback. The taximeter button is wired to onTaximeterSelected
 * but hidden right after, so it is not reachable from the screen as shown.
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

public class SetOrderPriceDialog extends Dialog {

    public interface OrderPriceListener {
        void onManualPriceSelected();
        void onCheckPriceSelected();
        void onTaximeterSelected();
    }

    private OrderPriceListener listener = null;

    private View sourceButtonsContainer;
    private View manualPriceButton;
    private View checkPriceButton;
    private View taximeterButton;

    private Button cancelButton;

    /**
     * Lets the anonymous click listeners reach the dialog, since this inside them refers to the
     * listener object.
     */
    private final SetOrderPriceDialog self = this;

    public SetOrderPriceDialog(Context context) {
        super(context);

    }

    public void setListener(OrderPriceListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android does not accept window feature requests
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_set_order_price);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        sourceButtonsContainer = findViewById(R.id.dialog_select_order_source_buttons_container);

        manualPriceButton = findViewById(R.id.dialog_set_order_price_manualy_btn);
        manualPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set the choice is lost, but the dialog still closes.
                if (listener != null)
                    listener.onManualPriceSelected();
                self.dismiss();
            }
        });

        checkPriceButton = findViewById(R.id.dialog_set_order_price_check_price_btn);
        checkPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCheckPriceSelected();
                self.dismiss();
            }
        });

        taximeterButton =  findViewById(R.id.dialog_set_order_price_taximeter_btn);
        taximeterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onTaximeterSelected();
                self.dismiss();
            }
        });

        // GONE removes the button from the layout, so the remaining buttons take its space rather
        // than leaving a gap.
        taximeterButton.setVisibility(View.GONE);

        cancelButton = (Button) findViewById(R.id.dialog_set_order_price_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without telling the listener, so the caller learns of it only
                // through its own dismiss handling.
                self.dismiss();
            }
        });

    }

}
