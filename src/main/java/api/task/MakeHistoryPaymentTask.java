/*
 * Sends a payment for a given history order and then reports the outcome to the activity.
 * onPreExecute locks orientation and shows a progress dialog. doInBackground makes sure an
 * operation id exists and calls VoucherApi.payment with the order's addresses, comments and
 * customer data. onPostExecute maps the result to a status, notifies the connection callbacks,
 * shows a success or error dialog and broadcasts the change. The payment result is also stored in
 * TaxiState as the pending action.
 */
package api.task;

import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.activity.dialogs.ProgressDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ActivityHelper;
import com.quanenor.terminal.util.DiscountCalculator;
import app.broadcast.TerminalBroadcaster;
import app.connection.ConnectionState;
import app.session.TaxiState;

public class MakeHistoryPaymentTask extends AsyncTask<Void, Void, VoucherApi.PaymentResult> {

    private final FragmentActivity activity;
    private final double amount;
    private final String tariffId;
    /**
     * Set only when ensureOperationId had to request a new operation; onPostExecute then also
     * reports the order time.
     */
    private boolean operationCreated = false;
    private ProgressDialog progressDialog;

    private final OrderType order;

    /**
     * A value above 0 from the constructor skips the lookup; onPostExecute also reads it and
     * reports status 308 when it is still 0 or less.
     */
    private long operationId = 0;
    private final TerminalBroadcaster localStore;
    private final VoucherApi apiClient = new VoucherApi();

    public MakeHistoryPaymentTask(FragmentActivity activity, double amount, String tariffId, OrderType order, long operationId) {
        this.activity = activity;
        this.amount = amount;
        this.tariffId = tariffId;
        this.order = order;
        this.operationId = operationId;
        this.localStore = new TerminalBroadcaster(activity);
    }

    // Looks up the operation of the order; when the order has none yet, a new operation is requested.
    private boolean ensureOperationId() {
        if (operationId > 0) {
            return true;
        }

        // The send counter from TaxiState goes in the second argument, the same slot that
        // GetOrderOperationIdTask fills with an operator id.
        VoucherApi.OperationResult resp = apiClient.getOperationByOrderId(this.order.orderId.orderId, TaxiState.instance.getSendCounter());
        // A null result or any errorCode other than -1 counts as failure.
        if (resp == null || resp.errorCode != -1) {
            return false;
        }

        // An operationId of 0 means the order has none yet, e.g. the lookup returns 0 and
        // getOperation returns 57, so operationId becomes 57 and operationCreated becomes true.
        if (resp.operationId == 0) {
            resp = apiClient.getOperation();
            if (resp == null || resp.operationId <= 0) {
                return false;
            }

            operationId = resp.operationId;
            operationCreated = true;
            return true;
        }

        // A negative id leaves operationId at 0 yet returns true, so the payment goes out with 0
        // and onPostExecute reports status 308.
        if (resp.operationId > 0) {
            operationId = resp.operationId;
        }
        return true;
    }

    private void dismissDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            progressDialog = null;

            ActivityHelper.setOrientationLock(activity, false);
        }
    }

    private void showDialog() {
        ActivityHelper.setOrientationLock(activity, true);

        if (progressDialog != null)
            progressDialog.dismiss();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected VoucherApi.PaymentResult doInBackground(Void... params) {
        VoucherApi.PaymentResult response = null;

        if (order == null) {
            // Without an order nothing is sent, and the stored pending action is left as it was.
            return null;
        }

        String firstLogMessage = "Payment mOperationId 1" + operationId;

        if (!ensureOperationId()) {
            // The pending action is cleared so that a previous payment result is no longer stored
            // as the current one.
            TaxiState.instance.setPendingAction(null);

            return null;
        }

        String secondLogMessage = "Payment mOperationId 2" + operationId;

        long orderId = order.orderId.orderId;

        String fromAddress = order.getFromAddress();
        String toAddress = order.getToAddress();

        // A null or empty destination falls back to the pickup address from TaxiState, if one is
        // set.
        if (toAddress == null || toAddress.isEmpty()) {
            if (TaxiState.instance.getPickupAddress() != null) {
                toAddress = TaxiState.instance.getPickupAddress().toString();
            }
        }

        String addressComment = order.addressComment;
        String orderComment = order.getFullComment();

        String customerName = order.customerName;
        String companyName = order.customerCompanyName;

        // A null tariffId is sent as 0; a non-numeric one throws NumberFormatException on the
        // background thread.
        response = apiClient.payment(TaxiState.instance.getBaseNumber(), TaxiState.instance.getSendCounter(), TaxiState.instance.getStatusText(),
                tariffId == null ? 0 : Integer.parseInt(tariffId), amount, operationId, orderId,
                fromAddress, toAddress, addressComment, orderComment,
                customerName, companyName);

        // Stored even when null, replacing any earlier pending action.
        TaxiState.instance.setPendingAction(response);

        if (response != null) {
            String logMessage = "MakeHistoryPaymentTask: response status = " + response.errorCode;
        }

        return response;
    }

    @Override
    protected void onPreExecute() {
        showDialog();
    }

    @Override
    protected void onPostExecute(VoucherApi.PaymentResult response) {

        dismissDialog();
        String errorString = activity.getString(R.string.communication_error);

        // Status 2 is used when there is no response and 308 when there is no operation id. Any
        // errorCode other than -1 is shown as its API message with the payment_cash text appended.
        int status = 2;
        // Because operationId is checked first, a missing id gives status 308 whatever the
        // response holds.
        if (this.operationId > 0) {
            if (response == null) {
                status = 2;
            } else {
                status = response.errorCode;
                // Only -1 is success.
                if (status != -1) {
                    errorString = VoucherApi.getErrorMessage(status, MyApplication.getInstance().getBaseContext()) + activity.getString(R.string.payment_cash);
                }
            }
        } else {
            status = 308;
            errorString = VoucherApi.getErrorMessage(308, MyApplication.getInstance().getBaseContext()) + activity.getString(R.string.payment_cash);
        }

        // The activity must implement TerminalCallbacks, or this cast throws ClassCastException.
        final ConnectionCallbacks callback = ((TerminalCallbacks) activity).getConnectionCallbacks();
        if (TaxiState.instance.getConnectionState() == ConnectionState.Connected && callback != null) {
            final boolean success = status == -1;
            final String message = success ? "" : errorString;
            // The order update is sent only while connected; its message is empty on success and
            // holds the error text otherwise.
            callback.onOrderUpdate(this.order.orderId, this.amount, success, message, TaxiState.instance.getStatusText(), this.operationId);
        }

        if (status == -1) {
            if (TaxiState.instance.getConnectionState() == ConnectionState.Connected && callback != null) {
                // The server's courseAmount is converted back through the order's discount before
                // it is set as the order price.
                final double price = DiscountCalculator.revertDiscountType(response.courseAmount, this.order.getDiscount());
                callback.setOrderPrice(this.order.orderId, price, 0);
            }

            // The order time is reported only for an operation created by this task, not for one
            // that already existed.
            if (operationCreated && TaxiState.instance.getConnectionState() == ConnectionState.Connected && callback != null) {
                callback.onOrderTime(operationId, order.orderId, order.pickupDate);
            }

            MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.success), activity.getString(R.string.payment_success));
            // The dialog cannot be cancelled, so onPaymentFinished runs only when the user presses
            // OK.
            dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ((TerminalCallbacks) activity).onPaymentFinished();
                }
            });
            dialog.setCancelable(false);
            dialog.show();

        } else {
            (new MessageDialog(activity, activity.getString(R.string.error), errorString)).show();
        }

        // The broadcast goes out after success and failure alike.
        localStore.notifyVoucherPaymentPaymentResponseChanged();
    }
}
