/*
 * A ListView that sets its own height to the total height of all its rows, capped at maxHeight.
 * onDraw recalculates the height whenever the item count has changed since the last draw.
 */
package com.quanenor.terminal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ExpandedListView extends ListView {
    private int lastItemCount = 0;
    private int maxHeight = 2000;

    boolean maxHeightLocked;

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates every row through the adapter without a recycled view and measures it
     * unconstrained. An adapter and layout params must already be set.
     */
    public void updateHeight() {
        ViewGroup.LayoutParams params;
        ListAdapter adapter = getAdapter();
        int listHeight = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, this);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            listHeight += listItem.getMeasuredHeight();
        }

        // Extra slack added when the list is not empty
        listHeight += (adapter.getCount() > 0) ? (adapter.getCount() + 10) : 0;
        // Adds the dividers between rows. For example, 3 rows of 50 with a divider of 2 give 150 +
        // 13 slack + 4 = 167.
        listHeight += (adapter.getCount() > 0) ? (getDividerHeight() * (adapter.getCount() - 1)) : 0;
        if (listHeight > maxHeight) {
            listHeight = maxHeight;
        }
        params = getLayoutParams();
        params.height = listHeight;
        setLayoutParams(params);
        requestLayout();
    }

    protected void onDraw(Canvas canvas) {
        // Recalculates only when the count changes, so rows that change height while the count
        // stays the same are not re-measured.
        if (getCount() != lastItemCount) {
            lastItemCount = getCount();
            updateHeight();
        }
        super.onDraw(canvas);
    }

    public void setMaxHeight(int maxHeight) {
        // Only the first call takes effect; every later call is ignored.
        if (maxHeightLocked) {
            return;
        }

        this.maxHeight = maxHeight;
        this.maxHeightLocked = true;
    }
}
