/*
 * Lists info log entries with their time as HH:mm and their text, colouring both lines with
 * panic_log for panic entries and text_a otherwise. The row layout is the resource id given to the
 * constructor, which must contain adapter_item_logs_date and adapter_item_logs_body; rows are
 * recycled through a ViewHolder kept in the view tag.
 */
package com.quanenor.terminal.activity.others;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.InfoLogType;

import java.text.SimpleDateFormat;
import java.util.List;

public class InfoLogAdapter extends ArrayAdapter<InfoLogType> {

    /**
     * Layout id kept so getView inflates the same layout the superclass was given.
     */
    private final int resource;

    /* Class to recycle views when scrolling up and down */
    static class ViewHolder {
        TextView date;
        TextView body;
    }

    public InfoLogAdapter(Context context, int resource, List<InfoLogType> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            // The adapter's context is cast to Activity, so it must be built with an Activity
            // context or this cast throws ClassCastException.
            final LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(this.resource, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.date = (TextView) convertView.findViewById(R.id.adapter_item_logs_date);
            viewHolder.body = (TextView) convertView.findViewById(R.id.adapter_item_logs_body);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        final InfoLogType item = getItem(position);

        // SimpleDateFormat.format accepts a Date or a Number of milliseconds, so timestamp must be
        // one of these; the time is shown in the device's default time zone.
        final SimpleDateFormat s = new SimpleDateFormat("HH:mm");

        viewHolder.date.setText(s.format(item.timestamp));
        viewHolder.body.setText(item.text);

        // type 3 marks panic entries
        if (item.type == 3) {
            viewHolder.date.setTextColor(getContext().getResources().getColor(R.color.panic_log));
            viewHolder.body.setTextColor(getContext().getResources().getColor(R.color.panic_log));
        } else {
            // This branch resets the color because a recycled row may still carry panic_log from
            // an earlier entry.
            viewHolder.date.setTextColor(getContext().getResources().getColor(R.color.text_a));
            viewHolder.body.setTextColor(getContext().getResources().getColor(R.color.text_a));
        }

        return convertView;
    }
}
