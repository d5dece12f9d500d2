/*
 * Shows the voucher verified for the current ride and lets the driver set a price and pay with it.
 * refreshPaymentState reads the verification result from TaxiState: with a successful result it
 * fills the details and price and shows the pay buttons, and otherwise it shows only a refresh
 * button that verifies the code again. The pay button checks the price range and any amount
 * already paid, and may ask for confirmation before startPayment. startPayment then chooses
 * between a payment tied to a stored order and one that first reverse-geocodes the current
 * position. Broadcasts registered in onResume drive back navigation, refreshes, the end of a
 * payment and the reply to a price-limit confirmation request. paymentInProgress and dialogShowing
 * keep a second payment or confirmation from starting while one is open.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.EnterPinDialog;
import com.quanenor.terminal.activity.dialogs.EnterPriceDialog;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.types.DriverInfo;
import com.quanenor.terminal.types.OrderTimestamp;
import com.quanenor.terminal.util.DiscountCalculator;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.display.CurrencyFormat;
import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.util.geocoder.task.ReverseGeocodeTask;
import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;
import api.task.MakeHistoryPaymentTask;
import api.task.MakePaymentTask;
import api.task.VerifyCodeTask;
import api.task.VoucherApi.VerificationResult;

public class PaymentFragment extends Fragment {

    private FragmentActivity host;
    /**
     * Non-null only between onResume and onPause; onReceive ignores broadcasts while it is null.
     */
    private PaymentReceiver receiver = null;

    private Button refreshButton;
    private Button leftBottomButton;
    private Button rightBottomButton;
    private View buttonsDivider;
    private View pricePaidBlock;

    private TextView codeView;
    private TextView companyView;
    private TextView projectView;
    private TextView userView;
    private TextView moneyView;
    private TextView quantityView;
    private TextView priceView;
    private TextView pricePaidView;
    private TextView addressView;
    private View addressContainer;

    /**
     * Rebuilt by refreshPaymentState and filled by bindOrderInfo; showPriceLimitDialog sets its
     * balance to the current price before handing it to the activity.
     */
    private DriverInfo priceResult;
    /**
     * Taken from TaxiState.getTariffRule in onCreateView; when non-null, payment goes through
     * MakeHistoryPaymentTask with its order and timestamp, and the pickup address is shown.
     */
    private OrderTimestamp selectedOrder;
    /**
     * Last successful verification; a courseAmount above zero makes the pay button ask for
     * confirmation first.
     */
    private VerificationResult orderInfo;

    /**
     * Copied from state.pinRequired; when false, payments are sent with the PIN "0" and no dialog
     * is shown.
     */
    private boolean askBeforePay = true;
    /**
     * Price now on screen; it sets whether the pay button is visible and is the amount passed to
     * the payment tasks.
     */
    private double price = 0;
    /**
     * Set by startPayment and cleared only by the payment-response broadcast or by cancelling the
     * PIN dialog; while set, startPayment shows an error and confirmPriceDialog does nothing.
     */
    private boolean paymentInProgress = false;
    /**
     * Cleared by either dialog button and by dismissal, so the confirmation dialog can be opened
     * again after any of them.
     */
    private boolean dialogShowing = false;

    public PaymentFragment() {
        priceResult = new DriverInfo();
        orderInfo = null;

        selectedOrder = null;
    }

    private class PaymentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (receiver == null)
                return; // dismissing stage

            if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
                TerminalCallbacks activity = (TerminalCallbacks)getActivity();
                activity.goBack();
            } else if (intent.getAction().equals("com.quanenor.terminal.VOUCHER_PAYMENT_VERIFICATION_RESPONSE_CHANGE")) {
                refreshPaymentState();
            } else if (intent.getAction().equals("com.quanenor.terminal.VOUCHER_PAYMENT_PAYMENT_RESPONSE_CHANGE")) {
                // A finished payment leaves only the refresh button, unless TaxiState has a
                // pending action, and lets a new payment start.
                showRefreshOnly();
                paymentInProgress = false;
            } else if (intent.getAction().equals("com.quanenor.terminal.VOUCHER_ASK_FOR_CONFIRM_PRICE_REPLAY_RECEIVED")) {
                // The extra defaults to false, so a reply without it never starts a payment.
                boolean accept = intent.getBooleanExtra("accepted", false);
                if (accept) {
                    startPayment();
                }
            }
        }
    }

    /**
     * While TaxiState holds a pending action the buttons are left as they are.
     */
    private void showRefreshOnly() {
        TaxiState sessionState = TaxiState.instance;
        if (sessionState.getPendingAction() == null) {
            leftBottomButton.setVisibility(View.GONE);
            rightBottomButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
            buttonsDivider.setVisibility(View.GONE);
        }
    }

    private void refreshPaymentState() {
        // A fresh object keeps fields from an earlier verification from carrying over.
        priceResult = new DriverInfo();

        boolean showRefreshButton = false;
        TaxiState sessionState = TaxiState.instance;

        VerificationResult state = sessionState.getLocationMode();
        // An errorCode of -1 is the only result that gets bound; null or any other code leaves
        // just the refresh button.
        if (state == null || state.errorCode != -1)
            showRefreshButton = true;

        if (!showRefreshButton) {
            bindOrderInfo(state);

            SharedPreferences globalOptions = getActivity().getSharedPreferences("SharedPreferences_ConfigurationBundle", 0);
            // With the taximeter on, the price is the session's pre-discount price with the
            // session discount applied; otherwise it starts at 0 and the driver must enter one
            // with the left button.
            if (globalOptions.getString("UseTaximeter", "false").equals("true")) {
                double price = DiscountCalculator.applyDiscountType(
                        sessionState.getPriceBeforeDiscount(),
                        sessionState.getDiscount());
                showPrice(price);
            } else
                showPrice(0);
        } else {
            leftBottomButton.setVisibility(View.GONE);
            rightBottomButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
            buttonsDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The pay button and divider show only for a positive price: for 12.5 both appear next to the
     * left button, while for 0 only the left button is visible.
     */
    private void showPrice(double price) {
        this.price = price;

        refreshButton.setVisibility(View.GONE);
        leftBottomButton.setVisibility(View.VISIBLE);

        if (this.price > 0) {
            rightBottomButton.setVisibility(View.VISIBLE);
            buttonsDivider.setVisibility(View.VISIBLE);
        } else {
            rightBottomButton.setVisibility(View.GONE);
            buttonsDivider.setVisibility(View.GONE);
        }

        priceView.setText(CurrencyFormat.formatMoney(this.price));
    }


    private void confirmPriceDialog() {
        if (dialogShowing || paymentInProgress)
            return;
        dialogShowing = true;

        // Only reached from the pay button after orderInfo was checked as non-null with a positive
        // courseAmount.
        String voucherPriceStr = CurrencyFormat.formatMoney(orderInfo.courseAmount);
        MessageDialog dialog = new MessageDialog(host,
                getString(R.string.voucher_next_payment_confirmation_title),
                String.format(getString(R.string.voucher_next_payment_confirmation), voucherPriceStr));
        dialog.highlight();
        dialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startPayment();
                // startPayment runs before the flag is cleared; its own paymentInProgress check
                // blocks a second payment.
                dialogShowing = false;

            }
        });
        dialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogShowing = false;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * OK sends priceResult, with the current price as balance, to the activity; the answer comes
     * back as the ASK_FOR_CONFIRM_PRICE reply broadcast, which starts the payment when accepted.
     * Cancel does nothing.
     */
    private void showPriceLimitDialog() {
        MessageDialog dialog = new MessageDialog(host,
                getString(R.string.price_exceeds_limit),
                getString(R.string.price_exceeds_limit_dialog_message));
        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TerminalCallbacks activity = (TerminalCallbacks)getActivity();
                // The dialog can outlive the fragment's attachment, in which case getActivity
                // returns null and nothing is sent.
                if (activity != null) {
                    priceResult.balance = price;
                    activity.requestPriceConfirmation(priceResult);
                }
            }
        });
        dialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Both bounds are inclusive: with min 10 and max 300, prices 10 and 300 pass, while 9.99 and
     * 300.01 are out of range.
     */
    private boolean isPriceOutOfRange() {
        int min = TerminalSettings.getVoucherAskForConfirmPriceMin();
        int max = TerminalSettings.getVoucherAskForConfirmPriceMax();

        return price < min || price > max;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // host is set here rather than in onCreate; every listener and payment path below reads
        // it.
        host = getActivity();

        View rootView = inflater.inflate(R.layout.fragment_payment, container, false);
        rootView.findViewById(R.id.fragment_payment_header)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TerminalBroadcaster terminalBroadcaster = new TerminalBroadcaster(getActivity());
                    terminalBroadcaster.notifyBackButtonPressed();
                }
            });

        rightBottomButton = (Button)rootView.findViewById(R.id.right_bottom_btn);
        rightBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The range check comes first, so an out-of-range price needs the activity's
                // confirmation even when an amount was already paid.
                if (isPriceOutOfRange())
                    showPriceLimitDialog();
                else if (orderInfo != null && orderInfo.courseAmount > 0)
                    confirmPriceDialog();
                else
                    startPayment();
            }
        });

        leftBottomButton = (Button)rootView.findViewById(R.id.left_bottom_btn);
        leftBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiState sessionState = TaxiState.instance;
                double sessionPrice = sessionState.getPriceBeforeDiscount();
                DiscountType sessionDiscount = sessionState.getDiscount();
                EnterPriceDialog enterPriceDialog =
                        new EnterPriceDialog(host, true, sessionPrice, sessionDiscount);
                enterPriceDialog.setListener(new EnterPriceDialog.PriceListener() {
                    @Override
                    public void onConfirm(double priceValue, double discount) {
                        try {
                            // A discount above zero is shown as the price itself; otherwise the
                            // entered priceValue is used.
                            if (discount > 0)
                                showPrice(discount);
                            else
                                showPrice(priceValue);
                        } catch (Exception ex) {}
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                enterPriceDialog.show();
            }
        });

        refreshButton = (Button)rootView.findViewById(R.id.activity_payment_refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiState sessionState = TaxiState.instance;
                // Verifies the voucher code held as the session status text again; the receiver
                // re-reads the state on VERIFICATION_RESPONSE_CHANGE.
                VerifyCodeTask task = new VerifyCodeTask(host, sessionState.getStatusText(), null, null);
                task.execute();
            }
        });

        codeView = (TextView)rootView.findViewById(R.id.activity_payment_code);
        companyView = (TextView)rootView.findViewById(R.id.activity_payment_company);
        projectView = (TextView)rootView.findViewById(R.id.activity_payment_project);
        userView = (TextView)rootView.findViewById(R.id.activity_payment_user);
        moneyView = (TextView)rootView.findViewById(R.id.activity_payment_money);
        quantityView = (TextView)rootView.findViewById(R.id.activity_payment_quantity);
        priceView = (TextView)rootView.findViewById(R.id.activity_payment_price);

        pricePaidBlock = rootView.findViewById(R.id.activity_payment_price_paid_block);
        pricePaidView = (TextView)rootView.findViewById(R.id.activity_payment_price_paid);

        buttonsDivider = rootView.findViewById(R.id.fragment_payment_buttons_divider);

        addressContainer = rootView.findViewById(R.id.activity_payment_order_address_container);
        addressView = (TextView)rootView.findViewById(R.id.activity_payment_order_address);

        refreshPaymentState();

        // Read after refreshPaymentState, which does not use selectedOrder, so the call order
        // above does not change the bound details.
        OrderTimestamp order = TaxiState.instance.getTariffRule();
        selectedOrder = order;

        if (selectedOrder == null) {
            addressContainer.setVisibility(View.GONE);
        } else {
            addressView.setText(selectedOrder.order.getFromFullAddress());
            addressContainer.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is made on each resume and registered under four filters; the single
        // unregisterReceiver call in onPause removes them all.
        receiver = new PaymentReceiver();
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.VOUCHER_PAYMENT_VERIFICATION_RESPONSE_CHANGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.VOUCHER_PAYMENT_PAYMENT_RESPONSE_CHANGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.VOUCHER_ASK_FOR_CONFIRM_PRICE_REPLAY_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Refreshed again on every resume, since the verification state in TaxiState may have
        // changed while paused.
        refreshPaymentState();

        // Without a stored order and with the taximeter enabled, a running taximeter is sent
        // action 1 and the driver sees the taximeter_paused message.
        if (selectedOrder == null) {
            SharedPreferences globalOptions = getActivity().getSharedPreferences("SharedPreferences_ConfigurationBundle", 0);
            if (globalOptions.getString("UseTaximeter", "false").equals("true")) {
                TaxiState sessionState = TaxiState.instance;
                if (sessionState.getTaximeter().isRunning) {
                    TerminalBroadcaster notifier = new TerminalBroadcaster(getActivity());
                    notifier.notifyTaximeterAction(1);
                    MyApplication.getInstance().showErrorRes(R.string.taximeter_paused);
                }
            }
        }
    }

    /**
     * Expects a non-null state; refreshPaymentState calls it only when errorCode is -1. Empty
     * names fall back to "missing" strings, and -1 limits show as no_limit.
     */
    private void bindOrderInfo(VerificationResult state) {
        TaxiState sessionState = TaxiState.instance;

        String voucherName = sessionState.getStatusText();
        priceResult.driverName = voucherName;
        priceResult.phone = state.companyName; // used for company
        priceResult.email = state.jobName; // used for project
        priceResult.address = state.employeeName;

        askBeforePay = state.pinRequired;
        orderInfo = state;

        // masks all but the last digits of the code and groups it by four
        StringBuilder codeBuilder = new StringBuilder();
        // Positions 0 to 11 become X and later characters are kept, with a dash after positions 3,
        // 7 and 11 only: "1234567890123456" shows as "XXXX-XXXX-XXXX-3456", and a code shorter
        // than 12 characters is all X.
        for (int i = 0; i < voucherName.length(); ++i) {
            if (i < 12) {
                codeBuilder.append("X");
            } else {
                codeBuilder.append(voucherName.charAt(i));
            }

            if (((i + 1) % 4) == 0 && i < 15) {
                codeBuilder.append("-");
            }
        }
        codeView.setText(codeBuilder.toString());

        // The amount already paid is shown only when it is positive.
        if (state.courseAmount > 0) {
            pricePaidView.setText(CurrencyFormat.formatMoney(state.courseAmount));
            pricePaidBlock.setVisibility(View.VISIBLE);
        } else {
            pricePaidBlock.setVisibility(View.GONE);
        }

        String companyName = getString(R.string.company_name_is_missing);
        if (state.companyName.length() != 0)
            companyName = state.companyName;
        companyView.setText(companyName);

        String departmentName = getString(R.string.project_name_is_missing);
        if (state.jobName.length() != 0)
            departmentName = state.jobName;
        projectView.setText(departmentName);

        String userName = getString(R.string.user_name_is_missing);
        if (state.employeeName.length() != 0)
            userName = state.employeeName;
        userView.setText(userName);

        String maxMoney = getString(R.string.no_limit);
        if (state.acceptableAmount != -1) {
            maxMoney = CurrencyFormat.formatMoney(state.acceptableAmount);
        }
        moneyView.setText(maxMoney);

        String maxQuantity = getString(R.string.no_limit);
        if (state.acceptableLimitTravelMonth != -1) {
            maxQuantity = Integer.toString(state.acceptableLimitTravelMonth);
        }
        quantityView.setText(maxQuantity);


    }

    /**
     * Stores the reverse-geocoded current position as the pickup address in TaxiState before
     * sending the payment, so the address is set before either task starts.
     */
    private void fetchAddressAndPay() {
        ReverseGeocodeTask task = new ReverseGeocodeTask(new ReverseGeocodeTask.Callback() {
            @Override
            public void onAddressResult(Address currentAddress) {
                TaxiState sessionState = TaxiState.instance;
                sessionState.setPickupAddress(currentAddress);

                if (askBeforePay) {
                    EnterPinDialog dialog = new EnterPinDialog(host);
                    dialog.setPrice(price);
                    dialog.setListener(new EnterPinDialog.PinEntryListener() {
                        @Override
                        public void onPinEntered(String pinValue) {
                            MakePaymentTask task = new MakePaymentTask(host, price, pinValue);
                            task.execute();
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling the PIN entry is the only path here that clears
                            // paymentInProgress without a payment response.
                            paymentInProgress = false;
                        }
                    });
                    dialog.show();
                } else {
                    MakePaymentTask task = new MakePaymentTask(host, price, "0");
                    task.execute();
                }

            }

        });
        task.execute();
    }

    /**
     * Same PIN logic as fetchAddressAndPay, but it sends the stored order and its timestamp and
     * does no address lookup.
     */
    private void payWithOrder() {
        if (askBeforePay) {
            EnterPinDialog dialog = new EnterPinDialog(host);
            dialog.setPrice(price);
            dialog.setListener(new EnterPinDialog.PinEntryListener() {
                @Override
                public void onPinEntered(String pinValue) {
                    MakeHistoryPaymentTask task = new MakeHistoryPaymentTask(host, price, pinValue,
                            selectedOrder.order, selectedOrder.timestamp);
                    task.execute();
                }

                @Override
                public void onCancel() {
                    paymentInProgress = false;
                }
            });
            dialog.show();
        } else {
            MakeHistoryPaymentTask task = new MakeHistoryPaymentTask(host, price, "0",
                    selectedOrder.order, selectedOrder.timestamp);
            task.execute();
        }
    }

    private void startPayment() {
        if (paymentInProgress) {
            MyApplication.getInstance().showErrorRes(R.string.payment_in_progress);
            return;
        }

        // The flag is set before either path starts, so a second tap or an accepted confirmation
        // reply during the lookup or PIN entry is rejected.
        paymentInProgress = true;
        if (selectedOrder != null)
            payWithOrder();
        else
            fetchAddressAndPay();
    }

}
