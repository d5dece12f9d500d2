/*
 * Shows the accounts matched for a voucher as a list and reports which one the user picks. The
 * constructor only stores the list. onCreate runs when the dialog is first shown: it builds the
 * window, fills an AccountAdapter from the list and wires the list and the cancel button. Each of
 * those two controls notifies the optional listener and then closes the dialog. A set listener
 * therefore hears either onAccountSelected or onCancel from these controls, never both.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.AccountAdapter;

import api.task.VoucherApi;

import java.util.ArrayList;

public class AccountSelectDialog extends Dialog
{
	/**
	 * Callbacks for the two outcomes. The chosen account is passed back only as its qrCodeValue
	 * string, not as the account object.
	 */
	public interface AccountSelectListener
	{
		void onCancel();
		void onAccountSelected(String qrCodeValue);
	}

	private AccountSelectListener callback=null;

	// all accounts matched for voucher
	private final ArrayList<VoucherApi.VerificationResult.VerificationAccount> accounts;

	private ListView accountList;
	private ArrayAdapter<VoucherApi.VerificationResult.VerificationAccount> accountAdapter;

	public AccountSelectDialog(Context context, ArrayList<VoucherApi.VerificationResult.VerificationAccount> accounts)
	{
		super(context);		

		this.accounts = accounts;
	}

	public void setCallback(AccountSelectListener callback)
	{
		this.callback=callback;		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    
		// The no-title feature must be requested before setContentView; the platform throws if it
		// is requested afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,         
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.dialog_select_account);

		// account list
		accountList=(ListView)findViewById(R.id.dialog_select_account_listview);
		// The adapter starts empty and receives the accounts one by one in list order, so a row
		// position matches the index in the constructor's list.
		accountAdapter = new AccountAdapter(getContext(), new ArrayList<>());

		for(VoucherApi.VerificationResult.VerificationAccount acc : accounts)
			accountAdapter.add(acc);

		accountAdapter.notifyDataSetChanged();
		accountList.setAdapter(accountAdapter);
		
		accountList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Without a listener the tap still closes the dialog, and the choice goes nowhere.
				if (callback != null)
					callback.onAccountSelected(accountAdapter.getItem(position).qrCodeValue);

				dismiss();
			}			
		});

		// cancel button
		Button btn=(Button)findViewById(R.id.dialog_select_account_cancel_btn);

		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (callback != null)
					callback.onCancel();

				dismiss();
			}
		});
	}
}
