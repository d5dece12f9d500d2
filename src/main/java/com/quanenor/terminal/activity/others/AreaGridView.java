/*
 * Lays out a list of areas as a vertical stack of rows, two area item views per row, and passes a
 * tap on any item to one registered listener as an area id. The grid registers itself as the
 * listener of every item it creates, so each item tap goes through onSelected here before it
 * reaches the outside listener. setAreas rebuilds all rows on each call. setListener may be called
 * before or after it, since the listener field is read only when a tap arrives.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.AreaShortInfoType;

import java.util.ArrayList;

public class AreaGridView extends LinearLayout implements AreaGridItemView.OnAreaClickListener {
    /**
     * Holds the row views; setAreas clears and refills it.
     */
    private final LinearLayout rowsContainer;
    private AreaClickListener listener;

    public AreaGridView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_area_grid, this, true);

        rowsContainer = (LinearLayout) findViewById(R.id.view_area_grid_layout);
    }
    
    /**
     * Either argument may be null and is then skipped. The weight sum is 2 and each item has
     * weight 1 at zero width, so a lone item still takes only half the row.
     */
    private LinearLayout createRow(final AreaShortInfoType areaA, final AreaShortInfoType areaB) {
        final LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setWeightSum(2f);

        if(areaA != null) {
            AreaGridItemView wrapAreaA = new AreaGridItemView(getContext());
            wrapAreaA.setArea(areaA);
            wrapAreaA.setListener(this);
            row.addView(wrapAreaA, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.f));
        }
        if(areaB != null) {
            AreaGridItemView wrapAreaB = new AreaGridItemView(getContext());
            wrapAreaB.setArea(areaB);
            wrapAreaB.setListener(this);
            row.addView(wrapAreaB, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.f));
        }

        return row;
    }

    @Override
    public void onSelected(int areaId) {
        if (listener != null) {
            listener.onSelected(areaId);
        }
    }

    public void setAreas(final ArrayList<AreaShortInfoType> areas) {
        // Old rows are removed first, so repeated calls replace the grid rather than append to it;
        // an empty list leaves the grid empty.
        rowsContainer.removeAllViews();

        // Areas are laid out two per row
        for(int i = 0; i < areas.size(); i++) {
            AreaShortInfoType areaA = areas.get(i);
            AreaShortInfoType areaB = null;

            int next = i+1;

            if(next < areas.size()) {
                areaB = areas.get(next);
                // When a second area exists, i jumps to it, and the loop's own increment then
                // lands on the next unpaired area. With 5 areas the rows are (0,1), (2,3) and (4,
                // empty).
                i = next;
            }

            LinearLayout row = createRow(areaA, areaB);

            rowsContainer.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setListener(AreaClickListener listener) {
        this.listener = listener;
    }

    public interface AreaClickListener {
        void onSelected(int areaId);
    }
}
