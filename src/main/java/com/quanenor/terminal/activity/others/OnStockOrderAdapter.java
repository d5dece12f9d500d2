/*
 * Renders on-stock orders as rows with an address, a time and a preference line, using the base
 * adapter's order list, configuration store and preference key set. A configuration string, and
 * then terminal settings, decide which address label appears. Order state and payment decide the
 * time format, the time background and the row background. Each order is checked against the
 * stored preference keys; a mismatch changes the text color and, when the line is shown, is
 * reflected in the preference names.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.OrderShortInfoType;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.TerminalSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class OnStockOrderAdapter extends OrderListAdapter {

    public OnStockOrderAdapter(final Context context, final ArrayList<OrderShortInfoType> orders) {
        super(context, orders);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Views holder for view caching
        ViewHolder holder;

        // If there is no view to reuse
        if(convertView == null) {
            // Inflate a new one
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.adapter_item_order_on_stock_simple, parent, false);

            holder = new ViewHolder();
            holder.addressText = (TextView)convertView.findViewById(R.id.adapter_item_order_on_stock_simple_address);
            holder.timeText = (TextView)convertView.findViewById(R.id.adapter_item_order_on_stock_simple_time);
            holder.preferencesText = (TextView)convertView.findViewById(R.id.adapter_item_order_on_stock_simple_preferences);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // The flag is a string, and a missing entry counts as true. The full label is therefore
        // the default, and only the exact text true keeps it.
        if(configPreferences.getString(
            "ShowFullAddressInOnStockState",
            "true"
        ).equals("true")) {
            holder.addressText.setText(orders.get(position).getFullLabel());
        } else {
            // When the full label is off, a terminal setting chooses between the short label and
            // the area name.
            if (TerminalSettings.isOnlyAreaIdInOnStockOrdersShown()) {
                holder.addressText.setText(orders.get(position).getShortLabel());
            } else {
                holder.addressText.setText(orders.get(position).getAreaName());
            }
        }

        if(orders.get(position).state == 16) { // Reserved
            holder.timeText.setText(DateUtils.formatRelativeDateTime(getContext(), orders.get(position).pickupDate));
        } else {
            // Non-reserved orders show only hours and minutes in 24-hour form, for example 14:05,
            // without the date.
            holder.timeText.setText(new SimpleDateFormat("HH:mm").format(orders.get(position).pickupDate));
        }

        // Both branches set a background, so a recycled row does not keep the previous order's
        // color.
        if(orders.get(position).isPaid()) {
            holder.timeText.setBackgroundColor(getContext().getResources().getColor(R.color.error));
        } else {
            holder.timeText.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        }

        // Area preferences are included in the match only when the setting is on and the order
        // state is 2.
        final boolean showAreaPreferences = TerminalSettings.isAreaPreferenceCheckedOnStock() &&
                orders.get(position).state == 2;
        // The flag passed is true when the order does not match the preference keys.
        holder.preferencesText.setText(orders.get(position).getPreferenceNames(
            !orders.get(position).matchesPreferences(preferenceKeys, showAreaPreferences)
        ));

        // The line is hidden when it ends up empty or when the setting turns it off.
        if(holder.preferencesText.getText().toString().equals("") ||
           !TerminalSettings.isOrderPreferencesInOnStockShown()) {
            holder.preferencesText.setVisibility(View.GONE);
        } else {
            holder.preferencesText.setVisibility(View.VISIBLE);
        }

        // Address and preference text share one color: text_a on a match and the wrong_preference
        // color otherwise.
        final int color = getContext().getResources().getColor(
            orders.get(position).matchesPreferences(preferenceKeys, showAreaPreferences) ?
                R.color.text_a :
                R.color.wrong_preference
        );
        holder.addressText.setTextColor(color);
        holder.preferencesText.setTextColor(color);

        // The row background is reset in both cases, for the same recycling reason as the time
        // background.
        if(orders.get(position).state == 16) { // Reserved
            convertView.setBackgroundResource(R.drawable.background_term_reserved_on_stock_selector);
        } else {
            convertView.setBackgroundResource(R.drawable.list_item_selector_transparent);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView addressText;
        TextView timeText;
        TextView preferencesText;
    }

}
