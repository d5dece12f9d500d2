/*
 * Shows the payment-method buttons and turns each choice into a VerifyCodeTask run against the
 * hosting activity. Codes come from the active order or the tariff rule's order, from a scanner
 * activity, or from entry dialogs, and each path fills a different argument slot of the task.
 * TerminalSettings flags decide at view creation which optional buttons appear. While the fragment
 * is resumed, a private receiver listens for the back-button broadcast that the header click sends
 * and hands it to the activity through TerminalCallbacks. onResume also verifies a pending
 * reservation order once.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.VoucherScannerActivity;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.EnterAccountKeyDialog;
import com.quanenor.terminal.activity.dialogs.EnterCodeDialog;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.TerminalSettings;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;
import api.task.VerifyCodeTask;

public class PaymentButtonsFragment extends Fragment {
    /**
     * Non-null only between onResume and onPause; the receiver checks it so a broadcast delivered
     * after onPause set it to null is ignored.
     */
    private BackButtonReceiver backButtonReceiver = null;

    /**
     * Runs on every resume but acts only while TaxiState's reservation flag is set. It then
     * submits the active order's qrcode for verification when that code is non-empty.
     */
    protected void processReceivedOrder() {
        TaxiState taxiState = TaxiState.instance;
        if (!taxiState.isReservation()) {
            return;
        }
        // The flag is cleared before the task starts, so coming back to this fragment later does
        // not verify the same reservation again.
        taxiState.setReservation(false);
        OrderType receivedOrder = taxiState.getActiveOrder();
        if (receivedOrder != null && !receivedOrder.qrcode.equals("")) {
            VerifyCodeTask task = new VerifyCodeTask(getActivity(), receivedOrder.qrcode, null, null);
            task.execute();
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_buttons,container,false);
        // The header acts as a back button, but indirectly: it broadcasts an event, and
        // BackButtonReceiver forwards it to the activity.
        view.findViewById(R.id.fragment_payment_buttons_header).setOnClickListener
            (new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new TerminalBroadcaster(getActivity()).notifyBackButtonPressed();
                }
            }
        );

        TaxiState taxiState = TaxiState.instance;
        OrderType receivedOrder = taxiState.getActiveOrder();
        // An order attached to the tariff rule takes precedence over the active order for the
        // use-received button, unlike processReceivedOrder, which reads only the active order.
        if (taxiState.getTariffRule() != null) {
            receivedOrder = taxiState.getTariffRule().order;
        }
        Button useReceivedButton = (Button)view.findViewById(R.id.fragment_payment_buttons_use_received_data);
        // Shown only when there is an order with a non-empty qrcode; the code is captured in a
        // final copy so the click listener can reach it.
        if (receivedOrder != null && !receivedOrder.qrcode.equals("")) {
            useReceivedButton.setVisibility(View.VISIBLE);
            final OrderType receivedOrderF = receivedOrder;
            useReceivedButton.setOnClickListener
                (new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VerifyCodeTask task = new VerifyCodeTask(getActivity(), receivedOrderF.qrcode, null, null);
                        task.execute();
                    }
                }
            );
        } else {
            useReceivedButton.setVisibility(View.GONE);
        }
        Button scanButton = (Button)view.findViewById(R.id.fragment_payment_buttons_scan);
        scanButton.setOnClickListener
            (new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launched through the activity with request code 2, so the scan result is
                    // delivered to the activity's onActivityResult, not to this fragment.
                    getActivity().
                        startActivityForResult(
                            new Intent(getActivity(), VoucherScannerActivity.class).
                                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 2);
                }
            }
        );
        Button cardButton = (Button)view.findViewById(R.id.fragment_payment_buttons_type_code);
        cardButton.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog reports text through two paths: onCodeSubmitted passes it in the
                    // fourth task argument, and onCodeConfirmed passes it in the second, the same
                    // slot the order's qrcode uses above.
                    EnterCodeDialog dialog = new EnterCodeDialog(getActivity(), true);
                    dialog.setListener(new EnterCodeDialog.EnterCodeListener() {
                        @Override
                        public void onCodeSubmitted(String code) {
                            String logMessage = "onVoucherNumberEntered " + code;
                            VerifyCodeTask task = new VerifyCodeTask(getActivity(), null, null, code);
                            task.execute();
                        }

                        @Override
                        public void onCodeConfirmed(String code) {
                            String logMessage = "onVoucherNumberEntered " + code;
                            VerifyCodeTask task = new VerifyCodeTask(getActivity(), code, null, null);
                            task.execute();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.show();
                }
            }
        );

        Button passwordButton = (Button)view.findViewById(R.id.fragment_payment_buttons_password);
        // The key-entry button exists only when the voucher key setting is on; the entered key
        // travels in the third task argument, with the other two code slots null.
        if (TerminalSettings.isVoucherKeyButtonShown()) {
            passwordButton.setVisibility(View.VISIBLE);
            passwordButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EnterAccountKeyDialog dialog = new EnterAccountKeyDialog(getActivity());
                        dialog.setCallback(new EnterAccountKeyDialog.KeyEnterListener() {
                            @Override
                            public void onKeyEntered(String key) {
                                String logMessage = "onKeyEntered " + key;
                                VerifyCodeTask task = new VerifyCodeTask(getActivity(), null, key, null);
                                task.execute();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        dialog.show();
                    }
                }
            );
        } else {
            passwordButton.setVisibility(View.GONE);
        }

        Button oldCardButton = (Button)view.findViewById(R.id.fragment_payment_buttons_type_old_card);
        // Both partner buttons below depend on the same setting and differ only in the digit
        // prefixed to a confirmed code.
        if (TerminalSettings.isPartnerVoucherButtonShown()) {
            oldCardButton.setVisibility(View.VISIBLE);
            oldCardButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EnterCodeDialog dialog = new EnterCodeDialog(getActivity(), false);
                        dialog.setListener(new EnterCodeDialog.EnterCodeListener() {
                            @Override
                            public void onCodeSubmitted(String code) {
                                String logMessage = "onVoucherCodeEntered " + code;
                                VerifyCodeTask task = new VerifyCodeTask(getActivity(), null, null, code);
                                task.execute();
                            }

                            @Override
                            public void onCodeConfirmed(String code) {
                                // The confirmed code is left-padded with zeros to 15 characters
                                // and prefixed with "1", for example "4567" becomes
                                // "1000000000004567". Input longer than 15 characters is not cut,
                                // because %15s only pads.
                                code = "1" + String.format("%15s", code).replace(' ', '0');
                                String logMessage = "onVoucherNumberEntered " + code;
                                VerifyCodeTask task = new VerifyCodeTask(getActivity(), code, null, null);
                                task.execute();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        dialog.show();
                    }
                }
            );
        } else {
            oldCardButton.setVisibility(View.GONE);
        }

        Button oldVoucherButton = (Button)view.findViewById(R.id.fragment_payment_buttons_type_old_voucher);
        // Shares the partner setting with the button above, so the two are always shown or hidden
        // together.
        if (TerminalSettings.isPartnerVoucherButtonShown()) {
            oldVoucherButton.setVisibility(View.VISIBLE);
            oldVoucherButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EnterCodeDialog dialog = new EnterCodeDialog(getActivity(), false);
                        dialog.setListener(new EnterCodeDialog.EnterCodeListener() {
                            @Override
                            public void onCodeSubmitted(String code) {
                                String logMessage = "onVoucherCodeEntered " + code;
                                VerifyCodeTask task = new VerifyCodeTask(getActivity(), null, null, code);
                                task.execute();
                            }

                            @Override
                            public void onCodeConfirmed(String code) {
                                // Same padding as the card path but with prefix "3", for example
                                // "89" gives "3000000000000089".
                                code = "3" + String.format("%15s", code).replace(' ', '0');
                                String logMessage = "onVoucherNumberEntered " + code;
                                VerifyCodeTask task = new VerifyCodeTask(getActivity(), code, null, null);
                                task.execute();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        dialog.show();
                    }
                }
            );
        } else {
            oldVoucherButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here balances the registration in onResume, which the lifecycle always
        // runs before onPause; nulling the field disarms any late delivery.
        getActivity().unregisterReceiver(backButtonReceiver);
        backButtonReceiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        backButtonReceiver = new BackButtonReceiver();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, such as the one the
        // header click sends through TerminalBroadcaster.
        ContextCompat.registerReceiver(getActivity(), backButtonReceiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Runs after the receiver is registered, so a resumed fragment also picks up a reservation
        // set while it was paused.
        processReceivedOrder();
    }

    /**
     * Inner class so it can read the fragment's field and activity; the cast assumes the host
     * implements TerminalCallbacks and throws ClassCastException otherwise.
     */
    private class BackButtonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String logMessage = "onReceive " + intent.getAction();
            // Guards against an intent queued before onPause unregistered the receiver, when the
            // fragment may no longer be resumed.
            if (backButtonReceiver == null) {
                return;
            }
            if (intent.getAction().
                    equals("com.quanenor.terminal.BACK_BUTTON_PRESSED"))
            {
                ((TerminalCallbacks)getActivity()).handleBackButton();
            }
        }
    }
}
