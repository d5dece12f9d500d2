/*
 * Asks the user to confirm a passenger by typing a code. The trip distance, duration and passenger
 * name are shown as read-only values. Confirm compares the typed text with the passenger's note
 * and hands the passenger to the listener only on a match. A mismatch shows an error MessageDialog
 * and leaves this dialog open. The cancel button and a platform cancel (back key or outside touch)
 * both report onCancel and close.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.ViaPassengerType;

public class CustomerConfirmDialog extends Dialog
{
	private final FragmentActivity activity;

	public interface ConfirmListener {
		void onConfirm(ViaPassengerType customer);
		void onCancel();
	}

	private View dataContainer;
	private Button cancelButton;
	private Button confirmButton;
	private EditText distanceEdit;
	private EditText timeEdit;
	private EditText codeEdit;
	private TextView titleView;

	private ConfirmListener callback;

	/**
	 * Captured by the constructor and read only in onCreate to fill the title and the disabled
	 * fields.
	 */
	private ViaPassengerType passenger;
	private double distance;
	private long durationSeconds;
	
	public CustomerConfirmDialog(FragmentActivity activity, ViaPassengerType customer, double dst, long durationSeconds)
	{
		super(activity);
		
		this.activity=activity;
		this.passenger=customer;
		this.distance=dst;
		this.durationSeconds=durationSeconds;
	}

	public void setCallback(ConfirmListener listener) {
		this.callback = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,         
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// Keeps the soft keyboard from popping up when the dialog opens, even though the code
		// field is editable.
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
	   
		setContentView(R.layout.dialog_customer_confirm);
		
		// Stretches the dialog window to the full screen; otherwise the window wraps its content.
		WindowManager.LayoutParams lp=getWindow().getAttributes();

		lp.width=WindowManager.LayoutParams.MATCH_PARENT;
		lp.height=WindowManager.LayoutParams.MATCH_PARENT;

		getWindow().setAttributes(lp);

		dataContainer=findViewById(R.id.dialog_customer_confirm_data_container);

		cancelButton=(Button) findViewById(R.id.dialog_customer_confirm_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null)
					callback.onCancel();
				dismiss();
			}
		});

		confirmButton=(Button) findViewById(R.id.dialog_customer_confirm_customer_confirm_btn);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code= codeEdit.getText().toString();

				if (callback != null) {
					// The match is exact and case-sensitive: with a note of "4821", the inputs
					// "4821 " and "482" are both rejected. Without a listener no check happens at
					// all, and confirm simply closes the dialog.
					if(code.compareTo(passenger.note)!=0) {
						new MessageDialog(activity, activity.getString(R.string.error),
								activity.getString(R.string.wrong_code)).show();
						return;
					}

					callback.onConfirm(passenger);
				}
				dismiss();
			}
		});

		distanceEdit=(EditText)findViewById(R.id.dialog_customer_confirm_distanse_et);
		timeEdit=(EditText)findViewById(R.id.dialog_customer_confirm_time_et);
		codeEdit=(EditText)findViewById(R.id.dialog_customer_confirm_code_et);
		titleView=findViewById(R.id.dialog_customer_confirm_title);

		// String.format uses the default locale. A distance of 3.456 is shown as "3.46 km." or as
		// "3,46 km.", depending on that locale.
		distanceEdit.setText(String.format("%.2f",distance)+" km.");
		distanceEdit.setEnabled(false);

		// Integer division drops the remainder: 125 seconds shows "2 min.", and 59 seconds shows
		// "0 min.".
		timeEdit.setText(String.valueOf(durationSeconds/60)+" min.");
		timeEdit.setEnabled(false);

		titleView.setText(passenger.fullName);

		// Covers the back key and outside touches, so the listener hears onCancel on those paths
		// too, not only from the cancel button.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (callback != null)
					callback.onCancel();
				dismiss();
			}
		});
	}
}
