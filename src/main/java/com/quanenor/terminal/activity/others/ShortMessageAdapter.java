/*
 * Shows CodeEntry items and filters them by the start of their numeric code. It keeps two copies
 * of the input list: originalItems is the full set the filter searches, and items is the visible
 * list. getCount, getItem and getView read items, and publishResults replaces its contents. Both
 * copies come from ArrayList.clone, so changes to the caller's list later do not affect the
 * adapter.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.CodeEntry;

import java.util.ArrayList;

public class ShortMessageAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final Filter filter;
    /**
     * Not modified after construction, so each filter run searches the full set.
     */
    private final ArrayList<CodeEntry> originalItems;
    private final ArrayList<CodeEntry> items;

    public ShortMessageAdapter(Context context, ArrayList<CodeEntry> items) {
        super();

        this.context = context;
        // The clone is shallow: the CodeEntry objects are shared with the caller, but the list
        // structure is not.
        this.originalItems = (ArrayList<CodeEntry>) items.clone();
        this.items = (ArrayList<CodeEntry>) items.clone();

        filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // items is cleared and refilled in place, and the change is then reported so the
                // view redraws.
                ShortMessageAdapter.this.items.clear();
                ArrayList<CodeEntry> filterList = (ArrayList<CodeEntry>) results.values;
                ShortMessageAdapter.this.items.addAll(filterList);

                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<CodeEntry> filterList = new ArrayList<CodeEntry>();

                // The constraint must be non-null. An empty query matches every entry, since every
                // string starts with the empty string.
                String query = constraint.toString();

                for (int i = 0; i < originalItems.size(); i++) {
                    CodeEntry entry = originalItems.get(i);
                    // Matching compares the decimal code as text: query "12" matches codes 12, 120
                    // and 1234, but not 312.
                    if (Integer.toString(entry.code).startsWith(query.toString())) {
                        filterList.add(entry);
                    }
                }
                results.count = filterList.size();
                results.values = filterList;

                return results;
            }

        };

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever filtering changes the visible list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShortMessageViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_item_short_message, parent, false);

            holder = new ShortMessageViewHolder();
            holder.code = (TextView) convertView.findViewById(R.id.adapter_item_short_message_code);
            holder.content = (TextView) convertView.findViewById(R.id.adapter_item_short_message_content);

            convertView.setTag(holder);
        } else {
            holder = (ShortMessageViewHolder) convertView.getTag();
        }

        // The code is shown as its decimal string; the name is shown beside it.
        holder.code.setText(Integer.toString(items.get(position).code));
        holder.content.setText(items.get(position).name);

        return convertView;
    }

    static class ShortMessageViewHolder {
        TextView code;
        TextView content;
    }
}
