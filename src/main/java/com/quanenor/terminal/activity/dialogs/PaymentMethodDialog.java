/*
 * Shows a full-screen list of payment methods and reports the tapped row's index to a
 * PaymentMethodListener before dismissing; the cancel button only dismisses. The rows come from
 * string resources in a fixed order, and that order is what gives each index its meaning.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.LargeButtonAdapter;

import java.util.ArrayList;

public class PaymentMethodDialog extends Dialog
{
    /**
     * Receives the 0-based row index of the tapped entry.
     */
    public interface PaymentMethodListener
    {
        void onPaymentMethodSelected(int method);
    }

    private ListView  listView;
    private Button    cancelButton;

    /**
     * Null until setPaymentListener is called; a tap without a listener just dismisses.
     */
    private PaymentMethodListener paymentListener = null;

    final Dialog dialog;
    final FragmentActivity activity;

    public PaymentMethodDialog(FragmentActivity mainActivity)
    {
        super(mainActivity);

        activity = mainActivity;
        dialog = this;
    }

    /**
     * Passes the position straight through, so with the order below, tapping the third row
     * (voucher) sends 2; the dialog dismisses whether or not a listener is set.
     */
    private void onPaymentItemClick(AdapterView<?> p_parent, View p_view, int p_position, long p_id)
    {
        if (paymentListener != null)
            paymentListener.onPaymentMethodSelected(p_position);
        dialog.dismiss();
    }

    private void onCancelClicked(View p_view)
    {
        dialog.dismiss();
    }

    private void loadPaymentMethods()
    {
        // Reordering or inserting entries changes the number every listener receives for the same
        // method; the current order gives cash 0, card 1, voucher 2, other 3, unknown 4.
        ArrayList<String> values = new ArrayList<String>(0);

        // The list position is passed to the listener as the payment method.
        values.add(activity.getString(R.string.payment_method_cash)         );  // Cash
        values.add(activity.getString(R.string.payment_method_card)    );
        values.add(activity.getString(R.string.payment_method_voucher)      );
        values.add(activity.getString(R.string.payment_method_other)    );
        values.add(activity.getString(R.string.payment_method_unknown));

        LargeButtonAdapter adapter = new LargeButtonAdapter(activity, values);
        listView.setAdapter(adapter);
    }

    public void setPaymentListener(PaymentMethodListener listener)
    {
        paymentListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_payment_method);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        listView = (ListView)findViewById(R.id.dialog_payment_method_listview);
        loadPaymentMethods();
        listView.setOnItemClickListener((parent, view, position, id) -> onPaymentItemClick(parent, view, position, id));

        cancelButton = (Button)findViewById(R.id.dialog_payment_method_cancel_btn);
        cancelButton.setOnClickListener(view -> onCancelClicked(view));
    }
}
