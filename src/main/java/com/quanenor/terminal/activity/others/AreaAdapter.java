/*
 * Renders each queue area as a list row: a label of up to two zone names with the free taxi count,
 * an optional queue statistic, and a flowing set of TaxiShortView chips for the area's taxis.
 * getView recycles rows through a ViewHolder kept in the view tag, and because rows are reused
 * every part is reset on each bind, including the share visibility and the chips. Whether
 * statistics appear is read from AppPreferences at bind time, so a change shows the next time a
 * row is bound.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.AreaShortInfoType;
import com.quanenor.terminal.types.TaxiShortInfoType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.FlowLayout;
import com.quanenor.terminal.util.display.AreaLabels;
import com.quanenor.terminal.util.display.AreaSwatch;

import java.util.ArrayList;
import java.util.List;

public class AreaAdapter extends ArrayAdapter<AreaShortInfoType> {

    protected final Context context;
    protected final ArrayList<AreaShortInfoType> areas;

    /* Class to recycle views when scrolling up and down */
    static class ViewHolder {
        TextView number;
        TextView share;
        FlowLayout taxis;
    }

    public AreaAdapter(Context context, ArrayList<AreaShortInfoType> areas) {
        super(context, R.layout.adapter_item_area, areas);
        this.context = context;
        this.areas = areas;
        context.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);
    }

    /**
     * Joins the zone labels through AreaLabels.joinLabelsLimited with a limit of 2 and appends the
     * free count in parentheses; when the joined text is empty the count is dropped too, so the
     * row shows nothing rather than a bare count.
     */
    public String formatTaxiNumbers(List<Integer> zoneIndexes, int freeTaxisCount) {
        final String areaNumbers = AreaLabels.joinLabelsLimited(zoneIndexes, 2);
        return !areaNumbers.equals("") ? (areaNumbers + " (" + freeTaxisCount + ")") : areaNumbers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_item_area, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.number = (TextView) convertView.findViewById(R.id.adapter_item_area_number);
            viewHolder.share = (TextView) convertView.findViewById(R.id.adapter_item_area_share);
            viewHolder.taxis = (FlowLayout) convertView.findViewById(R.id.adapter_item_area_taxis);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        final AreaShortInfoType item = areas.get(position);

        viewHolder.number.setText(formatTaxiNumbers(item.zoneIds, item.freeCount));

        // Share is queueCount as a rounded percentage of queueLimit; e.g. 3 queued with a limit of
        // 8 gives 300 / 8 = 37.5, rounded to 38, while a zero limit shows 0 instead of dividing by
        // zero.
        if (AppPreferences.isHideAreaStatistic()) {
            // Visibility is set in both branches because a recycled row may carry the previous
            // area's setting.
            viewHolder.share.setVisibility(View.GONE);
        } else {
            viewHolder.share.setVisibility(View.VISIBLE);
            viewHolder.share.setText("(" + item.queueCount
                    + ") "
                    + String.format(context.getString(R.string.adapter_item_area_share), item.queueLimit != 0 ? Math.round(item.queueCount * 100f / item.queueLimit) : 0));
        }

        // Recycled rows still hold the previous area's chips, so they are cleared before new ones
        // are added.
        viewHolder.taxis.removeAllViews();

        // One swatch is shared by every chip of this row and passed to each update call.
        final AreaSwatch areaSwatch = new AreaSwatch();
        for (final TaxiShortInfoType taxi : item.taxis) {

            final TaxiShortView taxiView = new TaxiShortView(getContext());
            taxiView.update(taxi.getNumberText(), taxi.sortOrder, taxi.alpha, taxi.group, taxi.hasSuffix, taxi.colorGreen, areaSwatch);
            // The size comes from medium_text_size in pixels and is applied after update has set
            // the text and background.
            taxiView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            viewHolder.taxis.addView(taxiView);
        }

        return convertView;
    }
}
