package com.fenvevo.merchant.helpers;

import android.widget.RadioButton;

import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.ui.Views.SegmentedButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Formats of VAT rates, and the VAT selector. The display formats follow the current locale and
 * are rebuilt by configChanged; the back end format is fixed (a '.' fraction, e.g. "0.19").
 */
public class VatRateHelper {

    /**
     * A percentage for showing, with at most two decimals, e.g. 19 gives "19" and 7.7 "7.7".
     */
    public static NumberFormat sNF_vatFormat_display;
    /**
     * A percentage for editing: two decimals and no grouping, e.g. 19 gives "19.00".
     */
    public static NumberFormat sNF_vatFormat_editorDisplay;
    /**
     * A fraction as the back end writes it, e.g. 0.19 gives "0.19".
     */
    public static final NumberFormat sNF_vatFormat_backend = new DecimalFormat("0.0####", DecimalFormatSymbols.getInstance(Locale.US));

    static {
        configChanged();
    }

    private VatRateHelper() {
    }

    public static void configChanged() {
        final NumberFormat display = NumberFormat.getNumberInstance(Locale.getDefault());
        display.setMinimumFractionDigits(0);
        display.setMaximumFractionDigits(2);
        sNF_vatFormat_display = display;

        final NumberFormat editorDisplay = NumberFormat.getNumberInstance(Locale.getDefault());
        editorDisplay.setGroupingUsed(false);
        editorDisplay.setMinimumFractionDigits(2);
        editorDisplay.setMaximumFractionDigits(2);
        sNF_vatFormat_editorDisplay = editorDisplay;
    }

    /**
     * Fills the selector with one button per rate, its view id being the rate's id, and checks the
     * first (the default rate).
     */
    public static void addVatRatesToUI(SegmentedButton selector, List<VatRate> vatRates) {
        selector.removeAllViews();
        for (VatRate vatRate : vatRates) {
            final RadioButton button = new RadioButton(selector.getContext());
            button.setId(vatRate.getId());
            button.setText(vatRate.getAsDisplayString());
            selector.addView(button);
        }
        if (!vatRates.isEmpty()) {
            selector.check(vatRates.get(0).getId());
        }
    }
}
