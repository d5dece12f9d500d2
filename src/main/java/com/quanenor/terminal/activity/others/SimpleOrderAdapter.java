/*
 * A lighter row style built on OrderAdapter. It keeps the parent's orders, context and preference
 * keys but uses its own layout with only an address, the pickup time, a voucher marker and an
 * important note. It shows no distance or preference text and always uses the raw pickup date,
 * never an activation time or an overhead-adjusted time. Every row is tappable regardless of
 * settings.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.TerminalSettings;

import java.util.List;

public class SimpleOrderAdapter extends OrderAdapter {
    public SimpleOrderAdapter(Context context, List<OrderType> orders) {
        super(context, orders);
    }

    @Override
    public boolean isEnabled(int position) {
        // Replaces the parent's settings and reserved-window checks, so every position is enabled.
        return true;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final SimpleOrderViewHolder holder;

        if (rowView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_item_term_order_simple, parent, false);
            holder = new SimpleOrderViewHolder();
            holder.root = rowView.findViewById(R.id.adapter_item_term_order_simple);
            holder.address = rowView.findViewById(R.id.adapter_item_term_order_simple_address);
            holder.time = rowView.findViewById(R.id.adapter_item_term_order_simple_time);
            holder.voucher = rowView.findViewById(R.id.adapter_item_term_order_simple_voucher);
            holder.importantNote = rowView.findViewById(R.id.adapter_item_term_order_simple_important_note);
            rowView.setTag(holder);
        } else {
            holder = (SimpleOrderViewHolder) rowView.getTag();
        }

        // getFromDescription is used when the only-street setting for reserved orders is on;
        // otherwise the full address is used.
        String addressString = TerminalSettings.isOnlyStreetInTermReservedOrdersShown() ? orders.get(position).getFromDescription() : orders.get(position).getFromFullAddress();
        holder.address.setText(addressString);

        holder.time.setText(DateUtils.formatRelativeDateTime(getContext(), orders.get(position).pickupDate));

        // Same rule as OrderAdapter: the setting must be on, plus a positive invoiceId, a
        // non-empty qrcode or paymentMethod 2; qrcode must not be null.
        boolean showVou = ((orders.get(position).invoiceId > 0 || !orders.get(position).qrcode.equals("") || orders.get(position).paymentMethod == 2) && TerminalSettings.isVoucherInTerminalInTermShown());
        holder.voucher.setVisibility(showVou ? View.VISIBLE : View.GONE);

        // Uses the keys loaded by the parent constructor; a non-matching order reveals the
        // important note, a matching one hides it.
        if (orders.get(position).matchesPreferences(selectedPreferences, true)) {
            holder.importantNote.setVisibility(View.GONE);
        } else {
            holder.importantNote.setVisibility(View.VISIBLE);
        }

        return rowView;
    }

    /**
     * Views of the simple row layout, cached through setTag.
     */
    static class SimpleOrderViewHolder {
        View root;
        TextView address;
        TextView time;
        TextView voucher;
        TextView importantNote;
    }
}
