/*
 * Shows one passenger inside a route-stop row: the name, a get-on or get-off icon when this stop
 * is the passenger's start or end place, and a phone icon. bind stores the stop, passenger,
 * editability and listener, then bindData refreshes the child views from them. The phone click
 * handler reads the stored passenger and listener at tap time, so it acts on the latest bind.
 */
package com.quanenor.terminal.activity.others;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.ViaPassengerType;
import com.quanenor.terminal.types.ViaType;

public class ViaPassengerView extends LinearLayout {
    private final TextView nameView;
    private final ImageView getOnIcon;
    private final ImageView getOffIcon;
    private final ImageView phoneIcon;

    private ViaType via;
    private ViaPassengerType passenger;
    private boolean editable;
    /**
     * Set by bind and null until then; a phone click before that does nothing.
     */
    private OrderDetailsVia.ViaActionListener listener;

    public ViaPassengerView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.via_passanger, this, true);

        this.nameView = findViewById(R.id.via_passenger_name_tv);
        this.getOnIcon = findViewById(R.id.via_passenger_get_on_disabled_iv);
        this.getOffIcon = findViewById(R.id.via_passenger_get_out_disabled_iv);
        this.phoneIcon = findViewById(R.id.via_passenger_phone_iv);

        // Registered once in the constructor. Because it reads the fields rather than capturing
        // values, rebinding the same view needs no new click listener.
        this.phoneIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPassengerSelected(passenger);
                }

            }
        });
    }

    private void bindData() {
        this.nameView.setText(passenger.getName());

        // Ids are compared with ==. If a passenger's start and end place are both this stop, only
        // the start branch runs and the get-off icon stays hidden.
        if (via.id == passenger.startPlaceId) {
            this.getOnIcon.setVisibility(VISIBLE);
            if (passenger.hasStartTime()) {
                // A recorded start time tints the get-on icon. A color of 0 is fully transparent,
                // so it clears any tint left on a reused view.
                this.getOnIcon.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.i));
            } else {
                this.getOnIcon.setBackgroundColor(0);
            }
            this.getOffIcon.setVisibility(GONE);
        } else if (via.id == passenger.endPlaceId) {
            this.getOnIcon.setVisibility(GONE);
            this.getOffIcon.setVisibility(VISIBLE);
            if (passenger.hasEndTime()) {
                this.getOffIcon.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.i));
            } else {
                this.getOffIcon.setBackgroundColor(0);
            }
        } else {
            this.getOnIcon.setVisibility(GONE);
            this.getOffIcon.setVisibility(GONE);
        }

        // The phone icon needs a non-null, non-empty number and an editable row. Otherwise it
        // becomes INVISIBLE, which still reserves its layout space, unlike GONE.
        if ((passenger.phone != null) && (!passenger.phone.isEmpty()) && editable) {
            this.phoneIcon.setVisibility(VISIBLE);
        } else {
            this.phoneIcon.setVisibility(INVISIBLE);
        }
    }

    /**
     * Must run before the view is shown, because bindData dereferences via and passenger straight
     * away.
     */
    public void bind(OrderType order, ViaType via, ViaPassengerType passenger, boolean editable, OrderDetailsVia.ViaActionListener listener) {
        this.via = via;
        this.passenger = passenger;
        this.editable = editable;
        this.listener = listener;
        bindData();
    }
}
