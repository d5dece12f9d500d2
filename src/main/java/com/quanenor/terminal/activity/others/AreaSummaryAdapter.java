/*
 * List adapter that draws one row per id list: a label derived from the list's count, and a flow
 * layout holding one colored state marker for each id. Row views are recycled through a view
 * holder, and the marker views inside a row are rebuilt on every bind.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.ItemIdList;
import com.quanenor.terminal.util.FlowLayout;
import com.quanenor.terminal.util.display.AreaLabels;

import java.util.ArrayList;

public class AreaSummaryAdapter extends ArrayAdapter<ItemIdList> {

    protected final Context context;
    protected final ArrayList<ItemIdList> areas;

    public AreaSummaryAdapter(final Context context, final ArrayList<ItemIdList> areas) {
        super(context, R.layout.adapter_item_area, areas);

        this.context = context;
        this.areas = areas;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Views holder for view caching
        ViewHolder holder;

        // If there is no view to reuse
        if(convertView == null) {
            // Inflate a new one
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.adapter_item_area_summary, parent, false);

            holder = new ViewHolder();
            holder.numberText = (TextView)convertView.findViewById(R.id.adapter_item_area_summary_number);
            holder.taxisLayout = (FlowLayout)convertView.findViewById(R.id.adapter_item_area_summary_taxis);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // The row data is read by position from the list held in this adapter's own field.
        ItemIdList area = areas.get(position);
        holder.numberText.setText(AreaLabels.nameOf(area.count));
        // A recycled row still holds the previous item's markers, so they are cleared before new
        // ones are added; without this, markers would pile up as the list scrolls.
        holder.taxisLayout.removeAllViews();
        for(Integer id : area.ids) {
            // Each id value is passed as the marker's state code. For example, ids [2, 4] give two
            // markers, with the free and busy backgrounds.
            SummaryTaxiItemView taxiView = new SummaryTaxiItemView(context);
            taxiView.setTaxiState(id);
            holder.taxisLayout.addView(taxiView);
        }
        
        return convertView;
    }

    static class ViewHolder {
        TextView numberText;
        FlowLayout taxisLayout;
    }

}
