/*
 * Walks the driver through a fixed chain of checks before the closing prompt, where each step
 * either shows a dialog or calls the next step directly. The chain runs startClose,
 * checkCardPayment, checkVoucherPayment, checkReceiptPayment, checkCardPaymentStatus,
 * checkReceipts, checkTransactions, checkInvoices and finishClose. Every guard starts with
 * TerminalSettings.isBusyOrAlmostFreeState(), so outside that state the chain falls straight
 * through to activity.closeDrawerPrompt(). Some buttons resume the chain at a later step, cancel
 * buttons end it with nothing done, and some steps hand control to a MainActivity method with the
 * argument 2. One step queries the payment server on a background task and resumes from its
 * result.
 */
package com.quanenor.terminal.util;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.MainActivity;
import com.quanenor.terminal.activity.dialogs.CancelReasonDialog;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderType;

import app.payment.PaymentClient;
import api.response.OperationResponse;
import app.session.TaxiState;

public class CloseStateHandler {

    /**
     * All dialogs, drawer refreshes and final actions go through this activity, and the handler
     * keeps no other state, so each step reads its conditions afresh from TerminalSettings and
     * TaxiState.
     */
    private final MainActivity activity;

    public CloseStateHandler(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * This is the entry point; calling a later check directly skips every step before it.
     */
    public void startClose() {
        checkCardPayment();
    }

    public void checkCardPayment() {
        OrderType order = TaxiState.instance.getActiveOrder();
        // The step is blocked only when an active order has vias and is not complete; a null
        // order, or one without vias, passes on.
        boolean preventStateChangeByCardPayment = TerminalSettings.isBusyOrAlmostFreeState()
                && order != null && order.hasVias() && !order.isComplete();
        if (preventStateChangeByCardPayment) {
            // The dialog gets the order's three validity flags. Its first listener refreshes the
            // drawers and resumes at the voucher check, while the second does nothing, which
            // leaves the close aborted.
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
        if (TerminalSettings.isBusyOrAlmostFreeState() && TerminalSettings.hasCurrentOrderQrCode()) {
            MessageDialog voucherDialog = new MessageDialog(activity, activity.getString(R.string.close_application_voucher_title), activity.getString(R.string.set_terminal_state_voucher_messsage));
            voucherDialog.setPositiveButton(R.string.PAY, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    TaxiState state = TaxiState.instance;
                    // PAY sets the reservation flag and opens the payment buttons; this handler
                    // does not continue the chain from here.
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
        if (TerminalSettings.isBusyOrAlmostFreeState() && TerminalSettings.hasCurrentOrderPaymentCode()) {
            // With a payment code, the chain continues asynchronously: CloseStateTask either
            // resumes at checkCardPaymentStatus or stops at a dialog, depending on the server
            // reply.
            new CloseStateTask(TaxiState.instance.getActiveOrderId()).execute();
        } else {
            checkCardPaymentStatus();
        }
    }

    public void checkCardPaymentStatus() {
        // The first matching branch wins. Asking for the price opens the cash payment dialog with
        // 0; otherwise, an openable cash register leads to the receipt question.
        if (TerminalSettings.isBusyOrAlmostFreeState() && TerminalSettings.isPriceAskedOnOrderFinished()) {
            activity.showPaymentByCashDialog(0);
        } else if (TerminalSettings.isBusyOrAlmostFreeState() && TerminalSettings.isCashRegisterOpenable()) {
            MessageDialog cancelDialog = new MessageDialog(activity,
                    activity.getString(R.string.close_application_receipt_title), activity.getString(R.string.set_terminal_state_receipt_messsage));
            cancelDialog.setPositiveButton(R.string.CREATE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // CREATE opens the receipt dialog and does not continue the chain itself.
                    activity.showReceiptDialog();
                }
            });
            cancelDialog.setNegativeButton(R.string.SKIP, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // SKIP requires a reason in a dialog that cannot be cancelled. Each of its
                    // three choices logs the reason, refreshes the drawers and continues with
                    // checkReceipts.
                    CancelReasonDialog reasonDialog = new CancelReasonDialog(activity);
                    reasonDialog.setCancelable(false);
                    reasonDialog.setListener(new CancelReasonDialog.Listener() {
                        @Override
                        public void onVoucher() {
                            activity.sendLog("ReceiptCancelReason voucher");
                            activity.refreshDrawers();
                            checkReceipts();
                        }

                        @Override
                        public void onInvoice() {
                            activity.sendLog("ReceiptCancelReason invoice");
                            activity.refreshDrawers();
                            checkReceipts();
                        }

                        @Override
                        public void onOther() {
                            activity.sendLog("ReceiptCancelReason other");
                            activity.refreshDrawers();
                            checkReceipts();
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
            checkReceipts();
        }
    }

    public void checkReceipts() {
        if (TerminalSettings.isBusyOrAlmostFreeState() && TerminalSettings.isPaymentMethodAskedOnOrderFinished()) {
            // Hands off to the driver state dialog with 2; nothing here calls checkTransactions.
            activity.showDriverStateDialog(2);
        } else {
            checkTransactions();
        }
    }

    public void checkTransactions() {
        if (TerminalSettings.isBusyOrAlmostFreeState() && TerminalSettings.isCarMileageAskedOnOrderFinished()) {
            // Hands off to the mileage dialog with 2 instead of continuing to checkInvoices.
            activity.showCarMileageDialog(2);
        } else {
            checkInvoices();
        }
    }

    public void checkInvoices() {
        // A street order with no end set sends the end address. Otherwise, an active taxi order
        // that is not flagged sends the start address. The close finishes here only when neither
        // applies.
        if (TerminalSettings.isBusyOrAlmostFreeState() && TerminalSettings.isOrderFromStreetAndUnset()) {
            activity.startSendEndAddressThread(2);
        } else if (TerminalSettings.isBusyOrAlmostFreeState() && TerminalSettings.isTaxiOrderActive() && !TerminalSettings.isOrderFlagged(TaxiState.instance.getActiveOrder())) {
            activity.startSendStartAddressThread(2);
        } else {
            finishClose();
        }
    }

    public void finishClose() {
        activity.closeDrawerPrompt();
    }

    /**
     * Runs the payment lookup off the UI thread, with a progress dialog shown from onPreExecute
     * until onPostExecute.
     */
    private class CloseStateTask extends AsyncTask<Void, Void, OperationResponse> {

        private final OrderIDType orderId;

        public CloseStateTask(OrderIDType orderId) {
            this.orderId = orderId;
        }

        @Override
        protected OperationResponse doInBackground(Void... no) {
            // Builds a new client from the base number and send counter that TaxiState holds when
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
            // The progress dialog is dismissed first on every outcome, including a null response.
            activity.dismissProgressDialog();

            if (response != null) {
                long operationId = response.operationId;
                // The status tested below is read from the response's count field, not from its
                // status field.
                int status = response.count;

                // The branches are as follows. An operationId of 0 asks whether to go on without
                // payment info. A nonzero id with count 1 or 2 stores the id through setDelay and
                // stops at an OK dialog. Any other count, or a null response, continues at
                // checkCardPaymentStatus.
                if (operationId == 0) {
                    MessageDialog closeTaskDialog = new MessageDialog(activity, activity.getString(R.string.card_payment_title), activity.getString(R.string.card_payment_no_payment_info_state_change));
                    closeTaskDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Yes continues the chain and No ends it; the dialog cannot be
                            // dismissed with back.
                            checkCardPaymentStatus();
                        }
                    });
                    closeTaskDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    closeTaskDialog.setCancelable(false);
                    closeTaskDialog.show();
                } else if (status == 1 || status == 2) {
                    // The chain stops here, and nothing in this handler resumes it after OK.
                    TaxiState.instance.setDelay(operationId);
                    MessageDialog closeTaskDialog = new MessageDialog(activity, activity.getString(R.string.card_payment_title), activity.getString(R.string.card_payment_in_progress_info_state_change));
                    closeTaskDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    closeTaskDialog.setCancelable(false);
                    closeTaskDialog.show();
                } else {
                    checkCardPaymentStatus();
                }
            } else {
                checkCardPaymentStatus();
            }
        }

        @Override
        protected void onPreExecute() {
            activity.showProgressDialog();
        }
    }
}
