/*
 * Fills list rows from the adapter_item_via_passenger layout, one row per ViaPassengerType. Each
 * row turns the passenger's start and end place ids into the names of vias of the current
 * OrderType, plus an HH:mm time. The two buttons of a row hand that row's passenger to the
 * ViaPassengerListener, which decides how the getting-on or getting-off point is edited. The order
 * is only read while rows are drawn, so a new order from setOrderType shows once the adapter is
 * told its data changed.
 */
package com.quanenor.terminal.activity.others;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.ViaPassengerType;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Rows of the order's via passengers: name, the stop and time where each gets on and off, and
 * buttons that edit either one.
 */
public class ViaPassengerAdapter extends ArrayAdapter<ViaPassengerType> {

    /**
     * Receives the passenger whose row button was tapped; the adapter itself changes nothing about
     * the passenger.
     */
    public interface ViaPassengerListener {
        void onEnterEditClick(ViaPassengerType passenger);

        void onExitEditClick(ViaPassengerType passenger);
    }

    private final FragmentActivity activity;
    private final ViaPassengerListener listener;
    /**
     * Not final so that setOrderType can replace it; it may be null, and then every stop text
     * holds only the time.
     */
    private OrderType order;

    public ViaPassengerAdapter(FragmentActivity activity, ArrayList<ViaPassengerType> passengers, OrderType order, ViaPassengerListener listener) {
        super(activity, R.layout.adapter_item_via_passenger, passengers);
        this.activity = activity;
        this.order = order;
        this.listener = listener;
    }

    /**
     * The stop names are looked up in this order; rows are redrawn on the next notifyDataSetChanged.
     */
    public void setOrderType(OrderType order) {
        this.order = order;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as it is, but every text and click listener is set again
        // below, so nothing from the row's previous passenger remains.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_item_via_passenger, parent, false);
        }
        // The passenger is held in a final local so that the click listeners, created anew on each
        // draw, report the passenger now shown in this row. Times go to stopText only when
        // hasStartTime or hasEndTime reports them set; otherwise null is passed and only the stop
        // name is shown.
        final ViaPassengerType passenger = getItem(position);

        ((TextView) convertView.findViewById(R.id.adapter_item_via_passenger_name_tv)).setText(passenger.getName());
        ((TextView) convertView.findViewById(R.id.adapter_item_via_passenger_enter_tv)).setText(
                stopText(passenger.startPlaceId, passenger.hasStartTime() ? passenger.startTime : null));
        ((TextView) convertView.findViewById(R.id.adapter_item_via_passenger_exit_tv)).setText(
                stopText(passenger.endPlaceId, passenger.hasEndTime() ? passenger.endTime : null));

        ((Button) convertView.findViewById(R.id.adapter_item_via_passenger_enter_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the buttons do nothing.
                if (listener != null)
                    listener.onEnterEditClick(passenger);
            }
        });
        ((Button) convertView.findViewById(R.id.adapter_item_via_passenger_exit_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onExitEditClick(passenger);
            }
        });
        return convertView;
    }

    /**
     * "2. Station 14:05" for a known stop with a time; an unknown stop gives "" before the time.
     */
    private String stopText(long placeId, Date time) {
        // A null order, or an id that matches no via, gives an empty name. For example, no via and
        // a time of 14:05 gives " 14:05" with a leading space, and no via and no time gives an
        // empty string.
        ViaType via = order != null ? order.findViaById(placeId) : null;
        String text = via != null ? via.toString() : "";
        if (time != null)
            text += " " + DateUtils.formatDate(time, "HH:mm", null);
        return text;
    }
}
