/*
 * Shows strings as rows of a list dialog, inflating adapter_item_list_dialog and keeping the body
 * text view and its container in a ViewHolder stored in the view tag.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;

import java.util.ArrayList;

public class ListDialogAdapter extends ArrayAdapter<String> {

    private final Context context;
    /**
     * The same list handed to the superclass; getView reads rows from it by position.
     */
    private final ArrayList<String> items;

    /* Class to recycle views when scrolling up and down */
    static class ViewHolder {
        TextView text;
        View container;
    }

    public ListDialogAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.adapter_item_list_dialog, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Inflation and view lookup happen only for new rows; recycled rows take their holder from
        // the tag.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_item_list_dialog, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.adapter_item_list_dialog_body);
            viewHolder.container = convertView.findViewById(R.id.adapter_item_list_dialog);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // position indexes items directly rather than going through getItem.
        final String item = items.get(position);

        // Set on every bind so a recycled row never keeps an earlier string.
        viewHolder.text.setText(item);

        return convertView;
    }
}
