/*
 * Lists shift records as two lines: a date and time range, and a stops and rides count. Each row
 * is styled to show whether the shift is closed, occupied (rides at most equal to stops), or
 * neither. Rows cache their child views in a holder stored as the view tag.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.ShiftRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ShiftAdapter extends ArrayAdapter<ShiftRecord> {

    /**
     * The context inflates rows and resolves strings; shifts is the same list given to the
     * superclass.
     */
    protected final Context         context;
    protected final ArrayList<ShiftRecord> shifts;

    public ShiftAdapter(Context context, ArrayList<ShiftRecord> shifts) {
        super(context, R.layout.adapter_item_shift, shifts);

        this.context = context;
        this.shifts = shifts;

        SharedPreferences prefs = context.getSharedPreferences("SharedPreferences_MyPreferences",
                Context.MODE_PRIVATE);

        prefs.getAll().keySet();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShiftViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_item_shift, parent, false);
            holder = new ShiftViewHolder();

            holder.date = (TextView) convertView.findViewById(R.id.adapter_item_shift_date);
            holder.taxis = (TextView) convertView.findViewById(R.id.adapter_item_shift_taxis);

            convertView.setTag(holder);
        } else {
            holder = (ShiftViewHolder) convertView.getTag();
        }

        ShiftRecord record = shifts.get(position);

        // The shift_description string gets three arguments: the start day.month, the start time
        // and the end time. A shift running from 22:00 to 06:00 shows the start day with "22:00"
        // and "06:00"; the end day is not shown.
        holder.date.setText(String.format(context.getString(R.string.shift_description),
                new SimpleDateFormat("dd.MM").format(record.startTime),
                new SimpleDateFormat("HH:mm").format(record.startTime),
                new SimpleDateFormat("HH:mm").format(record.endTime)));

        // The shift_taxis string gets stopCount first and rideCount second.
        holder.taxis.setText(String.format(context.getString(R.string.shift_taxis),
                record.stopCount, record.rideCount));

        // Closed takes precedence. For an open shift, equal counts count as occupied: 3 rides
        // against 5 stops, or 5 against 5, use ShiftOccupied, while 6 rides against 5 stops use
        // MediumText.
        if (record.closed) {
            // A style is applied on every bind, so a recycled row never keeps the previous row's
            // appearance.
            holder.date.setTextAppearance(context, R.style.MyShift);
            holder.taxis.setTextAppearance(context, R.style.MyShift);
        } else if (record.rideCount <= record.stopCount) {
            holder.date.setTextAppearance(context, R.style.ShiftOccupied);
            holder.taxis.setTextAppearance(context, R.style.ShiftOccupied);
        } else {
            holder.date.setTextAppearance(context, R.style.MediumText);
            holder.taxis.setTextAppearance(context, R.style.MediumText);
        }

        return convertView;
    }

    static class ShiftViewHolder {
        TextView date;
        TextView taxis;
    }

}
