/*
 * Runs a chain of checks before a requested terminal state is applied, keyed on the state stored
 * by setState. The chain goes setState, checkPendingPayment, checkCardPayment,
 * checkVoucherPayment, checkReceiptPayment, checkReceipts, checkTransactions, checkInvoices,
 * checkOrderStatus and applyState, which calls activity.sendStateAndRefresh with that state. Every
 * guard after the first asks TerminalSettings.isStateChangeBlocked(state). A step that shows a
 * dialog, or hands off to a MainActivity method with the argument 1, stops the chain until a
 * button resumes it. The payment lookup runs on StateChangeTask and resumes at checkReceipts.
 */
package com.quanenor.terminal.util;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.MainActivity;
import com.quanenor.terminal.activity.dialogs.CancelReasonDialog;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.database.TextMessageDao;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderType;

import app.payment.PaymentClient;
import api.response.OperationResponse;
import app.session.TaxiState;

public class StateChangeHandler {

    private final MainActivity activity;
    /**
     * Every check shares this value, and only setState assigns it, so a check called directly uses
     * the last requested state, or 0 before any call.
     */
    int state;

    public StateChangeHandler(MainActivity activity) {
        this.activity = activity;
    }

    private int hasPendingOrders() {
        // Counts unread text messages through a DAO that is opened and flushed here on each call.
        TextMessageDao textMessageDao = new TextMessageDao(activity);
        textMessageDao.open();
        int unread = textMessageDao.countUnread();
        textMessageDao.flush();
        return unread;
    }

    /**
     * The state is stored before the chain starts because every later step reads this field,
     * including steps resumed from dialogs and from the background task.
     */
    public void setState(final int state) {
        String msgStateChange = "changeState " + state;
        this.state = state;
        checkPendingPayment();
    }

    public void checkPendingPayment() {
        // A request for state 2 is refused while dashboards block the free state and at least one
        // unread message exists. The dialog's only button opens the dashboard, and the chain does
        // not continue.
        if (TerminalSettings.isFreeStateBlockedByDashboards() && state == 2 && hasPendingOrders() > 0) {
            MessageDialog messageDialog = new MessageDialog(activity, activity.getString(R.string.attention), activity.getString(R.string.cannot_change_state_warning_message));
            messageDialog.setPositiveButton(R.string.dashboard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.showDashboardView();
                }});
            messageDialog.highlight();
            messageDialog.show();
        } else {
            checkCardPayment();
        }
    }

    public void checkCardPayment() {
        OrderType order = TaxiState.instance.getActiveOrder();
        // The step is blocked only when the change is blocked for this state and an active order
        // has vias and is not complete; a null order passes on.
        boolean preventStateChangeByCardPayment = TerminalSettings.isStateChangeBlocked(state)
                && order != null && order.hasVias() && !order.isComplete();
        if (preventStateChangeByCardPayment) {
            // The first listener refreshes the drawers and goes on to the voucher check; the
            // second ends the change.
            activity.showViaCompletionDialog(order.allViasValid(), order.hasOriginAndDestinationVias(), order.allPassengersValid(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.refreshDrawers();
                            checkVoucherPayment();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
        } else {
            checkVoucherPayment();
        }
    }

    public void checkVoucherPayment() {
        if (TerminalSettings.isStateChangeBlocked(state) && TerminalSettings.hasCurrentOrderQrCode()) {
            MessageDialog voucherDialog = new MessageDialog(activity, activity.getString(R.string.close_application_voucher_title), activity.getString(R.string.set_terminal_state_voucher_messsage));
            voucherDialog.setPositiveButton(R.string.PAY, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    TaxiState state = TaxiState.instance;
                    // PAY sets the reservation flag and opens the payment buttons without
                    // continuing the chain from this handler.
                    state.setReservation(true);
                    activity.showPaymentButtonsFragment();
                }
            });
            voucherDialog.setNegativeButton(R.string.SKIP, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.refreshDrawers();
                    checkReceiptPayment();
                }
            });
            voucherDialog.setCancelButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            voucherDialog.show();
        } else {
            checkReceiptPayment();
        }
    }

    public void checkReceiptPayment() {
        if (TerminalSettings.isStateChangeBlocked(state) && TerminalSettings.hasCurrentOrderPaymentCode()) {
            // With a payment code, StateChangeTask decides asynchronously whether to go on at
            // checkReceipts.
            new StateChangeTask(TaxiState.instance.getActiveOrderId()).execute();
        } else {
            checkReceipts();
        }
    }

    public void checkReceipts() {
        // Branch order matters here. Asking for the price opens the cash dialog with 1 when the
        // cash register is not shown, and with 0 when it is. Only when the price is not asked is
        // the receipt question offered.
        if (TerminalSettings.isStateChangeBlocked(state) && TerminalSettings.isPriceAskedOnOrderFinished() && !TerminalSettings.isCashRegisterShown()) {
            activity.showPaymentByCashDialog(1);
        } else if (TerminalSettings.isStateChangeBlocked(state) && TerminalSettings.isPriceAskedOnOrderFinished()) {
            activity.showPaymentByCashDialog(0);
        } else if (TerminalSettings.isStateChangeBlocked(state) && TerminalSettings.isCashRegisterOpenable()) {
            MessageDialog cancelDialog = new MessageDialog(activity,
                    activity.getString(R.string.close_application_receipt_title), activity.getString(R.string.set_terminal_state_receipt_messsage));
            cancelDialog.setPositiveButton(R.string.CREATE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.showReceiptDialog();
                }
            });
            cancelDialog.setNegativeButton(R.string.SKIP, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // SKIP asks for a reason in a dialog that cannot be cancelled; each choice
                    // logs the reason, refreshes the drawers and continues with checkTransactions.
                    CancelReasonDialog reasonDialog = new CancelReasonDialog(activity);
                    reasonDialog.setCancelable(false);
                    reasonDialog.setListener(new CancelReasonDialog.Listener() {
                        @Override
                        public void onVoucher() {
                            activity.sendLog("ReceiptCancelReason voucher");
                            activity.refreshDrawers();
                            checkTransactions();
                        }

                        @Override
                        public void onInvoice() {
                            activity.sendLog("ReceiptCancelReason invoice");
                            activity.refreshDrawers();
                            checkTransactions();
                        }

                        @Override
                        public void onOther() {
                            activity.sendLog("ReceiptCancelReason other");
                            activity.refreshDrawers();
                            checkTransactions();
                        }
                    });
                    reasonDialog.show();
                }
            });
            cancelDialog.setCancelButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            cancelDialog.show();
        } else {
            checkTransactions();
        }
    }

    public void checkTransactions() {
        if (TerminalSettings.isStateChangeBlocked(state) && TerminalSettings.isPaymentMethodAskedOnOrderFinished()) {
            // Hands off to the driver state dialog with 1; nothing here calls checkInvoices.
            activity.showDriverStateDialog(1);
        } else {
            checkInvoices();
        }
    }

    public void checkInvoices() {
        if (TerminalSettings.isStateChangeBlocked(state) && TerminalSettings.isCarMileageAskedOnOrderFinished()) {
            // Hands off to the mileage dialog with 1 instead of going on to checkOrderStatus.
            activity.showCarMileageDialog(1);
        } else {
            checkOrderStatus();
        }
    }

    public void checkOrderStatus() {
        // A street order with no end set sends the end address, and an active taxi order that is
        // not flagged sends the start address. Only when neither applies is the state applied
        // directly.
        if (TerminalSettings.isStateChangeBlocked(state) && TerminalSettings.isOrderFromStreetAndUnset()) {
            activity.startSendEndAddressThread(1);
        } else if (TerminalSettings.isStateChangeBlocked(state) && TerminalSettings.isTaxiOrderActive() && !TerminalSettings.isOrderFlagged(TaxiState.instance.getActiveOrder())) {
            activity.startSendStartAddressThread(1);
        } else {
            applyState();
        }
    }

    public void applyState() {
        // Within the chain, this step is reached only when no earlier check stopped it.
        activity.sendStateAndRefresh(state);
    }

    /**
     * Looks up the payment for the active order off the UI thread, between a progress dialog shown
     * in onPreExecute and dismissed in onPostExecute.
     */
    private class StateChangeTask extends AsyncTask<Void, Void, OperationResponse> {

        private final OrderIDType orderId;

        public StateChangeTask(OrderIDType orderId) {
            this.orderId = orderId;
        }

        @Override
        protected OperationResponse doInBackground(Void... no) {
            // The client is built from the base number and send counter that TaxiState holds when
            // the task runs.
            PaymentClient paymentClient = new PaymentClient(TaxiState.instance.getBaseNumber(), TaxiState.instance.getSendCounter());
            OperationResponse response = paymentClient.getPayment(orderId.orderId);
            if (response != null) {
                String msgPayResponse = "response error_code = " + response.status;
            }
            return response;
        }

        @Override
        protected void onPostExecute(OperationResponse response) {
            activity.dismissProgressDialog();

            if (response != null) {
                long operationId = response.operationId;
                // The status tested below comes from the response's count field.
                int status = response.count;

                // An operationId of 0 asks whether to go on without payment info, and Yes resumes
                // at checkReceipts. A nonzero id with count 1 or 2 is stored with setDelay, and
                // the change stops at an OK dialog. Any other count, or a null response, continues
                // at checkReceipts.
                if (operationId == 0) {
                    MessageDialog consoleMessageDialog = new MessageDialog(activity, activity.getString(R.string.card_payment_title), activity.getString(R.string.card_payment_no_payment_info_state_change));
                    consoleMessageDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            checkReceipts();
                        }
                    });
                    consoleMessageDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    consoleMessageDialog.setCancelable(false);
                    consoleMessageDialog.show();
                } else if (status == 1 || status == 2) {
                    TaxiState.instance.setDelay(operationId);
                    MessageDialog consoleMessageDialog = new MessageDialog(activity, activity.getString(R.string.card_payment_title), activity.getString(R.string.card_payment_in_progress_info_state_change));
                    consoleMessageDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    consoleMessageDialog.setCancelable(false);
                    // Back cannot dismiss this dialog, and OK only closes it.
                    consoleMessageDialog.show();
                } else {
                    checkReceipts();
                }
            } else {
                checkReceipts();
            }
        }

        @Override
        protected void onPreExecute() {
            activity.showProgressDialog();
        }
    }
}
