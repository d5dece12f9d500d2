/*
 * Renders one stop of an order's route: departure time, address and comment, a state label,
 * distance and planned-arrival figures, waiting counts, a status icon, action buttons and a nested
 * ViaPassengerView for each passenger who gets on or off here. The constructor inflates the layout
 * and wires the navigate, start-waiting, finish and edit buttons to the ViaActionListener. bind
 * stores order, via, flags and listener and at once runs bindData, which reads them and fans out
 * to the smaller bind methods. setSequence and setSimpleMode therefore take effect only if called
 * before bind. Behaviour splits on via.kind: 0 gets the full stop layout, 1 is labelled START and
 * any other value END.
 */
package com.quanenor.terminal.activity.others;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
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
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.DistanceFormatter;

import app.session.TaxiState;

import java.util.ArrayList;
import java.util.List;

public class ViaView extends LinearLayout {
    private final View viaBlock;
    private final TextView stateView;
    private final TextView timeView;
    private final TextView waitingTimeView;
    private final TextView driverWaitTimeView;
    private final View waitingTimeBlock;
    private final TextView distanceView;
    private final TextView estimatedDistanceView;
    private final View arrivedBlock;
    private final TextView arrivedDateView;
    private final TextView addressView;
    private final TextView addressCommentView;
    private final View buttonsBlock;
    private final View startEndButtonsBlock;
    private final ImageView startWaitingButton;
    private final ImageView finishButton;
    private final ImageView editButton;
    private final LinearLayout passengersBlock;
    private final ImageView highwayIcon;

    private OrderType order;
    private ViaType via;

    private boolean editable;
    /**
     * Used as the numerator of the state label for kind-0 stops. It stays 0 unless setSequence
     * runs before bind.
     */
    private int sequence = 0;
    /**
     * When true, the address comment is hidden even if the stop has one.
     */
    private boolean simpleMode = false;
    /**
     * Rebuilt on each bindPassengers call and kept in step with the children of passengersBlock.
     */
    private final ArrayList<ViaPassengerView> passengerViews = new ArrayList<>();
    /**
     * Combined with editable, this decides whether kind-0 stops show their button block.
     */
    private boolean buttonsEnabled = false;
    private OrderDetailsVia.ViaActionListener listener;

    public ViaView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.via, this, true);

        this.viaBlock = findViewById(R.id.via);
        this.stateView = findViewById(R.id.via_state);
        this.timeView = findViewById(R.id.via_time);
        this.waitingTimeBlock = findViewById(R.id.via_waiting_time_block);
        this.waitingTimeView = findViewById(R.id.via_waiting_time_tv);
        this.driverWaitTimeView = findViewById(R.id.via_driver_wait_time_tv);
        this.arrivedBlock = findViewById(R.id.via_arrived_block);
        this.distanceView = findViewById(R.id.via_distance_tv);
        this.estimatedDistanceView = findViewById(R.id.via_distance_estimated_tv);
        this.arrivedDateView = findViewById(R.id.via_arrived_date_tv);
        this.addressView = findViewById(R.id.via_address_tv);
        this.addressCommentView = findViewById(R.id.via_address_comment_tv);
        this.buttonsBlock = findViewById(R.id.via_buttons_block);
        this.startEndButtonsBlock = findViewById(R.id.via_start_end_buttons_block);
        this.passengersBlock = findViewById(R.id.via_passengers_block);
        this.highwayIcon = findViewById(R.id.via_highway_iv);
        ImageView button = findViewById(R.id.via_navigate_btn);
        // This handler and the ones below read order, via and listener at tap time, so they act on
        // the latest bind. bind must have run before any tap, because via is dereferenced here.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onLocationReported(via.latitude, via.longitude);
                }
            }
        });

        this.startWaitingButton = findViewById(R.id.via_start_waiting_btn);
        this.startWaitingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onViaStatusChanged(via);
                    // Refreshed after the listener returns, so the background reflects TaxiState
                    // as it stands after onViaStatusChanged.
                    updateStartWaitingButton();
                }
            }
        });

        this.finishButton = findViewById(R.id.via_finish_btn);
        this.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onViaSelected(order, via);
                }
            }
        });

        this.editButton = findViewById(R.id.via_edit_btn);
        // Checked only at construction. When the preference is set, the edit button stays hidden
        // for the life of this view, because bindData never changes its visibility.
        if (AppPreferences.isDisableViaEdit()) {
            this.editButton.setVisibility(GONE);
        }
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onViaChanged(order, via);
                }
            }
        });
    }

    private void bindData() {
        // When DateUtils.isValidDate rejects the departure date, the undefined-date string is
        // shown instead.
        if (DateUtils.isValidDate(via.departureDate)) {
            this.timeView.setText(DateUtils.formatRelativeDateTime(getContext(), via.departureDate));
        } else {
            this.timeView.setText(R.string.undefined_date);
        }
        // A targetLatitude of zero blanks the estimate. Any other value, negative included, is
        // multiplied by 1000 before formatting, so 3 is passed as 3000.
        if (via.targetLatitude != 0) {
            this.estimatedDistanceView.setText(DistanceFormatter.formatDistance(getContext(), via.targetLatitude * 1000));
        } else {
            this.estimatedDistanceView.setText("");
        }

        this.addressView.setText(via.getName());
        // The comment line appears only for a non-null, non-empty description outside simple mode.
        // Otherwise it is GONE and takes no space.
        if ((via.description != null) && (!via.description.isEmpty()) && !simpleMode) {
            this.addressCommentView.setText(via.description);
            this.addressCommentView.setVisibility(VISIBLE);
        } else {
            this.addressCommentView.setVisibility(GONE);
        }

        // Kind 0 shows its position as sequence/stop count, so sequence 2 with getStopCount() 5
        // gives "2/5". Its button block appears only when both editable and buttonsEnabled are
        // true. Other kinds hide that block and show the start/end block only when editable.
        if (via.kind == 0) {
            this.stateView.setText(sequence + "/" + order.getStopCount());
            updateStartWaitingButton();
            this.buttonsBlock.setVisibility(editable && buttonsEnabled ? VISIBLE : GONE);
            this.startEndButtonsBlock.setVisibility(GONE);
        } else {
            this.stateView.setText(via.kind == 1 ? R.string.START : R.string.END);
            this.buttonsBlock.setVisibility(GONE);
            this.startEndButtonsBlock.setVisibility(editable ? VISIBLE : GONE);
        }

        // Each helper writes only its own views, using the fields stored by bind, so all of them
        // rely on order and via being set first.
        bindHighwayIcon();
        bindWaitingTime();
        bindDistance();
        // Passes the whole order's passenger list; bindPassengers keeps only those whose start or
        // end place is this stop.
        bindPassengers(order.viaPassengers);
        bindBackground();
    }

    /**
     * There are three cases. Kind 2 with a positive targetLongitude shows only the distance. Kind
     * 0 with a positive targetLongitude or a valid plannedDate shows whichever of the two exists,
     * using INVISIBLE to keep the distance's space when it is missing. Anything else hides the
     * whole arrived block. Distances are scaled by 1000, as in bindData.
     */
    private void bindDistance() {
        if ((via.kind == 2) && (via.targetLongitude > 0)) {
            this.distanceView.setText(DistanceFormatter.formatDistance(getContext(), via.targetLongitude * 1000));
            this.distanceView.setVisibility(VISIBLE);
            this.arrivedDateView.setVisibility(GONE);
            this.arrivedBlock.setVisibility(VISIBLE);
        } else if ((via.kind == 0) && (via.targetLongitude > 0 || DateUtils.isValidDate(via.plannedDate))) {
            if (via.targetLongitude > 0) {
                this.distanceView.setText(DistanceFormatter.formatDistance(getContext(), via.targetLongitude * 1000));
                this.distanceView.setVisibility(VISIBLE);
            } else {
                this.distanceView.setVisibility(INVISIBLE);
            }
            if (DateUtils.isValidDate(via.plannedDate)) {
                this.arrivedDateView.setText(DateUtils.formatRelativeDateTime(getContext(), via.plannedDate));
                this.arrivedDateView.setVisibility(VISIBLE);
            } else {
                this.arrivedDateView.setVisibility(GONE);
            }
            this.arrivedBlock.setVisibility(VISIBLE);
        } else {
            this.distanceView.setVisibility(GONE);
            this.arrivedDateView.setVisibility(GONE);
            this.arrivedBlock.setVisibility(GONE);
        }
    }

    /**
     * Kind-0 stops use R.color.m only when they have a valid date and the row is editable, and
     * R.color.d otherwise. Every other kind uses R.color.m.
     */
    private void bindBackground() {
        if (via.kind == 0) {
            if (via.hasValidDate() && editable) {
                viaBlock.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.m));
            } else {
                viaBlock.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.d));
            }
        } else {
            viaBlock.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.m));
        }
    }

    /**
     * Only kind-0 stops show the icon, with the success background when via.confirmed is true and
     * the error background otherwise.
     */
    private void bindHighwayIcon() {
        if (via.kind == 0) {
            this.highwayIcon.setBackgroundResource(via.confirmed ? R.drawable.background_success : R.drawable.background_error);
            this.highwayIcon.setVisibility(VISIBLE);
        } else {
            this.highwayIcon.setVisibility(GONE);
        }
    }

    private void bindPassengers(List<ViaPassengerType> passengers) {

        // Stops of other kinds return before the old passenger views are removed, so the block is
        // only hidden, not emptied.
        if (via.kind != 0) {
            this.passengersBlock.setVisibility(GONE);
            return;
        }

        LayoutParams addPlaceViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addPlaceViewParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.margin_medium));
        boolean isPassengersExists = false;
        // Old children and the parallel list are cleared before rebuilding, so repeated binds do
        // not pile up duplicate passenger rows.
        this.passengersBlock.removeAllViews();
        this.passengerViews.clear();
        if (passengers.size() == 0) {
            this.passengersBlock.setVisibility(GONE);
        } else {
            // i counts only matched passengers but is compared with the size of the whole list. A
            // matched view gets the bottom margin while that count is still below the list size.
            // With 3 passengers of whom 2 match, both matched views get the margin. With 3 of 3
            // matching, the third gets none.
            int i = 1;
            for (ViaPassengerType passenger : passengers) {
                if ((passenger.startPlaceId == via.id) || (passenger.endPlaceId == via.id)) {
                    isPassengersExists = true;
                    ViaPassengerView passengerView = new ViaPassengerView(getContext());
                    passengerView.bind(order, via, passenger, editable, listener);
                    if (i < passengers.size()) {
                        passengerView.setLayoutParams(addPlaceViewParams);
                    }
                    this.passengersBlock.addView(passengerView);
                    passengerViews.add(passengerView);
                    i++;
                }
            }
            // The block is shown only if at least one passenger matched, so a non-empty list with
            // no match for this stop still hides it.
            this.passengersBlock.setVisibility(isPassengersExists ? VISIBLE : GONE);
        }
    }

    /**
     * Reads the global TaxiState: a recorded state for this stop gives the success background, and
     * none gives the plain one. Runs from bindData for kind-0 stops and after each start-waiting
     * click.
     */
    private void updateStartWaitingButton() {
        if (TaxiState.instance.findViaState(via) != null) {
            this.startWaitingButton.setBackgroundResource(R.drawable.success_selector);
        } else {
            this.startWaitingButton.setBackgroundResource(R.drawable.button_selector);
        }
    }

    /**
     * Only kind-0 stops with a positive passengerCount or luggageCount show the block. Each count
     * fills its own format string and line, and a count of zero or below hides just that line.
     * With passengerCount 2 and luggageCount 0, only the waiting-time line appears.
     */
    private void bindWaitingTime() {
        if ((via.kind == 0) && ((via.passengerCount > 0) || (via.luggageCount > 0))) {
            if (via.passengerCount > 0) {
                this.waitingTimeView.setText(String.format(getContext().getString(R.string.via_waiting_time), via.passengerCount));
                this.waitingTimeView.setVisibility(VISIBLE);
            } else {
                this.waitingTimeView.setVisibility(GONE);
            }
            if (via.luggageCount > 0) {
                this.driverWaitTimeView.setText(String.format(getContext().getString(R.string.via_driver_waited), via.luggageCount));
                this.driverWaitTimeView.setVisibility(VISIBLE);
            } else {
                this.driverWaitTimeView.setVisibility(GONE);
            }
            this.waitingTimeBlock.setVisibility(VISIBLE);
        } else {
            this.waitingTimeBlock.setVisibility(GONE);
        }
    }

    /**
     * Stores the arguments and redraws the whole view. Calling it again on the same view rebuilds
     * the passenger rows and refreshes every field.
     */
    public void bind(OrderType order, ViaType via, boolean editable, boolean buttonsEnabled, OrderDetailsVia.ViaActionListener listener) {
        this.order = order;
        this.via = via;
        this.editable = editable;
        this.buttonsEnabled = buttonsEnabled;
        this.listener = listener;
        bindData();
    }

    /**
     * Only stored here; it shows up on the next bind.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Only stored here; it affects the address comment on the next bind.
     */
    public void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
    }

    /**
     * Switches the address between the two sizes ViaSimpleView uses.
     */
    public void setLargeText(boolean large) {
        // The dimension is read as pixels and set with COMPLEX_UNIT_PX, so the size is not scaled
        // a second time.
        addressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(large ? R.dimen.monster_text_size : R.dimen.huge_text_size));
    }
}
