/*
 * Shows one order address with its comment below, hiding the comment line when it is empty. The
 * address can be switched between two text sizes, and setViaSimpleType replaces the shown address
 * and refreshes both lines.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.OrderAddressType;

public class ViaSimpleView extends LinearLayout {

    /**
     * Not final so setViaSimpleType can replace it; updateTexts always reads the current value.
     */
    private OrderAddressType addressType;
    private final TextView addressView;
    private final TextView commentView;

    public ViaSimpleView(Context context, OrderAddressType addressType) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.via_simple, this, true);
        this.addressType = addressType;

        addressView = (TextView) findViewById(R.id.via_simple_address_tv);
        commentView = (TextView) findViewById(R.id.via_simple_comment_tv);

        // Texts are filled only after both views have been looked up.
        updateTexts();
    }

    private void updateTexts() {
        addressView.setText(addressType.getDisplayAddress());
        commentView.setText(addressType.comment);
        // comment must be non-null since isEmpty is called on it; an empty comment hides the line
        // so no blank gap remains.
        commentView.setVisibility(addressType.comment.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * true selects monster_text_size and false selects huge_text_size, both applied in pixels to
     * the address only; the comment keeps its layout size.
     */
    public void setLargeText(boolean large) {

        if (large) {
            addressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.monster_text_size));
        } else {
            addressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.huge_text_size));
        }

    }

    /**
     * Rebinding here lets one view be reused for a different address without inflating again.
     */
    public void setViaSimpleType(OrderAddressType viaType) {
        this.addressType = viaType;
        updateTexts();
    }

}
