/*
 * Shows SumUp transaction history rows. Each row has the product summary, the amount as money, the
 * timestamp turned into a local date string, and a localised status that is highlighted on
 * success. The list given to the constructor is the one getView reads by position. Rows are
 * display-only because isEnabled is false at every position.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.display.CurrencyFormat;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import sumup.payment.SumUpClient.TransactionHistory.Transaction;

public class SumUpPaymentHistoryAdapter extends ArrayAdapter<Transaction> {
    private final Context context;
    final List<Transaction> items;

    public SumUpPaymentHistoryAdapter(final Context context, List<Transaction> items) {
        super(context, R.layout.adapter_item_payment_history, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public boolean isEnabled(int position) {
        // False for every position, so the ListView treats the rows as non-clickable and
        // non-selectable.
        return false;
    }

    /**
     * Only the exact strings SUCCESSFUL, CANCELLED and FAILED map to their texts; any other value,
     * including one in different case, gives the unknown text, and a null status throws
     * NullPointerException.
     */
    private String getStatusText(String status) {
        if (status.equals("SUCCESSFUL")) {
            return context.getString(R.string.sumup_payment_transaction_status_successful);
        } else if (status.equals("CANCELLED")) {
            return context.getString(R.string.sumup_payment_transaction_status_canceled);
        } else if (status.equals("FAILED")) {
            return context.getString(R.string.sumup_payment_transaction_status_failed);
        } else {
            return context.getString(R.string.sumup_payment_transaction_status_unknown);
        }
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final PaymentHistoryViewHolder holder;

        if (rowView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_item_sumup_payment_history, parent, false);
            holder = new PaymentHistoryViewHolder();
            holder.title = rowView.findViewById(R.id.adapter_item_sumup_payment_history_title);
            holder.amount = rowView.findViewById(R.id.adapter_item_sumup_payment_history_amount);
            holder.date = rowView.findViewById(R.id.adapter_item_sumup_payment_history_date);
            holder.status = rowView.findViewById(R.id.adapter_item_sumup_payment_history_status);
            holder.separator = rowView.findViewById(R.id.adapter_item_sumup_payment_history_separator);
            rowView.setTag(holder);
        } else {
            holder = (PaymentHistoryViewHolder) rowView.getTag();
        }

        final Transaction payment = items.get(position);

        holder.title.setText(payment.productSummary);
        holder.amount.setText(CurrencyFormat.formatMoney(payment.amount));
        // The timestamp is parsed as UTC with milliseconds and a literal Z, then re-formatted
        // without milliseconds in the Europe/Warsaw zone. When parseDate returns null the date is
        // blanked, so a recycled row keeps no stale value.
        Date date = DateUtils.parseDate(payment.timestamp, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("Etc/GMT+0"));
        if (date != null) {
            String str = DateUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("Europe/Warsaw"));
            holder.date.setText(str);
        } else {
            holder.date.setText("");
        }
        holder.status.setText(getStatusText(payment.status));
        // Only SUCCESSFUL gets the success colour; every other status sets transparent, which also
        // clears a colour left on a recycled row.
        if (payment.status.equals("SUCCESSFUL")) {
            holder.status.setBackgroundColor(getContext().getResources().getColor(R.color.success));
        } else {
            holder.status.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        }

        return rowView;
    }

    /**
     * Cached row views; the row reuses them via its tag.
     */
    static class PaymentHistoryViewHolder {
        TextView title;
        TextView amount;
        TextView date;
        TextView status;
        View separator;
    }
}
