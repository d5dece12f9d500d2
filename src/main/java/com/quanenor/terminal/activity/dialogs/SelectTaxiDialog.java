/*
 * Lets the user pick one taxi from a full-screen list built from TaxiInfo records. setTaxis must
 * be called before the first show, because onCreate builds the button labels once through
 * LargeButtonAdapter. Tapping an item reports the taxi at that position to TaxiSelectListener and
 * dismisses the dialog. The close button dismisses without a callback. The dialog is not
 * cancelable, so the back key does not close it.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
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

import lib.taxi.app.driver.response.TaxiInfo;

import java.util.ArrayList;
import java.util.List;

public class SelectTaxiDialog extends Dialog {

	final FragmentActivity activity;
	final Dialog dialog;

	public interface TaxiSelectListener {
		void onTaxiSelected(TaxiInfo taxi);
	}

	ListView taxisListView;
	Button closeButton;

	TaxiSelectListener listener = null;

	List<TaxiInfo> taxis = new ArrayList<>();

	public SelectTaxiDialog(FragmentActivity activity) {
		super(activity);
		this.activity = activity;
		this.dialog = this;

		setCancelable(false);
	}

	private void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (listener != null) {
			TaxiInfo taxi = null;
			// Positions beyond the list yield no taxi, so no callback fires, but the dialog still
			// closes.
			if (position < taxis.size())
				taxi = taxis.get(position);
			if (taxi != null)
				listener.onTaxiSelected(taxi);
		}
		dialog.dismiss();
	}

	private void onCloseClick(View view) {
		dismissDialog();
	}

	private void populateList() {
		ArrayList<String> labels = new ArrayList<String>();
		for (TaxiInfo taxi : taxis) {
			// For example, number 12, suffix "A", description "VIP", brand "Brand" and model
			// "Model" give "T12A - VIP, Brand Model"; with a null suffix and description the label
			// becomes "T12 - Brand Model".
			labels.add("T"
					+ taxi.getNumber()
					+ (taxi.getNumberSuffix() != null ? taxi.getNumberSuffix() : "")
					+ " - "
					+ (taxi.getDescription() != null ? (taxi.getDescription() + ", ") : "")
					+ taxi.getBrand() + " " + taxi.getModel()
			);
		}

		LargeButtonAdapter adapter = new LargeButtonAdapter(activity, labels);
		taxisListView.setAdapter(adapter);
	}

	public void setListener(TaxiSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Stores the list by reference; its order must match the labels, since item positions index
	 * straight into it.
	 */
	public void setTaxis(List<TaxiInfo> taxis) {
		this.taxis = taxis;
	}

	public void dismissDialog() {
		dialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.dialog_select_taxi);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);

		taxisListView = (ListView) findViewById(R.id.dialog_select_taxi_taxis_listview);
		taxisListView.setOnItemClickListener(
				(parent, v, position, id) -> onItemClick(parent, v, position, id));

		closeButton = (Button) findViewById(R.id.dialog_select_taxi_close_btn);
		closeButton.setOnClickListener(view -> onCloseClick(view));

		populateList();
	}

}
