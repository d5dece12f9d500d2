/*
 * Lists card payment history entries, one row per PaymentHistoryEntry, showing its date and its
 * amount as money. The list passed to the constructor is handed to ArrayAdapter and also kept in
 * items, which getView reads by position. When the terminal has non-zero settlement values, the
 * amount text also shows, in parentheses, the amount after DiscountCalculator applies the stored
 * card corporate charge base and percent.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DiscountCalculator;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.display.CurrencyFormat;

import java.util.List;

import app.payment.PaymentHistoryEntry;

public class CardPaymentHistoryAdapter extends ArrayAdapter<PaymentHistoryEntry> {
    private final Context context;
    final List<PaymentHistoryEntry> items;

    public CardPaymentHistoryAdapter(final Context context, List<PaymentHistoryEntry> items) {
        super(context, R.layout.adapter_item_card_payment_history, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final CardPaymentHistoryViewHolder holder;

        // A null rowView means a fresh row: it is inflated and its two TextViews are cached in a
        // holder stored as the tag. A recycled row reuses that holder and skips the findViewById
        // lookups.
        if (rowView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_item_card_payment_history, parent, false);
            holder = new CardPaymentHistoryViewHolder();
            holder.date = rowView.findViewById(R.id.adapter_item_card_payment_history_date);
            holder.amount = rowView.findViewById(R.id.adapter_item_card_payment_history_amount);
            rowView.setTag(holder);
        } else {
            holder = (CardPaymentHistoryViewHolder) rowView.getTag();
        }

        final PaymentHistoryEntry payment = items.get(position);

        holder.date.setText(payment.date);
        String str = CurrencyFormat.formatMoney(payment.amount);
        // With settlement values the text takes the form "amount (discounted amount)"; without
        // them only the formatted amount is shown.
        if (TerminalSettings.hasNonZeroSettlementValues()) {
            str += " ("
                    + CurrencyFormat.formatMoney(
                    DiscountCalculator.applyDiscount(payment.amount,
                            AppPreferences.getPaymentByCardCorporateChargeBase(),
                            AppPreferences.getPaymentByCardCorporateChargePercent()))
                    + ")";
        }
        holder.amount.setText(str);

        return rowView;
    }

    /**
     * Cached row views, attached to the row through setTag.
     */
    static class CardPaymentHistoryViewHolder {
        TextView date;
        TextView amount;
    }
}
