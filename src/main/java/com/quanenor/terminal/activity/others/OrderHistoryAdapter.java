/*
 * List adapter for past orders; each row shows the pickup address, a relative pickup date, a state
 * label and a source label. Rows are recycled through a view holder, and every bind sets the text,
 * visibility and colors of all fields, so no value carries over from a previous order. Orders in
 * state 6 get no state label and use the text_a color; all other states show their state string in
 * the text_b color.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.OrderHistoryType;
import com.quanenor.terminal.types.OrderStateResources;
import com.quanenor.terminal.util.DateUtils;

import java.util.ArrayList;

public class OrderHistoryAdapter extends ArrayAdapter<OrderHistoryType> {

    protected final Context context;
    protected final ArrayList<OrderHistoryType> orders;

    public OrderHistoryAdapter(final Context context, final ArrayList<OrderHistoryType> orders) {
        super(context, R.layout.adapter_item_order_history, orders);

        this.context = context;
        this.orders = orders;

        context.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Views holder for view caching
        ViewHolder holder;

        // If there is no view to reuse
        if(convertView == null) {
            // Inflate a new one
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.adapter_item_order_history, parent, false);

            holder = new ViewHolder();
            holder.container = convertView.findViewById(R.id.adapter_item_order_history);
            holder.addressText = (TextView)convertView.findViewById(R.id.adapter_item_order_history_address);
            holder.timeText = (TextView)convertView.findViewById(R.id.adapter_item_order_history_time);
            holder.stateText = (TextView)convertView.findViewById(R.id.adapter_item_order_history_state);
            holder.sourceText = (TextView)convertView.findViewById(R.id.adapter_item_order_history_source);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.addressText.setText(orders.get(position).getFrom());
        // Only the date is shown, in relative form, not the time of day.
        holder.timeText.setText(DateUtils.formatRelativeDate(context, orders.get(position).pickupDate));

        // State 6 is the only case without a label; for any other state the label string is looked
        // up from the state code.
        if(orders.get(position).state != 6) {
            holder.stateText.setText(OrderStateResources.getStateStringId(orders.get(position).state));
            holder.stateText.setVisibility(View.VISIBLE);

            // Colors are set in both branches because a recycled row keeps whatever color the last
            // bind left.
            holder.addressText.setTextColor(context.getResources().getColor(R.color.text_b));
            holder.timeText.setTextColor(context.getResources().getColor(R.color.text_b));
        } else {
            holder.stateText.setVisibility(View.GONE);

            holder.addressText.setTextColor(context.getResources().getColor(R.color.text_a));
            holder.timeText.setTextColor(context.getResources().getColor(R.color.text_a));
        }

        // A finished order is labelled as coming from the street, and any other order as coming
        // from the system.
        holder.sourceText.setText(
            getContext().getString(
                orders.get(position).isFinished() ? R.string.order_from_street : R.string.order_from_system
            )
        );

        return convertView;
    }

    static class ViewHolder {
        View container;
        TextView addressText;
        TextView timeText;
        TextView stateText;
        TextView sourceText;
    }

}
