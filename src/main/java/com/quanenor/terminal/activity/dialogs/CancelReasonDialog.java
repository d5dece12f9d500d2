/*
 * Shows a full-screen, untitled dialog that offers three cancellation reasons and a cancel button.
 * Each reason button first reports its choice to the optional Listener and then dismisses the
 * dialog. The cancel button only dismisses, so the listener hears nothing. The listener field is
 * read at click time, so setListener may be called before or after the dialog is shown.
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

public class CancelReasonDialog extends Dialog {

	/**
	 * Exactly one of these callbacks runs per reason click, and always before the dialog closes.
	 */
	public interface Listener {
		public void onVoucher();
		public void onInvoice();
		public void onOther();
	}

	private Listener listener = null;

	private View buttonsContainer;
	private View voucherButton;
	private View invoiceButton;
	private View otherButton;
    private Button cancelButton;

	/**
	 * Held so the anonymous click listeners, where this names the listener itself, can dismiss the
	 * dialog.
	 */
	private final CancelReasonDialog self = this;
	
	public CancelReasonDialog(Context context) {
		super(context);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView below, which Android
		// requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
        setContentView(R.layout.dialog_receipt_cancel_reason);

        // Stretches the window to fill the screen in both directions, once the content view
        // exists.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        
		buttonsContainer = findViewById(R.id.dialog_select_order_source_buttons_container);
        
        voucherButton = findViewById(R.id.dialog_receipt_cancel_reason_voucher_btn);
        voucherButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			if (listener != null) {
    				listener.onVoucher();
    			}
    			self.dismiss();
			}
		});

        invoiceButton = findViewById(R.id.dialog_receipt_cancel_reason_invoice_btn);
        invoiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			if (listener != null) {
    				listener.onInvoice();
    			}
    			self.dismiss();
			}
		});

        otherButton = findViewById(R.id.dialog_receipt_cancel_reason_other_btn);
        otherButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			if (listener != null) {
    				listener.onOther();
    			}
    			self.dismiss();
			}
		});

        cancelButton = (Button) findViewById(R.id.dialog_receipt_cancel_reason_cancel_btn);
        // Dismisses without notifying the listener.
        cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			self.dismiss();
			}
		});

    }

}
