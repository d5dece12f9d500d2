/*
 * Lists bill history rows showing the bill number, departure address, creation time and formatted
 * price, each with a download button. A tap on the button passes that row's bill to a
 * BillDownloadListener. Rows use a view holder cached in the view tag. isEnabled returns false for
 * every row, which leaves the button as the only way to interact with a row.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.BillHistoryType;
import com.quanenor.terminal.util.display.CurrencyFormat;

import java.text.SimpleDateFormat;
import java.util.List;

public class BillHistoryAdapter extends ArrayAdapter<BillHistoryType> {

    private final Context context;
    /**
     * The same list given to the superclass; getView reads rows from it by position.
     */
    final List<BillHistoryType> bills;

    private BillDownloadListener listener = null;

    public BillHistoryAdapter(Context context, List<BillHistoryType> bills) {
        super(context, R.layout.adapter_item_payment_history, bills);

        this.context = context;
        this.bills = bills;
    }

    /**
     * Does nothing while no listener is set; otherwise it passes the bill at this position.
     */
    private void onDownloadClick(int position, View view) {
        if (listener != null)
            listener.onDownload(this.bills.get(position));
    }

    public void setListener(BillDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BillHistoryViewHolder holder;

        // On first use the row is inflated and its child views are cached in a holder stored as
        // the tag. Recycled rows take the holder back without searching the view tree again.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_item_bill_history, parent, false);
            holder = new BillHistoryViewHolder();

            holder.billNumber = (TextView) convertView.findViewById(R.id.history_item_adapter_bill_number);
            holder.address = (TextView) convertView.findViewById(R.id.history_item_adapter_address);
            holder.date = (TextView) convertView.findViewById(R.id.history_item_adapter_date);
            holder.amount = (TextView) convertView.findViewById(R.id.history_item_adapter_amount);
            holder.downloadButton = (ImageButton) convertView.findViewById(R.id.history_item_adapter_download_btn);

            convertView.setTag(holder);
        } else {
            holder = (BillHistoryViewHolder) convertView.getTag();
        }
        // rebound on every call so recycled rows download their current bill
        holder.downloadButton.setOnClickListener(view -> onDownloadClick(position, view));

        BillHistoryType b = bills.get(position);

        holder.billNumber.setText(b.billNumber);

        holder.address.setText(b.addressFrom);

        // Formats year-month-day with 24-hour time, using the default locale and time zone; a new
        // formatter is made for each row.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        holder.date.setText(sdf.format(b.created));

        holder.amount.setText(CurrencyFormat.formatMoney(b.price));

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
       // Every row is disabled, so list item clicks never fire; the download button still takes
       // its own clicks.
       return false;
    }

    /**
     * Caches one row's child views so recycled rows skip the lookups.
     */
    static class BillHistoryViewHolder {
        TextView billNumber;
        TextView address;
        TextView date;
        TextView amount;
        ImageButton downloadButton;
    }

    public interface BillDownloadListener {
        void onDownload(BillHistoryType billHistoryType);
    }
}
