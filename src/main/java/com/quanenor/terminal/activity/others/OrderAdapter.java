/*
 * Renders orders as rows, one per OrderType, and decides which rows can be tapped. Settings from
 * AppPreferences and TerminalSettings decide how much of each order is shown: address detail,
 * preference text, which time, a voucher marker and the distance from the current location in
 * TaxiState. The stored preference keys are read once in the constructor and reused for every row,
 * so later changes are seen only by a new adapter. Orders that do not match those keys show an
 * important-note view. SimpleOrderAdapter reuses context, orders and selectedPreferences from this
 * class.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.DistanceFormatter;
import com.quanenor.terminal.util.TerminalSettings;

import java.util.Date;
import java.util.List;
import java.util.Set;

import app.session.TaxiState;

public class OrderAdapter extends ArrayAdapter<OrderType> {
    protected final Context context;
    protected final List<OrderType> orders;
    /**
     * Keys from AppPreferences.getMyPreferenceKeys(), checked by matchesPreferences for every row
     * here and in SimpleOrderAdapter.
     */
    protected Set<String> selectedPreferences = null;

    public OrderAdapter(final Context context, final List<OrderType> orders) {
        super(context, R.layout.adapter_item_term_order, orders);
        this.context = context;
        this.orders = orders;
        selectedPreferences = AppPreferences.getMyPreferenceKeys();
    }

    @Override
    public boolean isEnabled(int position) {
        // A row is tappable only when details are shown, area-only mode is off and the order lies
        // outside the reserved window; a position past the list end returns false instead of
        // throwing.
        return AppPreferences.isShowTermOrderDetails() &&
                !AppPreferences.isShowOnlyAreaIDInTermOrders() &&
                (position < orders.size() && !TerminalSettings.isOrderWithinReservedWindow(orders.get(position)));
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final OrderViewHolder holder;

        if (rowView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_item_term_order, parent, false);
            holder = new OrderViewHolder();
            holder.root = rowView.findViewById(R.id.adapter_item_term_order);
            holder.address = rowView.findViewById(R.id.adapter_item_term_order_address);
            holder.preferences = rowView.findViewById(R.id.adapter_item_term_order_preferences);
            holder.distance = rowView.findViewById(R.id.adapter_item_term_order_distance);
            holder.time = rowView.findViewById(R.id.adapter_item_term_order_time);
            holder.voucher = rowView.findViewById(R.id.adapter_item_term_order_voucher);
            holder.importantNote = rowView.findViewById(R.id.adapter_item_term_order_important_note);
            rowView.setTag(holder);
        } else {
            holder = (OrderViewHolder) rowView.getTag();
        }

        final OrderType order = orders.get(position);
        boolean showFullAddress = AppPreferences.isShowFullAddressInTermOrders();
        boolean showOnlyAreaId = AppPreferences.isShowOnlyAreaIDInTermOrders();

        // The match result drives two things below: the flag passed to getPreferencesText and
        // whether the important note is visible.
        boolean isFiltered = order.matchesPreferences(selectedPreferences, true);
        boolean isWithinWindow = TerminalSettings.isOrderWithinReservedWindow(order);

        // Address detail by case: inside the reserved window or in area-only mode only the from
        // name is shown; otherwise the full address or the full description is shown, depending on
        // the full-address setting.
        String addressString = (isWithinWindow || showOnlyAreaId ? order.getFromName() : (showFullAddress ? order.getFromFullAddress() : order.getFromFullDescription()));
        holder.address.setText(addressString);

        if (AppPreferences.isShowTermOrderDetails()) {
            holder.preferences.setText(order.getPreferencesText(!isFiltered));
            holder.preferences.setVisibility(View.VISIBLE);
        } else {
            holder.preferences.setText("");
            holder.preferences.setVisibility(View.GONE);
        }

        // Inside the window the earlier of two moments is shown. One is pickup minus the extra
        // overhead, which is stored in minutes, hence the factor 60; the other is pickup minus
        // waitTime in seconds. Example: pickup 12:00, overhead 15 and waitTime 600 give 11:45 and
        // 11:50, so 11:45 is shown.
        if (isWithinWindow) {
            Date showDate = DateUtils.subtractSeconds(order.pickupDate, AppPreferences.getExtraOverheadTimeForShowTermOrder() * 60);
            Date activationDate = DateUtils.subtractSeconds(order.pickupDate, order.waitTime);
            if (showDate.before(activationDate)) {
                holder.time.setText(DateUtils.formatRelativeDateTime(getContext(), showDate));
            } else {
                holder.time.setText(DateUtils.formatRelativeDateTime(getContext(), activationDate));
            }
        } else if (AppPreferences.isShowTermOrderActivateTime()) {
            holder.time.setText(DateUtils.formatRelativeDateTime(getContext(), DateUtils.subtractSeconds(order.pickupDate, order.waitTime)));
        } else {
            holder.time.setText(DateUtils.formatRelativeDateTime(getContext(), order.pickupDate));
        }

        // The marker needs the terminal setting plus at least one of: a positive invoiceId, a
        // non-empty qrcode or paymentMethod 2. qrcode must not be null here.
        boolean showVou = ((order.invoiceId > 0 || !order.qrcode.equals("") || order.paymentMethod == 2) && TerminalSettings.isVoucherInTerminalInTermShown());
        holder.voucher.setVisibility(showVou ? View.VISIBLE : View.GONE);

        final TaxiState taxiState = TaxiState.instance;
        // Without a location, or with the setting off, the distance view is emptied and hidden, so
        // a recycled row does not keep an old distance.
        if (taxiState.getLocation() != null && TerminalSettings.isDistanceToOrderShown()) {
            // Only latitude and longitude are used by distanceTo, which returns metres; the
            // provider name is irrelevant.
            final Location from = new Location("");
            from.setLatitude(order.from.lat);
            from.setLongitude(order.from.lng);
            float distanceMeters = from.distanceTo(taxiState.getLocation());
            holder.distance.setText(DistanceFormatter.formatDistance(getContext(), distanceMeters));
            holder.distance.setVisibility(View.VISIBLE);
        } else {
            holder.distance.setText("");
            holder.distance.setVisibility(View.GONE);
        }

        // Runs after the details branch, so even with details on, an empty preference text hides
        // the view.
        if (holder.preferences.getText().toString().equals("")) {
            holder.preferences.setVisibility(View.GONE);
        } else {
            holder.preferences.setVisibility(View.VISIBLE);
        }

        if (isFiltered) {
            holder.importantNote.setVisibility(View.GONE);
        } else {
            holder.importantNote.setVisibility(View.VISIBLE);
        }

        return rowView;

    }

    /**
     * Caches row views so recycled rows skip findViewById.
     */
    static class OrderViewHolder {
        View root;
        TextView address;
        TextView preferences;
        TextView distance;
        TextView time;
        TextView voucher;
        TextView importantNote;
    }
}
