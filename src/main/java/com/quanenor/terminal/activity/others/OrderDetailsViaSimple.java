/*
 * Builds one ViaSimpleView per OrderAddressType inside an inflated container, ordered by sequence,
 * and keeps the same views in a list so their text size can be switched later. setViaSimpleTypes
 * rebuilds everything, and setItemsEnabled only touches the views from the latest rebuild.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.OrderAddressType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderDetailsViaSimple extends LinearLayout {

    /**
     * Child rows are added here rather than to this view itself, which holds the inflated layout.
     */
    private final LinearLayout container;
    private final ArrayList<ViaSimpleView> items = new ArrayList<ViaSimpleView>();

    public OrderDetailsViaSimple(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.order_details_via_simple, this, true);

        container = (LinearLayout) findViewById(R.id.order_details_via_simple_container);
    }

    private void populate(List<OrderAddressType> orderAddressTypeList) {

        // Sorts the caller's list in place by ascending sequence, so the caller sees the new
        // order; for example sequences 3, 1, 2 become 1, 2, 3.
        Collections.sort(orderAddressTypeList, new Comparator<OrderAddressType>() {
            @Override
            public int compare(OrderAddressType one, OrderAddressType other) {
                return one.sequence - other.sequence;
            }
        });

        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int marginSize = getResources().getDimensionPixelSize(R.dimen.margin_medium);
        childParams.setMargins(0, 0, 0, marginSize);
        // Clearing both the container and items keeps them in step, so a second call replaces the
        // rows instead of appending to them.
        container.removeAllViews();
        items.clear();

        for (OrderAddressType orderAddressType : orderAddressTypeList) {
            ViaSimpleView item = new ViaSimpleView(getContext(), orderAddressType);
            container.addView(item, childParams);
            items.add(item);
        }
    }

    /**
     * The flag goes to setLargeText of each row, and rows exist only after setViaSimpleTypes has
     * run.
     */
    public void setItemsEnabled(boolean value) {
        for (ViaSimpleView item : items)
            item.setLargeText(value);
    }

    public void setViaSimpleTypes(List<OrderAddressType> orderAddressTypeList) {
        populate(orderAddressTypeList);
    }
}
