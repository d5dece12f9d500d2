/*
 * Collects an account key typed into a password field and passes it to a listener. The right
 * bottom button submits a non-empty entry and closes the dialog. The left bottom button reports
 * cancellation and closes the dialog.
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

public class EnterAccountKeyDialog extends Dialog
{
	public interface KeyEnterListener
	{
		void onCancel();
		void onKeyEntered(String key);
	}

	private KeyEnterListener callback=null;

	/**
	 * Refers to this dialog so the anonymous click listeners can dismiss it; inside those
	 * listeners, plain this means the listener object.
	 */
	private final EnterAccountKeyDialog self;
	private EditText passwordField;

	public EnterAccountKeyDialog(Context context)
	{
		super(context);		

		this.self = this;
	}

	public void setCallback(KeyEnterListener callback)
	{
		this.callback=callback;		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,         
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.dialog_enter_account_key);
		
		WindowManager.LayoutParams lp=getWindow().getAttributes();
		
		// Full-screen width and height replace the default wrap-content dialog size.
		lp.width=WindowManager.LayoutParams.MATCH_PARENT;
		lp.height=WindowManager.LayoutParams.MATCH_PARENT;
		
		getWindow().setAttributes(lp);

		// password
		passwordField=(EditText)findViewById(R.id.dialog_enter_account_key_password);

		// yes button
		Button btn=(Button)findViewById(R.id.right_bottom_btn);

		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// get pin code
				String pinCode=passwordField.getText().toString();
				// An empty field makes the button do nothing and keeps the dialog open, so
				// onKeyEntered is never called with an empty string.
				if (pinCode.length()==0) return;	

				// notify listener				
				if (callback!=null)
					callback.onKeyEntered(pinCode);

				self.dismiss();
			}
		});

		// cancel button
		btn=(Button)findViewById(R.id.left_bottom_btn);

		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel works the same with or without a listener: the dialog closes either way.
				if (callback!=null)
					callback.onCancel();

				self.dismiss();
			}
		});
	}
}
