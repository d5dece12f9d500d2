/*
 * Shows verification accounts in a list: getView inflates adapter_account_item once per row view,
 * keeps its three text views in a ViewHolder stored as the view's tag, and fills them from the
 * account at that position, masking all but the last four characters of the QR code value.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;

import api.task.VoucherApi.VerificationResult.VerificationAccount;

import java.util.List;

public class AccountAdapter extends ArrayAdapter<VerificationAccount> {

    private final Context context;
    /**
     * getView reads rows from this list by position rather than through getItem.
     */
    final List<VerificationAccount> accounts;

    /* Class to recycle views when scrolling up and down */
    static class ViewHolder {
        TextView company;
        TextView code;
        TextView employeeName;
    }

    public AccountAdapter(Context context, List<VerificationAccount> accounts) {
        super(context, R.layout.adapter_account_item, accounts);
        this.context = context;
        this.accounts = accounts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once; recycled rows reuse the holder from the tag and skip
        // findViewById.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_account_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.company = (TextView) convertView.findViewById(R.id.adapter_account_item_company);
            viewHolder.code = (TextView) convertView.findViewById(R.id.adapter_account_item_code);
            viewHolder.employeeName = (TextView) convertView.findViewById(R.id.adapter_account_item_employ_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        VerificationAccount item = accounts.get(position);

        viewHolder.company.setText(item.companyName);
        // qrCodeValue needs at least four characters, or substring throws; e.g. ABCD1234EFGH5678
        // has length 16, keeps characters 12 to 15 and shows XXXX-XXXX-XXXX-5678.
        final int length = item.qrCodeValue.length();
        viewHolder.code.setText("XXXX-XXXX-XXXX-" + item.qrCodeValue.substring(length - 4, length));
        viewHolder.employeeName.setText(item.employeeName);

        return convertView;
    }
}
