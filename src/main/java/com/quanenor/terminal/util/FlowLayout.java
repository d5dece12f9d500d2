/*
 * Arranges its children left to right and starts a new line when the next child would pass the
 * available width, like words in a paragraph. onMeasure measures every visible child, computes the
 * wrapped height and saves a single line height in lineHeight. onLayout reuses that value for
 * every line, so layout relies on a measure pass having run first. Each child carries
 * FlowLayoutParams with its own horizontal and vertical spacing, which default to the spacing read
 * from the theme attributes.
 */
package com.quanenor.terminal.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.ids.ResourceIds;

public class FlowLayout extends ViewGroup {

    public static class FlowLayoutParams extends ViewGroup.LayoutParams {
        public final int horizontalSpacing;
        public final int verticalSpacing;

        /**
         *
         * @param horizontalSpacing Pixels between items, horizontally
         * @param verticalSpacing Pixels between items, vertically
         */
        public FlowLayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;

    /**
     * This one height is used for all lines: the largest child height plus vertical spacing seen
     * in the last measure pass.
     */
    private int lineHeight;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources.Theme theme = context.getTheme();

        // Indices 0 and 3 below are positions in ResourceIds.menuIds. A missing attribute falls
        // back to 1 pixel.
        final TypedArray a = theme.obtainStyledAttributes(attrs, ResourceIds.menuIds, 0, 0);

        try {
            horizontalSpacing = a.getDimensionPixelSize(0, 1);
            verticalSpacing = a.getDimensionPixelSize(3, 1);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other params makes addView convert them through generateLayoutParams, so the
        // casts in onLayout and onMeasure find FlowLayoutParams for children added that way.
        return p instanceof FlowLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams(horizontalSpacing, verticalSpacing);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Params of another type, from XML or addView, are replaced with this view's spacing.
        return new FlowLayoutParams(horizontalSpacing, verticalSpacing);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        final int width = r - l;
        int x = getPaddingLeft();
        int y = getPaddingTop();

        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            FlowLayoutParams flp = (FlowLayoutParams) child.getLayoutParams();

            // Wraps before placing the child: x resets to the left padding and y moves down by
            // lineHeight. The test uses the full width r - l, and a child wider than a line wraps
            // even when it comes first.
            if (x + childWidth > width) {
                x = getPaddingLeft();
                y += lineHeight;
            }

            child.layout(x, y, x + childWidth, y + childHeight);
            // Only horizontal spacing is added here, because vertical spacing is already counted
            // in lineHeight.
            x += childWidth + flp.horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = widthSize - getPaddingLeft() - getPaddingRight();
        int height = heightSize - getPaddingTop() - getPaddingBottom();

        final int count = getChildCount();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int maxHeight = 0;

        final int childHeightMeasureSpec;
        // Under AT_MOST, children get at most the available height; under EXACTLY or UNSPECIFIED
        // they may take any height.
        if (heightMode == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        for (int j = 0; j < count; ++j) {
            View child = getChildAt(j);
            if (child.getVisibility() == GONE) {
                continue;
            }

            FlowLayoutParams flp = (FlowLayoutParams) child.getLayoutParams();

            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);

            final int childWidth = child.getMeasuredWidth();
            // maxHeight is a running maximum over all children so far, not per line, so one tall
            // child raises the step for every later line.
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + flp.verticalSpacing);

            // Example with no padding: content width 100, children 40 wide and 20 high, spacing 10
            // and 5. x goes 0, 50, 100; the third child fails 100 + 40 > 100, wraps to y = 25 and
            // leaves x at 50.
            if (x + childWidth > width) {
                x = getPaddingLeft();
                y += maxHeight;
            }
            x += childWidth + flp.horizontalSpacing;
        }

        lineHeight = maxHeight;

        // In that example, UNSPECIFIED gives a height of 25 + 25 = 50. AT_MOST keeps the smaller
        // of that and the available height, and EXACTLY keeps the available height.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = y + maxHeight;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            if (y + maxHeight < height) {
                height = y + maxHeight;
            }
        }

        setMeasuredDimension(width, height);
    }
}
