/*
 * Splits a list of areas across two columns of AreaZtpViewArea items, inflated from area_ztp_view,
 * inside a horizontal scroll. setAreas clears both columns, refills them and wires each item's
 * group clicks to this view. This view then relays the group id to the AreaSelectListener given to
 * setListener.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.AreaShortInfoType;

import java.util.ArrayList;

/**
 * Lays out AreaZtpViewArea items in two columns inside a horizontal scroll. Group clicks go to a
 * single AreaSelectListener.
 */
public class AreaZtpView extends HorizontalScrollView implements AreaZtpViewArea.GroupClickListener
{
    protected final LinearLayout leftColumn;
    protected final LinearLayout rightColumn;
    private final Context context;
    private AreaSelectListener listener;

    public AreaZtpView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.area_ztp_view,
                this, true);

        leftColumn = (LinearLayout) findViewById(R.id.area_ztp_view_left_col);
        rightColumn = (LinearLayout) findViewById(R.id.area_ztp_view_right_col);
    }

    private AreaZtpViewArea createAreaView(AreaShortInfoType area)
    {
        AreaZtpViewArea popup = new AreaZtpViewArea(context, area);
        popup.setListener(this);

        return popup;
    }

    @Override
    public void onGroupClick(int groupId)
    {
        // With no listener set, group clicks are ignored.
        if (listener != null)
            listener.onGroupClick(groupId);
    }

    public void setAreas(ArrayList<AreaShortInfoType> areas)
    {
        // Both columns are cleared first, so a null or empty list leaves the view blank instead of
        // keeping old areas.
        leftColumn.removeAllViews();
        rightColumn.removeAllViews();

        if (areas != null && areas.size() > 0)
        {
            // The left column takes the larger half: for 5 areas, ceil(5 / 2.0) = 3, so indices 0
            // to 2 go left and 3 to 4 go right; 4 areas split 2 and 2.
            int count = (int) Math.ceil(areas.size() / 2.0);
            for (int i = 0; i < areas.size(); i++)
                if (i < count)
                    leftColumn.addView(createAreaView(areas.get(i)));
                else
                    rightColumn.addView(createAreaView(areas.get(i)));
        }
    }

    public void setListener(AreaSelectListener l)
    {
        listener = l;
    }

    public interface AreaSelectListener
    {
        void onGroupClick(int id);
    }
}
