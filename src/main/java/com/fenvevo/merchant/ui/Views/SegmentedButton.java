package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

/**
 * A row of mutually exclusive buttons. The click listener set on the group is called with the
 * button that was pressed, so its id tells which segment was chosen.
 */
public class SegmentedButton extends RadioGroup {

    private OnClickListener mOnClickListener;

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                check(v.getId());
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
            }
        });
    }
}
