/*
 * Supplies one list row per statement-history entry, showing its number, name, creation date and
 * formatted amount, plus a download button. Row views are recycled through a holder kept in the
 * view's tag. A button click looks the entry up by position in the shared list and hands it to
 * whichever OnDownloadClickListener was set last. Rows report themselves as disabled, so only the
 * button reacts to taps.
 */
package com.quanenor.terminal.activity.others;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.DriverStatementHistoryType;
import com.quanenor.terminal.util.display.CurrencyFormat;

import java.text.SimpleDateFormat;
import java.util.List;

public class DriverStatementHistoryAdapter extends ArrayAdapter<DriverStatementHistoryType> {
	private final Context context;
	/**
	 * This is the list handed to the superclass, so the positions that getView and notifyDownload
	 * index match the rows ArrayAdapter counts.
	 */
	final List<DriverStatementHistoryType> items;

	static class HistoryItemHolder {
		TextView numberView;
		TextView nameView;
		TextView dateView;
		TextView amountView;
		ImageButton downloadButton;
	}

	public interface OnDownloadClickListener {
		void onDownloadClick(DriverStatementHistoryType payment);
	}

	/**
	 * Stays null until setListener is called, and download clicks do nothing while it is null.
	 */
	private OnDownloadClickListener listener = null;

	public DriverStatementHistoryAdapter(Context context, List<DriverStatementHistoryType> items) {
		super(context, R.layout.adapter_item_payment_history, items);
		this.context = context;
		this.items = items;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public View getView(final int position, View convertView, ViewGroup parent) {
		HistoryItemHolder holder;
		// A null convertView means no row is free for reuse, so a row is inflated and its child
		// views are looked up once and cached in the holder. Otherwise the holder stored in the
		// tag is reused.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_item_driver_statement_history, parent, false);
			holder = new HistoryItemHolder();
			holder.numberView = convertView.findViewById(R.id.history_item_adapter_number);
			holder.nameView = convertView.findViewById(R.id.history_item_adapter_name);
			holder.dateView = convertView.findViewById(R.id.history_item_adapter_date);
			holder.amountView = convertView.findViewById(R.id.history_item_adapter_amount);
			holder.downloadButton = convertView.findViewById(R.id.history_item_adapter_download_btn);

			convertView.setTag(holder);
		} else {
			holder = (HistoryItemHolder) convertView.getTag();
		}
		// Rebound on every call so a recycled row downloads the item it now shows.
		holder.downloadButton.setOnClickListener(v -> notifyDownload(position, v));

		DriverStatementHistoryType payment = items.get(position);

		holder.numberView.setText(payment.number);
		holder.nameView.setText(payment.name);
		// A new formatter is built for every row. The pattern gives a zero-padded year, month and
		// day joined by dashes, with no time part.
		holder.dateView.setText(new SimpleDateFormat("yyyy-MM-dd").format(payment.created));
		holder.amountView.setText(CurrencyFormat.formatMoney(payment.value));

		return convertView;
	}

	/**
	 * Returning false for every position keeps the ListView from treating rows as clickable or
	 * selectable. The download button still gets its own clicks.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * Reads the item when the button is clicked, using the position captured at bind time, so the
	 * listener gets the entry that sits at that index in items at that moment.
	 */
	private void notifyDownload(int position, View view) {
		if (listener != null) {
			DriverStatementHistoryType item = items.get(position);
			listener.onDownloadClick(item);
		}
	}

	/**
	 * Replaces any earlier listener; passing null turns download clicks into no-ops.
	 */
	public void setListener(OnDownloadClickListener listener) {
		this.listener = listener;
	}
}
