/*
 * List adapter that shows the value string of each key-value pair as one row, recycling row views
 * through a view holder stored in the view tag.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.KeyValue;

import java.util.ArrayList;

public class AreaNameAdapter extends ArrayAdapter<KeyValue> {

    private final Context context;

    public AreaNameAdapter(final Context context, final ArrayList<KeyValue> names) {
        super(context, R.layout.adapter_item_area_name, names);

        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Views holder for view caching
        ViewHolder holder;

        // If there is no view to reuse
        if(convertView == null) {
            // Inflate a new one
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The parent supplies layout parameters only; the row is not attached here, because
            // the list attaches the returned view itself.
            convertView = inflater.inflate(R.layout.adapter_item_area_name, parent, false);

            holder = new ViewHolder();
            holder.nameText = (TextView)convertView.findViewById(R.id.adapter_item_area_name_name);

            convertView.setTag(holder);
        } else {
            // A recycled row always carries the holder that was set when it was first inflated.
            holder = (ViewHolder)convertView.getTag();
        }

        KeyValue name = getItem(position);

        // Only the value is shown; the key is not displayed.
        holder.nameText.setText(name.value);

        return convertView;
    }

    static class ViewHolder {
        TextView nameText;
    }

}
