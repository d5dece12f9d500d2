/*
 * Pays for the current trip and reports the result through the activity's connection callbacks and
 * dialogs. onPreExecute shows a non-cancelable progress dialog with orientation locked.
 * doInBackground gets or reuses the operation id kept in TaxiState, gathers order or trip data,
 * calls VoucherApi.payment and stores the result as the pending action. onPostExecute reads the
 * pending action and operation id back from TaxiState, maps them to a status, updates the order
 * price, sends or reports the route and shows the outcome. These shared TaxiState fields are what
 * connect the background step to the UI step.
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
import com.quanenor.terminal.service.TrackRecorder;
import com.quanenor.terminal.types.GeoPoint;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ActivityHelper;
import com.quanenor.terminal.util.DiscountCalculator;
import app.broadcast.TerminalBroadcaster;
import app.connection.ConnectionState;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Date;

/**
 * Pays for the active order, or for the empty-order id when there is none. The operation id is
 * kept in TaxiState through setPaymentOperationId and reused while it stays nonzero.
 */
public class MakePaymentTask extends AsyncTask<Void, Void, VoucherApi.PaymentResult> {

    private final FragmentActivity activity;
    private final double amount;
    private final String tariffId;
    /**
     * Written in doInBackground and read in onPostExecute, which runs afterwards.
     */
    private long orderId = 0;
    private ProgressDialog progressDialog;

    private final TerminalBroadcaster localStore;

    public MakePaymentTask(FragmentActivity activity, double amount, String tariffId) {
        this.activity = activity;
        this.amount = amount;
        this.tariffId = tariffId;
        this.localStore = new TerminalBroadcaster(activity);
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

        VoucherApi.OperationResult resp;
        VoucherApi.PaymentResult response = null;
        VoucherApi apiClient = new VoucherApi();

        // A stored id of 0 means a new operation is requested; if that request fails, the id is
        // reset to 0 and the pending action cleared, so onPostExecute ends with status 308.
        if (TaxiState.instance.getPaymentOperationId() == 0) {
            resp = apiClient.getOperation();

            if (resp != null && resp.operationId > 0) {
                TaxiState.instance.setPaymentOperationId(resp.operationId);
            } else {
                TaxiState.instance.setPaymentOperationId(0);
                TaxiState.instance.setPendingAction(null);

                return null;
            }
        }

        orderId = 0;
        String fromAddress = null;
        String toAddress = null;
        String addressComment = null;
        String orderComment = null;
        String customerName = null;
        String companyName = null;

        // With an active order, its own data is sent; otherwise only the empty-order id and the
        // session addresses are sent.
        if (TaxiState.instance.getActiveOrder() != null) {
            orderId = TaxiState.instance.getActiveOrder().orderId.orderId;
            fromAddress = TaxiState.instance.getActiveOrder().getFromAddress();
            toAddress = TaxiState.instance.getActiveOrder().getToAddress();

            if (toAddress == null || toAddress.isEmpty()) {
                if (TaxiState.instance.getPickupAddress() != null)
                    toAddress = TaxiState.instance.getPickupAddress().toString();
            }

            addressComment = TaxiState.instance.getActiveOrder().addressComment;
            orderComment = TaxiState.instance.getActiveOrder().getFullComment();

            customerName = TaxiState.instance.getActiveOrder().customerName;
            companyName = TaxiState.instance.getActiveOrder().customerCompanyName;
        } else {
            // In this branch the destination address is sent as the from address and the pickup
            // address as the to address.
            orderId = TaxiState.instance.getEmptyOrderId().orderId;

            if (!(TaxiState.instance.getDestinationAddress() == null))
                fromAddress = TaxiState.instance.getDestinationAddress().toString();

            if (!(TaxiState.instance.getPickupAddress() == null))
                toAddress = TaxiState.instance.getPickupAddress().toString();
        }

        // The pickup address is cleared only after it has been read above, so a later payment does
        // not pick it up again.
        TaxiState.instance.setPickupAddress(null);

        // A null tariffId is sent as 0, and a non-numeric one throws NumberFormatException. The
        // operation id comes from getPaymentOperationId.
        response = apiClient.payment(TaxiState.instance.getBaseNumber(), TaxiState.instance.getSendCounter(), TaxiState.instance.getStatusText(),
                tariffId == null ? 0 : Integer.parseInt(tariffId), amount, TaxiState.instance.getPaymentOperationId(), orderId,
                fromAddress, toAddress, addressComment, orderComment,
                customerName, companyName);

        // Stored even when null; onPostExecute reads the result back from here.
        TaxiState.instance.setPendingAction(response);

        if (response != null) {
            String logMessage = "MakePaymentTask: response status = " + response.errorCode;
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

        int status = 2;
        // Read back from TaxiState; this task does not reset it after success, so the next
        // MakePaymentTask reuses it.
        final long operationId = TaxiState.instance.getPaymentOperationId();

        // The result stored in the session state is used here, not the task's own result.
        response = TaxiState.instance.getPendingAction();

        // When an id exists, setServerTime is called with it before the response is checked.
        if (operationId > 0) {
            ((TerminalCallbacks) activity).getConnectionCallbacks().setServerTime(operationId);
            if (response == null) {
                status = 2;
            } else {
                status = response.errorCode;
                // Any errorCode other than -1 is an error; -1 is success.
                if (status != -1) {
                    errorString = VoucherApi.getErrorMessage(status, MyApplication.getInstance().getBaseContext()) + activity.getString(R.string.payment_cash);
                }
            }
        } else {
            // No operation id, e.g. after a failed getOperation, gives status 308 regardless of
            // the response.
            errorString = VoucherApi.getErrorMessage(308, MyApplication.getInstance().getBaseContext()) + activity.getString(R.string.payment_cash);
            status = 308;
        }

        final ConnectionCallbacks callback = ((TerminalCallbacks) activity).getConnectionCallbacks();
        if (TaxiState.instance.getConnectionState() == ConnectionState.Connected && callback != null) {
            final boolean success = status == -1;
            final String message = success ? "" : errorString;
            // The order id captured in the background step is wrapped in a new OrderIDType; the
            // update goes out only while connected.
            callback.onOrderUpdate(new OrderIDType(this.orderId), this.amount, success, message, TaxiState.instance.getStatusText(), operationId);
        }

        // response is non-null here, since status -1 comes only from a non-null pending action.
        if (status == -1) {
            String amountLogMessage = "course_amount: " + response.courseAmount;
            if (TaxiState.instance.getConnectionState() == ConnectionState.Connected && callback != null) {
                // courseAmount is converted back through the session discount before it becomes
                // the order price.
                final double price = DiscountCalculator.revertDiscountType(response.courseAmount, TaxiState.instance.getDiscount());
                callback.setOrderPrice(new OrderIDType(this.orderId), price, 0);
            }

            // A recorded route is uploaded under the operation id; with no points and a live
            // connection, the order time is reported instead, with an empty order id and the
            // current date.
            ArrayList<GeoPoint> points = TrackRecorder.getInstance().getRoute();
            if (!points.isEmpty()) {
                new SendRouteTask(operationId, points).execute();
            } else if (TaxiState.instance.getConnectionState() == ConnectionState.Connected) {
                ((TerminalCallbacks) activity).getConnectionCallbacks().onOrderTime(operationId, new OrderIDType(), new Date());
            }

            MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.success), activity.getString(R.string.payment_success));
            // onPaymentFinished runs only after OK is pressed, since the dialog cannot be
            // cancelled.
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
