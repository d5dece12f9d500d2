/*
 * Lists taxis as rows built from TaxiInfoType items. Both constructors start with no items, so
 * items arrive through the inherited ArrayAdapter methods. Each row shows a TaxiShortView badge
 * for the vehicle, a speed from the rating, a time string, and a description made of the distance
 * from the TaxiState location plus a stand name read from shared preferences. One AreaSwatch is
 * passed to every badge update until clear() replaces it. Selectability is a single flag covering
 * all rows.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.TaxiInfoType;
import com.quanenor.terminal.util.DistanceFormatter;
import com.quanenor.terminal.util.display.AreaSwatch;

import java.text.SimpleDateFormat;

import app.session.TaxiState;

public class TaxiAdapter extends ArrayAdapter<TaxiInfoType> {
    protected final Context context;
    /**
     * Shared by every TaxiShortView.update call; clear() replaces it so nothing carries over to
     * the next fill.
     */
    private AreaSwatch infoCache = new AreaSwatch();
    /**
     * Applies to all rows at once; changed by the two-argument constructor and setAreaEnabled.
     */
    protected boolean selectable = true;
    /**
     * When true, formatTime shows updatedAt instead of createdAt.
     */
    protected boolean useAlternateTime = false;

    public TaxiAdapter(final Context context) {
        super(context, R.layout.adapter_item_taxi);
        this.context = context;
    }

    public TaxiAdapter(final Context context, boolean selectable) {
        super(context, R.layout.adapter_item_taxi);
        this.context = context;
        this.selectable = selectable;
    }

    private String formatTime(final TaxiInfoType item) {
        // Group 6 vehicles show capacity followed by the short minutes suffix instead of a clock
        // time; every other group shows HH:mm of createdAt or updatedAt.
        if (item.vehicle.group == 6) {
            return item.capacity + context.getString(R.string.minsShortAppendix);
        } else {
            // Built on each call and formats in the device's default time zone.
            final SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
            return dateFormatter.format(useAlternateTime ? item.updatedAt : item.createdAt);
        }
    }

    /**
     * Returns this so the setter can be chained after construction.
     */
    public TaxiAdapter setUseAlternateTime(boolean useAlternateTime) {
        this.useAlternateTime = useAlternateTime;
        return this;
    }

    @Override
    public void clear() {
        super.clear();
        infoCache = new AreaSwatch();
    }

    @Override
    public boolean isEnabled(int position) {
        return selectable;
    }

    /**
     * Taxis of a disabled area are listed but cannot be selected.
     */
    public void setAreaEnabled(boolean enabled) {
        this.selectable = enabled;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final TaxiViewHolder holder;
        if (rowView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_item_taxi, parent, false);
            holder = new TaxiViewHolder();
            holder.shortView = rowView.findViewById(R.id.adapter_item_taxi_number);
            holder.time = rowView.findViewById(R.id.adapter_item_taxi_time);
            holder.speed = rowView.findViewById(R.id.adapter_item_taxi_speed);
            holder.distance = rowView.findViewById(R.id.adapter_item_taxi_distance);
            rowView.setTag(holder);
        } else {
            holder = (TaxiViewHolder) rowView.getTag();
        }

        final TaxiInfoType taxiInfo = getItem(position);
        final StringBuilder taxiDesc = new StringBuilder();
        holder.shortView.update(taxiInfo.vehicle.getNumberText(), taxiInfo.vehicle.sortOrder, taxiInfo.vehicle.alpha, taxiInfo.vehicle.group, taxiInfo.vehicle.hasSuffix, taxiInfo.vehicle.colorGreen, infoCache);
        holder.speed.setText(DistanceFormatter.formatSpeed(context, taxiInfo.rating));
        holder.time.setText(formatTime(taxiInfo));
        final TaxiState taxiState = TaxiState.instance;
        // A latitude or longitude of exactly 0.0 counts as no position, so no distance is added.
        if (taxiState.getLocation() != null && taxiInfo.latitude != 0.0 && taxiInfo.longitude != 0.0) {
            final Location pickupLocation = new Location("");
            pickupLocation.setLatitude(taxiInfo.latitude);
            pickupLocation.setLongitude(taxiInfo.longitude);
            float distanceMeters = pickupLocation.distanceTo(taxiState.getLocation());
            taxiDesc.append(DistanceFormatter.formatDistance(context, distanceMeters));
        }
        // 65535 means no stand
        if (taxiInfo.vehicle.colorGreen != 65535) {
            // The separator is added only after a distance, giving "distance, stand" or just the
            // stand.
            if (taxiDesc.length() > 0) taxiDesc.append(", ");
            // Stand names come from the SharedPreferences_StandIdToName file, keyed by the stand
            // id as a decimal string; an id absent there shows the stand_unknown text.
            final SharedPreferences sharedPref = context.getSharedPreferences(
                    "SharedPreferences_StandIdToName", Context.MODE_PRIVATE);
            taxiDesc.append(sharedPref.getString(
                    Integer.toString(taxiInfo.vehicle.colorGreen), context.getString(R.string.stand_unknown)));
        }
        // Always set, even when empty, so a recycled row drops the previous taxi's description.
        holder.distance.setText(taxiDesc.toString());

        return rowView;
    }

    static class TaxiViewHolder {
        TaxiShortView shortView;
        TextView time;
        TextView speed;
        TextView distance;
    }
}
