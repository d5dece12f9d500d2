/*
 * List adapter for a message thread. Each row layout holds both an incoming and an outgoing block,
 * and the message's direction decides which block is filled and shown. Row views are recycled
 * through a view holder, so each bind sets the visibility of both blocks explicitly. Dates are
 * shown in relative form through the shared date utility.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.database.Message;
import com.quanenor.terminal.util.DateUtils;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter<Message> {

    private final Context context;
    /**
     * The same list reference given to the base adapter; rows are read from this field by
     * position.
     */
    private final ArrayList<Message> messages;

    public MessageAdapter(final Context context, final ArrayList<Message> messages) {
        super(context, R.layout.adapter_item_message, messages);

        this.context = context;
        this.messages = messages;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Views holder for view caching
        ViewHolder holder;

        // If there is no view to reuse
        if(convertView == null) {
            // Inflate a new one
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.adapter_item_message, parent, false);

            holder = new ViewHolder();
            holder.incomingContent = (TextView)convertView.findViewById(R.id.adapter_item_message_incoming_content);
            holder.incomingDate = (TextView)convertView.findViewById(R.id.adapter_item_message_incoming_date);
            holder.incomingLayout = convertView.findViewById(R.id.adapter_item_message_incoming);

            holder.outgoingContent = (TextView)convertView.findViewById(R.id.adapter_item_message_outgoing_content);
            holder.outgoingDate = (TextView)convertView.findViewById(R.id.adapter_item_message_outgoing_date);
            holder.outgoingLayout = convertView.findViewById(R.id.adapter_item_message_outgoing);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Only the visible block's texts are set. The hidden block may keep text from an earlier
        // message, which does not show while it is gone.
        if(messages.get(position).getIncoming()) {
            holder.incomingContent.setText(messages.get(position).getContent());
            holder.incomingDate.setText(DateUtils.formatRelativeDateTime(getContext(), messages.get(position).getDate()));

            holder.incomingLayout.setVisibility(View.VISIBLE);
            // Hiding the other block is needed because a recycled row may last have shown the
            // opposite direction.
            holder.outgoingLayout.setVisibility(View.GONE);
        } else {
            holder.outgoingContent.setText(messages.get(position).getContent());
            holder.outgoingDate.setText(DateUtils.formatRelativeDateTime(getContext(), messages.get(position).getDate()));

            holder.outgoingLayout.setVisibility(View.VISIBLE);
            holder.incomingLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds both blocks of a row; it is filled once at inflation and reused on every bind.
     */
    static class ViewHolder {
        View incomingLayout;
        TextView incomingContent;
        TextView incomingDate;

        View outgoingLayout;
        TextView outgoingContent;
        TextView outgoingDate;
    }

}
