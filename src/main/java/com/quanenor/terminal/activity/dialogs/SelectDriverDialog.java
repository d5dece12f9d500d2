/*
 * Lets the user pick a driver from a list, or leave through a close confirmation. setDrivers
 * copies each driver's id and label into DriverItem entries. onCreate, which runs on the first
 * show, turns the labels into LargeButtonAdapter rows, so setDrivers has to be called before the
 * dialog is shown. Tapping a row reports that driver's id and closes the dialog. The close button
 * opens a MessageDialog whose turn-off action reports onCancel and closes this dialog.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.LargeButtonAdapter;
import com.quanenor.terminal.types.TaxiDriverType;

import java.util.ArrayList;
import java.util.List;

public class SelectDriverDialog extends Dialog
{
	public interface DriverSelectListener
	{
		void onCancel();
		void onDriverSelected(int driverId);
	}

	/**
	 * One entry per driver, kept in the order setDrivers received them, so a list row position
	 * indexes straight into drivers.
	 */
	private static class DriverItem
	{
		public final int driverId;
		public final String driverName;

		public DriverItem(int driverId, String driverName)
		{
			this.driverId=driverId;
			this.driverName=driverName;
		}
	}

	final SelectDriverDialog self;
	final FragmentActivity activity;

	DriverSelectListener callback=null;

	ListView driverList;
	Button closeButton;

	final ArrayList<DriverItem> drivers=new ArrayList<>();

	public SelectDriverDialog(FragmentActivity parent)
	{
		super(parent);		

		this.activity=parent;
		this.self=this;

		// Back key and outside touches cannot close the dialog. Only a row tap or the turn-off
		// confirmation closes it.
		setCancelable(false);
	}

	/**
	 * Clearing first makes repeated calls replace the list rather than append to it. The list is
	 * read only when onCreate builds the rows, so a call after the dialog has been created leaves
	 * the rows unchanged.
	 */
	public void setDrivers(List<TaxiDriverType> _drivers)
	{
		// clear old drivers list
		drivers.clear();

		for(TaxiDriverType d : _drivers)
		{
			drivers.add(new DriverItem(d.id, d.getLabel()));
		}
	}

	public void setCallback(DriverSelectListener callback)
	{
		this.callback=callback;		
	}

	private void onDriverClicked(AdapterView<?> parent, View view, int position, long id)
	{
		if (callback!=null)
		{
			// Id 0 stands for no driver. A position past the end of the list, or a driver whose id
			// is 0, produces no callback, yet the dialog still closes below.
			int driverId = 0;

			if (position < drivers.size())
				driverId = drivers.get(position).driverId;

			if (driverId != 0)
				callback.onDriverSelected(driverId);
		}

		// close window
		self.dismiss();
	}

	private void onCloseClicked(View view)
	{
		showCloseConfirmation();
	}

	private void onTurnOffClicked(DialogInterface dialog, int which)
	{
		if (callback!=null)
			callback.onCancel();

		self.dismiss();
	}

	/**
	 * Shows a MessageDialog built with R.color.r. Only its turn-off button acts.
	 */
	public void showCloseConfirmation()
	{
		MessageDialog m = new MessageDialog(activity, activity.getString(R.string.closing_application),
				activity.getString(R.string.sure_to_close_application), R.color.r);
		m.setPositiveButton(R.string.turn_off, (dialog,which) -> onTurnOffClicked(dialog,which));
		// The negative button does nothing beyond closing the prompt, so the driver list stays
		// open.
		m.setNegativeButton(R.string.cancel, (dialog, which) -> {});
		m.show();
	}

	private void showDrivers()
	{
		ArrayList<String> lines = new ArrayList<>();

		for(DriverItem d : drivers)
			lines.add(d.driverName);

		// Rows show driverName only, in the same order as drivers, which onDriverClicked relies on
		// when it maps a position to an id.
		final LargeButtonAdapter adapter = new LargeButtonAdapter (activity, lines);
		driverList.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.dialog_select_driver);

		WindowManager.LayoutParams lp=getWindow().getAttributes();

		lp.width=WindowManager.LayoutParams.MATCH_PARENT;
		lp.height=WindowManager.LayoutParams.MATCH_PARENT;

		getWindow().setAttributes(lp);

		// driver list
		driverList=(ListView)findViewById(R.id.dialog_select_driver_drivers_listview);
		driverList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
				onDriverClicked(parent,view,position,id));

		// close button
		closeButton=(Button)findViewById(R.id.dialog_select_driver_close_btn);
		closeButton.setOnClickListener(view -> onCloseClicked(view));

		showDrivers();
	}
}
