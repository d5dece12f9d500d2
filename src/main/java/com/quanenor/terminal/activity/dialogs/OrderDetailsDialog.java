/*
 * Displays one order full screen and, when that order can be taken, offers Select and Cancel
 * instead of a single OK button. onCreate configures the OrderDetails view with display flags from
 * AppPreferences and stores the required preference keys. It then asks isSelectable, which needs a
 * non-null order within pickup time that matches those keys. Select checks the order, the terminal
 * connection and a preference match once more. It then asks the hosting activity's
 * ConnectionCallbacks to take the order from stock by its id. Each failed check shows an error
 * through MyApplication and leaves the dialog open.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.OrderDetails;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.ConnectivityChecks;
import com.quanenor.terminal.util.TerminalSettings;

import java.util.Set;

public class OrderDetailsDialog extends Dialog {

    private final FragmentActivity activity;
    private final OrderType order;

    protected OrderDetails orderDetailsView;
    protected Button cancelButton, okButton, selectButton;

    /**
     * Stays null until onCreate fills it, and isSelectable reads it, so onCreate must set it
     * before deciding which buttons to show.
     */
    protected Set<String> requiredPreferences = null;

    public OrderDetailsDialog(FragmentActivity activity, OrderType order) {
        super(activity);
        this.activity = activity;
        this.order = order;
    }

    /**
     * Checks run in order and stop at the first failure; a null order returns false before
     * TerminalSettings or matchesPreferences are reached.
     */
    private boolean isSelectable() {
        if (this.order == null) return false;
        if (!TerminalSettings.isOrderWithinPickupTime(this.order)) return false;
        return this.order.matchesPreferences(this.requiredPreferences, true);
    }

    /**
     * Cancel and OK both only close the dialog; which one is visible depends on isSelectable.
     */
    private void onCancelClicked(View v) {
        this.dismiss();
    }

    private void onOkClicked(View v) {
        this.dismiss();
    }

    private void onSelectClicked(View v) {
        // Only the key set of this preferences file is used, read again on every click rather than
        // taken from requiredPreferences.
        Set<String> preferences = this.activity.getSharedPreferences("SharedPreferences_MyPreferences", Context.MODE_PRIVATE).getAll().keySet();
        if (this.order == null) {
            MyApplication.getInstance().showError(this.activity.getString(R.string.error_try_again));
        } else if (!ConnectivityChecks.isTerminalConnected()) {
            MyApplication.getInstance().showError(this.activity.getString(R.string.terminal_disconnected_function_not_available));
        } else if (!this.order.matchesPreferences(preferences, true)) {
            MyApplication.getInstance().showError(this.activity.getString(R.string.adapter_item_order_on_stock_preferences_not_satisfied));
        } else {
            // The hosting activity must implement TerminalCallbacks, otherwise this cast throws
            // ClassCastException.
            TerminalCallbacks callbacksImplementer = (TerminalCallbacks) this.activity;
            ConnectionCallbacks connect = callbacksImplementer.getConnectionCallbacks();
            if (connect != null) {
                // The dialog closes right after the request is handed over; any result of taking
                // the order is not awaited here.
                connect.takeOrderFromStock(this.order.orderId);
                this.dismiss();
            } else {
                MyApplication.getInstance().showError(this.activity.getString(R.string.error_try_again));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this precedes it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.dialog_term_order_details);

        // Width and height set required to fill parent
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);

        this.cancelButton = this.findViewById(R.id.dialog_term_order_details_cancel_btn);
        this.cancelButton.setOnClickListener(v -> onCancelClicked(v));

        this.okButton = this.findViewById(R.id.dialog_term_order_details_ok_btn);
        this.okButton.setOnClickListener(v -> onOkClicked(v));

        this.selectButton = this.findViewById(R.id.dialog_term_order_details_select_btn);
        this.selectButton.setOnClickListener(v -> onSelectClicked(v));

        this.orderDetailsView = this.findViewById(R.id.dialog_term_order_details_order_details);
        this.orderDetailsView.setShowFullAddressFrom(AppPreferences.isShowFullAddressInTermOrders());
        this.orderDetailsView.setShowFullAddressTo(AppPreferences.isShowFullAddressInTermOrders());
        this.orderDetailsView.setShowOnlyAreaID(AppPreferences.isShowOnlyAreaIDInTermOrders());
        this.orderDetailsView.setOrder(this.order);

        // Has to be set before the isSelectable call just below.
        this.requiredPreferences = AppPreferences.getMyPreferenceKeys();

        // A selectable order shows Cancel and Select; anything else shows only OK, so there is
        // always a way to close the dialog.
        if (isSelectable()) {
            this.cancelButton.setVisibility(View.VISIBLE);
            this.selectButton.setVisibility(View.VISIBLE);
            this.okButton.setVisibility(View.GONE);
        } else {
            this.cancelButton.setVisibility(View.GONE);
            this.selectButton.setVisibility(View.GONE);
            this.okButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
