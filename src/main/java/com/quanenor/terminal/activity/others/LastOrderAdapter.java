/*
 * Builds read-only rows for order tickets, each showing the ticket comment, the closing time as
 * hours and minutes, and a state label resolved through OrderStateResources. Views are inflated
 * once per row and cached in a LastOrderHolder kept in the view tag. Every row reports itself as
 * disabled, so the list takes no item clicks.
 */
package com.quanenor.terminal.activity.others;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.OrderStateResources;
import com.quanenor.terminal.types.OrderTicket;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;

public class LastOrderAdapter extends ArrayAdapter<OrderTicket> {
		protected final Context context;

		protected final List<OrderTicket> lastOrders;

		public LastOrderAdapter(Context context, List<OrderTicket> lastOrders) {
			super(context, R.layout.adapter_item_threads, lastOrders);
			this.context = context;
			this.lastOrders = lastOrders;

			final SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences_MyPreferences", Context.MODE_PRIVATE);
			Set<String> ids = sharedPreferences.getAll().keySet();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LastOrderHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.adapter_item_last_order, parent, false);
				holder = new LastOrderHolder();
				holder.addressView = convertView.findViewById(R.id.adapter_item_last_order_address);

				holder.timeView = convertView.findViewById(R.id.adapter_item_last_order_time);

				holder.stateView = convertView.findViewById(R.id.adapter_item_last_order_state);

				convertView.setTag(holder);
			} else {
				holder = (LastOrderHolder) convertView.getTag();
			}

			OrderTicket item = lastOrders.get(position);

			// The view named for the address is filled with the ticket's comment field.
			holder.addressView.setText(item.comment);


			// HH:mm is a zero-padded 24-hour clock, so only the time of day of closedAt appears,
			// without its date.
			holder.timeView.setText(new SimpleDateFormat("HH:mm").format(item.closedAt));

			// A ticket number of zero gives only the state text. Any other number adds a prefix,
			// giving getTicketLabel() followed by " - " and then the state text.
			if (item.ticketNumber != 0) {
				holder.stateView.setText(item.getTicketLabel() + " - " + context.getString(OrderStateResources.getStateStringId(item.stateCode)));
			} else {
				holder.stateView.setText(context.getString(OrderStateResources.getStateStringId(item.stateCode)));
			}

			return convertView;
		}

		/**
		 * Every row is disabled, so the ListView gives these rows no click or selection feedback.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		/**
		 * Caches the three row views so recycled rows skip the findViewById lookups.
		 */
		static class LastOrderHolder {
			TextView addressView;
			TextView timeView;
			TextView stateView;
		}
	}
