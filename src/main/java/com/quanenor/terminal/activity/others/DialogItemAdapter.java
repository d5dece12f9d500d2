/*
 * Binds DialogItem objects to rows of a layout chosen by the caller, which must contain the
 * dialog_item_text_view and dialog_item_image_view ids. Each row shows the item's name, limited to
 * its max lines, together with its icon. The row gets either a solid background in the item's
 * colour or the layout's original background.
 */
package com.quanenor.terminal.activity.others;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanenor.terminal.R;

import java.util.List;

public class DialogItemAdapter extends ArrayAdapter<DialogItem> {
    private final int layoutResId;

    public DialogItemAdapter(Context context, int layoutResId, List<DialogItem> items) {
        super(context, layoutResId, items);
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DialogItemViewHolder holder;
        if (convertView == null) {
            // The cast requires the adapter to be built with an Activity context; any other
            // Context throws ClassCastException here.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(layoutResId, parent,false);
            holder = new DialogItemViewHolder();
            holder.text = convertView.findViewById(R.id.dialog_item_text_view);
            holder.icon = convertView.findViewById(R.id.dialog_item_image_view);
            // The layout's original background is captured once, at inflation, so it can be
            // restored after another item has coloured this recycled row.
            holder.background = convertView.getBackground();
            convertView.setTag(holder);
        } else {
            holder = (DialogItemViewHolder) convertView.getTag();
        }

        DialogItem item = getItem(position);
        // Line limit, text and icon are set on every bind, because a recycled row still carries
        // the previous item's values.
        holder.text.setMaxLines(item.getMaxLines());
        holder.text.setText(item.getName());
        holder.icon.setImageDrawable(item.getIcon());
        // Only a non-zero colour is applied, matching the DialogItem default of 0; otherwise the
        // layout's own background is restored.
        if (item.getBackgroundColor() != 0) {
            convertView.setBackground(new ColorDrawable(item.getBackgroundColor()));
        } else {
            convertView.setBackground(holder.background);
        }
        return convertView;
    }

    static class DialogItemViewHolder {
        TextView text;
        ImageView icon;
        Drawable background;
    }
}
