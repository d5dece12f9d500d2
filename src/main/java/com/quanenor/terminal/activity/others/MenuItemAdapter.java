/*
 * Binds MenuItem entries to cells of the given layout, showing title and icon and optionally a
 * solid background color. On first inflation the layout's background is saved in the ViewHolder as
 * a constant state, so a recycled cell that got a color for one item can be restored to the
 * original background for the next.
 */
package com.quanenor.terminal.activity.others;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanenor.terminal.R;

import java.util.List;

public class MenuItemAdapter extends ArrayAdapter<MenuItem> {

    private final int layoutResource;

    static class ViewHolder {
        TextView text;
        ImageView image;
        Drawable.ConstantState background;
    }

    public MenuItemAdapter(Context context, int resource, List<MenuItem> objects) {
        super(context, resource, objects);
        layoutResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            // Needs an Activity context; with any other context the cast throws.
            final LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(layoutResource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.menu_item_text_view);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.menu_item_image_view);
            final Drawable background = convertView.getBackground();
            // A ConstantState is stored instead of the Drawable so each restore builds a new
            // drawable through newDrawable rather than reusing one instance.
            viewHolder.background = background != null ? background.getConstantState() : null;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        final MenuItem item = getItem(position);

        viewHolder.text.setText(item.getTitle());
        viewHolder.image.setImageDrawable(item.getIcon());

        // Zero restores the layout's own background, so a color is applied only for items that set one.
        if (item.getColor() != 0) {
            convertView.setBackgroundColor(item.getColor());
        } else {
            convertView.setBackgroundDrawable(viewHolder.background != null ? viewHolder.background.newDrawable() : null);
        }

        return convertView;
    }
}
