/*
 * Shows one AreaZtpListViewArea per area in a single column, inflated from area_ztp_list_view,
 * inside a horizontal scroll. setAreas rebuilds the column and registers this view as each item's
 * taxi-click listener. onTaxiSelected then passes the taxi id on to whichever AreaSelectListener
 * was set last.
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
 * Horizontal strip of AreaZtpListViewArea items. Each item reports taxi clicks to this view, which passes
 * them on to a single AreaSelectListener.
 */
public class AreaZtpListView extends HorizontalScrollView implements AreaZtpListViewArea.TaxiClickListener
{
    /**
     * Container from the inflated layout; setAreas empties and refills it on every call.
     */
    protected final LinearLayout areaColumn;
    private final Context context;
    private AreaSelectListener listener;

    public AreaZtpListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.area_ztp_list_view,
                this, true);

        areaColumn = (LinearLayout) findViewById(R.id.area_ztp_list_view_col);
    }

    /**
     * Each item sends its clicks back to this view, so the outer listener can be replaced later
     * without touching existing items.
     */
    private AreaZtpListViewArea createAreaView(AreaShortInfoType area)
    {
        AreaZtpListViewArea popup = new AreaZtpListViewArea(context, area);
        popup.setListener(this);

        return popup;
    }


    @Override
    public void onTaxiSelected(int taxiId)
    {
        // Clicks that arrive before setListener, or after it was given null, are dropped.
        if (listener != null)
            listener.onTaxiSelected(taxiId);
    }


    /**
     * The list must be non-null because size() is called on it directly; an empty list leaves the
     * column cleared.
     */
    public void setAreas(ArrayList<AreaShortInfoType> areas)
    {
        areaColumn.removeAllViews();

        for (int i = 0; i < areas.size(); i++)
            areaColumn.addView(createAreaView(areas.get(i)));
    }


    public void setListener(AreaSelectListener l)
    {
        listener = l;
    }

    public interface AreaSelectListener
    {
        void onTaxiSelected(int id);
    }
}
