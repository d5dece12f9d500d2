/*
 * Shows a list of strings as large button rows, inflating adapter_item_linear_button_large and
 * keeping its single text view in a ViewHolder stored in the view tag.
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

import java.util.List;

public class LargeButtonAdapter extends ArrayAdapter<String> {

    /* Class to recycle views when scrolling up and down */
    static class ViewHolder {
        TextView text;
    }

    public LargeButtonAdapter(Context context, List<String> items) {
        super(context, R.layout.adapter_item_linear_button_large, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The item comes from ArrayAdapter.getItem, so it follows the adapter's current contents.
        final String item = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            // Needs an Activity context; with any other context the cast throws.
            final LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(R.layout.adapter_item_linear_button_large, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.adapter_item_linear_button_text_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        // Set on every bind, since a recycled view still shows the previous string.
        viewHolder.text.setText(item);

        return convertView;
    }
}
