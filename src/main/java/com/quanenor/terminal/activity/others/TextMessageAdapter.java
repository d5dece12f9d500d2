/*
 * Displays text messages as rows with the body and a relative date, read by position from the
 * ArrayList passed in. Each message's visible flag picks the colour of both texts: colour a when
 * true, text_a when false.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.util.DateUtils;

import java.util.ArrayList;

public class TextMessageAdapter extends ArrayAdapter<TextMessageType> {
    private final Context context;
    private final ArrayList<TextMessageType> messages;

    public TextMessageAdapter(final Context context, final ArrayList<TextMessageType> messages) {
        super(context, R.layout.adapter_item_dashboard, messages);
        this.context = context;
        this.messages = messages;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final TextMessageViewHolder holder;

        // A fresh row is inflated and its views cached in a tagged holder; recycled rows reuse the
        // holder.
        if (rowView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_item_dashboard, parent, false);
            holder = new TextMessageViewHolder();
            holder.date = rowView.findViewById(R.id.adapter_item_dashboard_date);
            holder.body = rowView.findViewById(R.id.adapter_item_dashboard_body);
            holder.root = rowView.findViewById(R.id.adapter_item_dashboard);
            rowView.setTag(holder);
        } else {
            holder = (TextMessageViewHolder) rowView.getTag();
        }

        final TextMessageType message = messages.get(position);

        holder.body.setText(message.text);
        // Both colours are set on every bind, so a recycled row never keeps the colour of a
        // message whose visible flag differed.
        holder.body.setTextColor(message.visible ? getContext().getResources().getColor(R.color.a) : getContext().getResources().getColor(R.color.text_a));
        holder.date.setText(DateUtils.formatRelativeDateTime(getContext(), message.date));
        holder.date.setTextColor(message.visible ? getContext().getResources().getColor(R.color.a) : getContext().getResources().getColor(R.color.text_a));

        return rowView;
    }

    /**
     * Row views looked up once per inflated row.
     */
    static class TextMessageViewHolder {
        TextView date;
        TextView body;
        View root;
    }
}
