/*
 * Shows one order's pickup time, optional comment and references, and a list of ViaView rows built
 * from its vias. bind stores the order, listener and editable flag, then redraws everything.
 * setSimpleMode must be called before bind to affect the rows, because the flag is read only while
 * they are built. Rows are sorted by via number and at most one is enabled. The start and finish
 * buttons follow the pick-up and drop-off state of the vias.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.ViaPassengerType;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderDetailsVia extends LinearLayout
{

    private final TextView pickupTimeText;
    private final TextView commentText;
    private final Button startButton;
    private final Button finishButton;
    private ViaActionListener listener;
    private final View ref1Container;
    private final View ref2Container;
    private final TextView ref1Text;
    private final TextView ref2Text;
    private boolean simpleMode = false;
    private OrderType order;
    private final LinearLayout viaContainer;
    private final ImageView passengersButton;
    private boolean editable;
    /**
     * Rows from the latest populateVias call, kept so setExpanded can reach them; cleared and
     * refilled together with viaContainer.
     */
    private final ArrayList<ViaView> viaItems = new ArrayList<>();

    public OrderDetailsVia(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.order_details_via, this, true);

        ref1Container = findViewById(R.id.order_details_via_ref1_container);
        ref2Container = findViewById(R.id.order_details_via_ref2_container);

        ref1Text = (TextView) findViewById(R.id.order_details_via_ref1_tv);
        ref2Text = (TextView) findViewById(R.id.order_details_via_ref2_tv);

        commentText = (TextView) findViewById(R.id.order_details_via_comment);
        pickupTimeText = (TextView) findViewById(R.id.order_details_via_pickup_time_tv);

        startButton = (Button) findViewById(R.id.order_details_via_start_btn);
        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null) listener.onStartClick(order);

            }
        });

        finishButton = (Button) findViewById(R.id.order_details_via_finish_btn);
        finishButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null) listener.onFinishClick(order);

            }
        });

        passengersButton = (ImageView) findViewById(R.id.order_details_via_passengers_btn);
        passengersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Needs bind to have run first, since order is read directly. With no passengers,
                // an error is shown through MyApplication and the listener is not called.
                if (order.viaPassengers.size() == 0)
                    MyApplication.getInstance().showErrorRes(R.string.no_passengers);
                else if (listener != null) listener.onPassengersClick(order);
            }
        });

        viaContainer = (LinearLayout) findViewById(R.id.order_details_via_container);
    }

    private void refreshViews()
    {
        // Each optional field below is hidden when null or empty, so nothing from a previously
        // bound order lingers.
        pickupTimeText.setText(DateUtils.formatRelativeDateTime(getContext(), order.pickupDate));

        if (order.addressComment != null && !order.addressComment.isEmpty())
        {
            commentText.setText(order.addressComment);
            commentText.setVisibility(View.VISIBLE);
        }
        else
            commentText.setVisibility(View.GONE);

        if (order.ref1 != null && !order.ref1.isEmpty())
        {
            ref1Text.setText(order.ref1);
            ref1Container.setVisibility(View.VISIBLE);

        }
        else
            ref1Container.setVisibility(View.GONE);

        if (order.ref2 != null && !order.ref2.isEmpty())
        {
            ref2Text.setText(order.ref2);
            ref2Container.setVisibility(View.VISIBLE);

        }
        else
            ref2Container.setVisibility(View.GONE);

        if (editable)
            passengersButton.setVisibility(View.VISIBLE);
        else
            passengersButton.setVisibility(View.GONE);

        populateVias(order.vias);
    }

    private void populateVias(List<ViaType> vias)
    {
        // Sorts order.vias itself, not a copy, so the order object sees the new sequence too;
        // numbers 3, 1, 2 become 1, 2, 3.
        Collections.sort(vias, new Comparator<ViaType>()
        {
            @Override
            public int compare(ViaType lhs, ViaType rhs)
            {
                return lhs.number - rhs.number;
            }
        });

        // One LayoutParams instance with a bottom margin is shared by every row except the last,
        // so no gap trails the list.
        LinearLayout.LayoutParams spacer = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_medium);
        spacer.setMargins(0, 0, 0, margin);

        viaContainer.removeAllViews();
        viaItems.clear();

        int viaNumber = 1;
        boolean canPickUp = true;
        boolean canDropOff = true;

        // canPickUp stays true only if no via reports isPickUp. canDropOff turns false only for a
        // via that reports isDropOff but not isPickUp, because the else-if skips the second check
        // for pick-up vias.
        for (ViaType via : vias)
        {
            if (via.isPickUp()) canPickUp = false;
            else if (via.isDropOff()) canDropOff = false;
        }

        // Only the first matching via gets marked
        boolean activeFound = canPickUp;

        for (ViaType via : vias)
        {

            // While canPickUp is true, activeFound starts true and no row is enabled. Otherwise
            // only the first via in sorted order without a valid date is enabled: if via 1 is a
            // dated pick-up and vias 2 and 3 are undated, only via 2 is enabled.
            boolean enabled = false;
            if (!activeFound && (canPickUp || !via.hasValidDate()))
            {
                activeFound = true;
                enabled = true;
            }

            ViaView viaItem = new ViaView(getContext());
            viaItem.setSimpleMode(simpleMode);
            viaItem.setSequence(via.number);
            viaItem.bind(order, via, editable, enabled, listener);
            // viaNumber counts rows from 1, so with three vias rows 1 and 2 get the margin and row
            // 3 does not.
            if (viaNumber < vias.size()) viaItem.setLayoutParams(spacer);

            viaContainer.addView(viaItem);
            viaItems.add(viaItem);
            viaNumber++;
        }

        // Start shows only when no via is a pick-up, and finish only when no drop-off was found;
        // both also need editable.
        startButton.setVisibility(canPickUp && editable ? View.VISIBLE : View.GONE);
        finishButton.setVisibility(canDropOff && editable ? View.VISIBLE : View.GONE);
        // Finish is enabled only when a pick-up via exists and no row was enabled, that is, when
        // every via has a valid date; a single undated via keeps it disabled.
        finishButton.setEnabled(!canPickUp && !activeFound);
    }

    public void bind(OrderType order, ViaActionListener listener, boolean editable)
    {
        this.order = order;
        this.editable = editable;
        this.listener = listener;

        refreshViews();
    }

    public void setSimpleMode(boolean simple)
    {
        // Only stored here; it takes effect at the next bind.
        simpleMode = simple;
    }

    public void setReadOnly(boolean readOnly)
    {
    }

    /**
     * Reaches only the ViaViews built by the latest populateVias call.
     */
    public void setExpanded(boolean expanded)
    {
        for (ViaView item : viaItems)
            item.setLargeText(expanded);
    }

    public interface ViaActionListener
    {
        void onViaSelected(OrderType order, ViaType via);

        void onPassengersClick(OrderType order);

        void onViaStatusChanged(ViaType via);

        void onStartClick(OrderType order);

        void onLocationReported(double reportLatitude, double reportLongitude);

        void onPassengerRemoved(OrderType order, ViaPassengerType passenger);

        void onPassengerSelected(ViaPassengerType passenger);

        void onFinishClick(OrderType order);

        void onPassengerAction(OrderType order, ViaPassengerType passenger);

        void onViaChanged(OrderType order, ViaType viaCard);
    }
}
