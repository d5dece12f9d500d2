/*
 * A single taxi cell: the constructor inflates a layout holding one text view. bind sets the
 * taxi's number text, picks a background drawable from the state code, and then hands the view and
 * color group to the AreaSwatch. bind returns the view itself so calls can be chained.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.util.display.AreaSwatch;

public class TaxiStateView extends LinearLayout {

    private final TextView tvTaxi;

    public TaxiStateView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.area_ztp_view_area_taxi, this, true);

        tvTaxi = (TextView) findViewById(R.id.area_ztp_view_area_taxi_tv);
    }

    public TaxiStateView bind(String id, int state, boolean badOrder, int colorGroup,
            AreaSwatch swatch) {
        tvTaxi.setText(id);
        // The configuration value is read from shared preferences on every bind. Only the exact
        // string "true" enables it, and a missing key defaults to "false".
        boolean markTaxisFreeOnStandInTerminal = getContext().getSharedPreferences(
                "SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE).
                getString("MarkTaxisFreeOnStandInTerminal", "false").equals("true");

        // States 1 to 7 each have their own background; 0 and any other value fall through to the
        // offline background.
        switch (state) {
            case 1:
                tvTaxi.setBackgroundResource(R.drawable.state_stand_by_background);
                break;
            case 2:
                // In state 2 the configuration flag wins over badOrder unless colorGroup is 65535.
                // With the flag on, colorGroup 3 and badOrder true, the row gets the fake
                // free-on-stand background; with colorGroup 65535 the badOrder background applies
                // instead.
                if (markTaxisFreeOnStandInTerminal && colorGroup != 65535) {
                    tvTaxi.setBackgroundResource(R.drawable.state_free_on_stand_fake_background);
                } else if (badOrder) {
                    tvTaxi.setBackgroundResource(R.drawable.bad_order_background);
                } else {
                    tvTaxi.setBackgroundResource(R.drawable.state_free_background);
                }

                break;
            case 3:
                tvTaxi.setBackgroundResource(R.drawable.state_almost_free_background);
                break;
            case 4:
                tvTaxi.setBackgroundResource(R.drawable.state_busy_background);
                break;
            case 5:
                tvTaxi.setBackgroundResource(R.drawable.state_almost_busy_background);
                break;
            case 6:
                tvTaxi.setBackgroundResource(R.drawable.state_break_background);
                break;
            case 7:
                tvTaxi.setBackgroundResource(R.drawable.state_post_background);
                break;
            case 0:
            default:
                tvTaxi.setBackgroundResource(R.drawable.state_offline_background);
        }

        // The swatch is applied last, after the state background has been chosen, with the same
        // colorGroup.
        swatch.setSwatch(tvTaxi, colorGroup);

        return this;
    }
}
