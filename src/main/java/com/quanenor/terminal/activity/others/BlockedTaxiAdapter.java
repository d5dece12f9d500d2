/*
 * Lists blocked taxis by display name, with an optional blocked-since time and an optional note.
 * Each optional field is controlled by its own TerminalSettings flag. Hidden fields are set to
 * GONE, so the row collapses around them.
 */
package com.quanenor.terminal.activity.others;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.BlockedTaxiType;
import com.quanenor.terminal.util.TerminalSettings;

import java.text.SimpleDateFormat;
import java.util.List;

public class BlockedTaxiAdapter  extends ArrayAdapter<BlockedTaxiType> {

    /**
     * Child views of one row, cached in the row's tag.
     */
    static class BlockedTaxiViewHolder {
        TextView taxiId;
        TextView blockadeEndDate;
        TextView blockadeDescription;
    }

    public BlockedTaxiAdapter(Context context, List<BlockedTaxiType> blockedTaxis) {
        super(context, R.layout.adapter_item_blocked_taxi, blockedTaxis);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BlockedTaxiAdapter.BlockedTaxiViewHolder holder;
        if (convertView == null) {
            // Inflation goes through the context cast to Activity, so the adapter must be built
            // with an Activity context.
            Activity activity = (Activity) getContext();
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_item_blocked_taxi,
                    parent, false);
            holder = new BlockedTaxiAdapter.BlockedTaxiViewHolder();

            holder.taxiId = (TextView) convertView.findViewById(R.id.adapter_item_blocked_taxi_taxi_id);
            holder.blockadeEndDate = (TextView) convertView.findViewById(R.id.adapter_item_blocked_taxi_blockade_end_date);
            holder.blockadeDescription = (TextView) convertView.findViewById(R.id.adapter_item_blocked_taxi_blockade_description);

            convertView.setTag(holder);
        } else {
            holder = (BlockedTaxiViewHolder) convertView.getTag();
        }

        BlockedTaxiType blockedTaxiInfo = getItem(position);

        holder.taxiId.setText(blockedTaxiInfo.getDisplayName());
        // The text shown comes from blockedSince, formatted as day.month.year, hour:minute.
        if (TerminalSettings.isTaxiBlockadeEndDateShown()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm");

            holder.blockadeEndDate.setText(sdf.format(blockedTaxiInfo.blockedSince));
            // Visibility is set in both branches because a recycled row may still carry the state
            // of the row it showed before.
            holder.blockadeEndDate.setVisibility(View.VISIBLE);
        } else {
            holder.blockadeEndDate.setVisibility(View.GONE);
        }
        // The note is shown only when its setting is on and the note is not empty. The note must
        // be non-null, since equals is called on it.
        if (TerminalSettings.isTaxiBlockadeDescriptionShown() &&
                !blockedTaxiInfo.note.equals("")) {
            holder.blockadeDescription.setText(blockedTaxiInfo.note);
            holder.blockadeDescription.setVisibility(View.VISIBLE);
        } else {
            holder.blockadeDescription.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // This makes the list non-clickable
        return false;
    }
}
