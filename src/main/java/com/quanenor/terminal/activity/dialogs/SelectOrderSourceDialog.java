/*
 * Asks the user for the source of an order and reports it to the listener as a numeric source id
 * plus an address string. payedMode decides which of the two button groups is visible. Hand and
 * normal report id 5, and post and payed report id 7, each with an empty address, and then close.
 * The phone button swaps to an address panel whose OK reports id 8 with the typed address, and
 * whose cancel returns to the buttons without closing the dialog.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;

public class SelectOrderSourceDialog extends Dialog {

	private final SelectOrderSourceDialog dialog;
	
	/**
	 * Unboxed at the end of onCreate, so a null value throws NullPointerException there.
	 */
	private final Boolean payedMode;
	
	private View addressContainer;
	private View buttonsContainer;
	private View handButton;
	private View postButton;
	private View phoneButton;
	private View normalButton;
	private View payedButton;
	private Button cancelButton;
	private Button okButton;
	private EditText addressInput;
	
	private OrderSourceListener listener = null;
	public void setListener(OrderSourceListener listener){
		this.listener = listener;
	}
	/**
	 * sourceId is 5, 7 or 8, and address is non-empty only for 8.
	 */
	public interface OrderSourceListener {
		public void onSourceSelected(int sourceId, String address);
	}

	public SelectOrderSourceDialog(Context context, Boolean payedMode) {
		super(context);
		this.dialog = this;
		this.payedMode = payedMode;
	}	
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.dialog_select_order_source);

		WindowManager.LayoutParams params = getWindow().getAttributes();
    	params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		buttonsContainer = findViewById(R.id.dialog_select_order_source_buttons_container);
		addressContainer = findViewById(R.id.dialog_select_order_source_address_container);
		// The address panel starts hidden and appears only after the phone button is pressed.
		addressContainer.setVisibility(View.GONE);

		handButton = findViewById(R.id.dialog_select_order_source_hand_btn);
		handButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onSourceSelected(5, "");
				}
				dialog.dismiss();
			}
		});
		
		// Reports the same id, 7, as the payed button.
		postButton = findViewById(R.id.dialog_select_order_source_post_btn);
		postButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onSourceSelected(7, "");
				}
				dialog.dismiss();
			}
		});
		
		// Only swaps panels. Nothing is reported until OK is pressed on the address panel.
		phoneButton = findViewById(R.id.dialog_select_order_source_phone_btn);
		phoneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonsContainer.setVisibility(View.GONE);
				addressContainer.setVisibility(View.VISIBLE);
			}
		});

		payedButton = findViewById(R.id.dialog_select_order_source_payed_btn);
		payedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onSourceSelected(7, "");
				}
				dialog.dismiss();
			}
		});

		normalButton = findViewById(R.id.dialog_select_order_source_normal_btn);
		normalButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onSourceSelected(5, "");
				}
				dialog.dismiss();
			}
		});

		// Returns to the source buttons without closing. Text already typed stays in the field.
		cancelButton = (Button)findViewById(R.id.dialog_select_order_source_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonsContainer.setVisibility(View.VISIBLE);
				addressContainer.setVisibility(View.GONE);
			}
		});
		
		okButton = (Button)findViewById(R.id.dialog_select_order_source_ok_btn);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reading addressInput here is fine even though it is bound after this listener is
				// set, because it is bound before onCreate returns and before any click can
				// arrive.
				String address = addressInput.getText().toString();
				// Empty text shows an error and keeps the panel open. Text made only of spaces is
				// not empty, so it is reported with id 8.
				if(address.equals("")){
					MyApplication.getInstance().showError(getContext().getString(R.string.select_order_source_empty_address_warning));
				}else {
					if(listener!=null){
						listener.onSourceSelected(8, address);
						dialog.dismiss();
					}
				}
			}
		});
		
		addressInput = (EditText)findViewById(R.id.dialog_select_order_source_address_et);
		
		// Shows exactly one of the two button groups, so only hand, post and phone, or normal and
		// payed, can be reached.
		if(payedMode) {
			findViewById(R.id.dialog_select_order_source_advance_mode_buttons).setVisibility(View.GONE);
			findViewById(R.id.dialog_select_order_source_payed_mode_buttons).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.dialog_select_order_source_advance_mode_buttons).setVisibility(View.VISIBLE);
			findViewById(R.id.dialog_select_order_source_payed_mode_buttons).setVisibility(View.GONE);
		}
	}	
}
