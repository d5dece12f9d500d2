/*
 * Lists voucher transactions showing the company name, a masked voucher code, the date and the
 * formatted amount. Rows use a view holder stored in the view tag. A separator is shown only when
 * the transaction has a code, and no row is selectable.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.util.display.CurrencyFormat;

import api.task.VoucherApi;

import java.text.SimpleDateFormat;
import java.util.List;

public class PaymentHistoryAdapter extends ArrayAdapter<VoucherApi.Transaction> {

    private final Context context;
    /**
     * The same list given to the superclass; getView reads transactions from it by position.
     */
    final List<VoucherApi.Transaction> payments;

    public PaymentHistoryAdapter(Context context, List<VoucherApi.Transaction> payments) {
        super(context, R.layout.adapter_item_payment_history, payments);

        this.context = context;
        this.payments = payments;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentHistoryViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_item_payment_history, parent, false);
            holder = new PaymentHistoryViewHolder();

            holder.company = (TextView) convertView.findViewById(R.id.history_item_adapter_company);
            holder.code = (TextView) convertView.findViewById(R.id.history_item_adapter_code);
            holder.date = (TextView) convertView.findViewById(R.id.history_item_adapter_date);
            holder.amount = (TextView) convertView.findViewById(R.id.history_item_adapter_amount);

            holder.separator = convertView.findViewById(R.id.history_item_adapter_separator2);

            convertView.setTag(holder);
        } else {
            holder = (PaymentHistoryViewHolder) convertView.getTag();
        }

        VoucherApi.Transaction t = payments.get(position);

        holder.company.setText(t.companyName);

        // Only the last four characters are kept, behind a fixed mask. A value of "ABCDEFGH12" has
        // length 10, so substring(6, 10) gives "GH12" and the text reads "XXXX-XXXX-XXXX-GH12". A
        // null value, or one shorter than four characters, shows an empty string.
        int stringLength = t.qrCodeValue == null ? 0 : t.qrCodeValue.length();
        holder.code.setText(stringLength < 4 ? "" : "XXXX-XXXX-XXXX-"+t.qrCodeValue.substring(stringLength - 4, stringLength));

        // Only a null or empty code hides the separator, so a one-to-three character code leaves
        // the code text blank but the separator visible.
        if (t.qrCodeValue == null || t.qrCodeValue.equals("")) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        holder.date.setText(sdf.format(t.date));

        holder.amount.setText(CurrencyFormat.formatMoney(t.amount));

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
       // All rows are disabled, so the list does not react to taps.
       return false;
    }

    static class PaymentHistoryViewHolder {
        TextView company;
        TextView code;
        TextView date;
        TextView amount;
        View separator;
    }


}
