/*
 * Turns a list of area and order-count pairs into list rows. Each row layout is inflated once and
 * its two text views are cached in an AreaViewHolder stored as the view's tag, so a recycled row
 * is only rebound. getView reads each pair from the areas field, the list given to the
 * constructor, by position.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;

import java.util.List;

/**
 * One row per area with its order count.
 */
public class TermAreaAdapter extends ArrayAdapter<TermAreaAdapter.Area> {
    protected final Context context;
    protected final List<Area> areas;

    public TermAreaAdapter(final Context context, final List<TermAreaAdapter.Area> areas) {
        super(context, R.layout.adapter_item_term_order_area, areas);
        this.context = context;
        this.areas = areas;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final AreaViewHolder holder;

        // A null rowView means there is no recycled row to reuse. A reused row must carry the
        // holder set here as its tag, or the cast in the else branch fails.
        if (rowView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_item_term_order_area, parent, false);
            holder = new AreaViewHolder();
            holder.areaId = rowView.findViewById(R.id.adapter_item_term_order_area_area_id);
            holder.ordersCount = rowView.findViewById(R.id.adapter_item_term_order_area_orders_count);
            rowView.setTag(holder);
        } else {
            holder = (AreaViewHolder) rowView.getTag();
        }

        // The position indexes the areas list directly, so it must be below that list's size.
        final Area area = areas.get(position);

        // Area id 255 gets the outside-the-map label. Others get the prefix with no space, so area
        // 12 with 3 orders shows "<area_short>12" and "3 <orders_short>".
        if (area.areaId != 255) {
            holder.areaId.setText(getContext().getString(R.string.area_short) + area.areaId);
        } else {
            holder.areaId.setText(getContext().getString(R.string.outside_the_map_short));
        }
        // The count is shown even when it is zero, as "0 <orders_short>".
        holder.ordersCount.setText(area.ordersCount + " " + getContext().getString(R.string.orders_short));

        return rowView;
    }

    /**
     * A plain value pair, displayed as given.
     */
    public static class Area {

        public int areaId = 0;
        public int ordersCount = 0;

        public Area(int areaId, int ordersCount) {
            this.areaId = areaId;
            this.ordersCount = ordersCount;
        }

    }

    /**
     * Holds the row's two text views so that rebinding a recycled row skips findViewById.
     */
    static class AreaViewHolder {
        TextView areaId;
        TextView ordersCount;
    }
}
