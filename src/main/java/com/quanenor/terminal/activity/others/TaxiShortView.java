/*
 * Small label for one taxi in an area row: update sets the text, picks a background drawable from
 * the state group, then lets the shared AreaSwatch adjust the label. The group 2 background also
 * depends on the MarkTaxisFreeOnStandInTerminal configuration value, read from shared preferences
 * on every update call. Both constructors inflate taxi_short_view into this view, one for use from
 * code and one for XML.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.util.display.AreaLabels;
import com.quanenor.terminal.util.display.AreaSwatch;

public class TaxiShortView extends LinearLayout {

    private final TextView label;

    public TaxiShortView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.taxi_short_view, this, true);
        label = (TextView) findViewById(R.id.taxi_short_view_tv);
    }

    public TaxiShortView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.taxi_short_view, this, true);
        label = (TextView) findViewById(R.id.taxi_short_view_tv);
    }

    /**
     * Forwards to the inner label, since this wrapper layout has no text of its own; AreaAdapter
     * uses it to set pixel sizes.
     */
    public void setTextSize(int unit, float size) {
        label.setTextSize(unit, size);
    }

    public TaxiShortView update(String taxiNumber,
                                int sortOrder,
                                int alpha,
                                int stateGroup,
                                boolean hasSuffix,
                                int colorGreen,
                                AreaSwatch areaSwatch) {

        // Any alpha other than 255 appends AreaLabels.nameOf(sortOrder) in parentheses after the
        // number; at 255 the number stands alone.
        if (alpha != 255) {
            label.setText(String.format("%s (%s)", taxiNumber, AreaLabels.nameOf(sortOrder)));
        } else {
            label.setText(taxiNumber);
        }

        // Read on each call, so a change to the configuration shows at the next update; the value
        // is stored as a string and only the exact text true enables it.
        SharedPreferences sp = getContext().getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);
        final boolean markTaxisff = sp.getString("MarkTaxisFreeOnStandInTerminal", "false").equals("true");

        // Groups 0 to 7 each map to one background; any other value falls back to the offline
        // background, like group 0.
        switch (stateGroup) {

            case 0:
                label.setBackgroundResource(R.drawable.state_offline_background);
                break;
            case 1:
                label.setBackgroundResource(R.drawable.state_stand_by_background);
                break;
            case 2:
                // With the flag on and colorGreen other than 65535, group 2 gets the fake
                // free-on-stand background and skips the suffix check; otherwise hasSuffix chooses
                // between the bad-order and free backgrounds.
                if (markTaxisff && colorGreen != 65535) {
                    label.setBackgroundResource(R.drawable.state_free_on_stand_fake_background);
                    break;
                }
                label.setBackgroundResource(hasSuffix ? R.drawable.bad_order_background : R.drawable.state_free_background);
                break;
            case 3:
                label.setBackgroundResource(R.drawable.state_almost_free_background);
                break;
            case 4:
                label.setBackgroundResource(R.drawable.state_busy_background);
                break;
            case 5:
                label.setBackgroundResource(R.drawable.state_almost_busy_background);
                break;
            case 6:
                label.setBackgroundResource(R.drawable.state_break_background);
                break;
            case 7:
                label.setBackgroundResource(R.drawable.state_post_background);
                break;
            default:
                label.setBackgroundResource(R.drawable.state_offline_background);
        }

        // The swatch is optional and skipped when null; it runs after the background is set, so it
        // works on the label as already styled.
        if (areaSwatch != null) {
            areaSwatch.setSwatch(label, colorGreen);
        }

        // Returns this so creation and binding can be chained.
        return this;
    }
}
