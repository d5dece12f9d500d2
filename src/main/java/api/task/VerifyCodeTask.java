/*
 * Verifies a code, or a phone and password, with the voucher API and drives the next step of the
 * payment flow. onPreExecute shows the progress dialog and picks the id to send from TaxiState.
 * doInBackground calls VoucherApi.verify and stores the result through setLocationMode.
 * onPostExecute then records the QR value and reports success, offers an account choice for status
 * 252 that starts a new task, or shows an error, and it broadcasts the change in every case.
 */
package api.task;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.AccountSelectDialog;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.activity.dialogs.ProgressDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.ActivityHelper;
import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

public class VerifyCodeTask extends AsyncTask<Void, Void, VoucherApi.VerificationResult> {
    private final String code;
    private final String phone;
    private final String password;
    private final FragmentActivity activity;
    private ProgressDialog progressDialog;

    private final TerminalBroadcaster localStore;
    /**
     * Filled in onPreExecute, which runs on the UI thread before doInBackground reads it.
     */
    private long orderId = 0;

    public VerifyCodeTask(FragmentActivity activity, String code, String phone, String password) {
        this.code = code;
        this.phone = phone;
        this.password = password;
        this.activity = activity;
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
    protected VoucherApi.VerificationResult doInBackground(Void... params) {

        VoucherApi.VerificationResult response = null;
        VoucherApi apiClient = new VoucherApi();

        response = apiClient.verify(TaxiState.instance.getSendCounter(), code, phone, password, orderId);

        // The result is stored even when it is null.
        TaxiState.instance.setLocationMode(response);

        return response;
    }

    @Override
    protected void onPreExecute() {
        showDialog();

        // Without a tariff rule, the id from getPaymentOperationId is used. Otherwise the rule's operationId
        // is used.
        if (TaxiState.instance.getTariffRule() == null) {
            orderId = TaxiState.instance.getPaymentOperationId();
        } else {
            // The value taken here is the rule's timestamp field, which verify receives in its
            // order id argument.
            orderId = TaxiState.instance.getTariffRule().timestamp;
        }
    }

    @Override
    protected void onPostExecute(VoucherApi.VerificationResult response) {

        if (response != null) {
            String logMessage = "VerifyCodeTask: response status = " + response.errorCode;
        }

        dismissDialog();

        if (response != null && response.errorCode == -1) {
            // The QR code value becomes the status text, which the payment tasks later send with
            // VoucherApi.payment.
            TaxiState.instance.setStatusText(response.qrCodeValue);

            ((TerminalCallbacks) activity).onVerificationSucceeded();
        } else {
            // Status 252: several accounts match, so the user picks one and the code is verified again.
            if (response != null && response.errorCode == 252) {
                AccountSelectDialog dialog = new AccountSelectDialog(activity, response.accounts);

                dialog.setCallback(new AccountSelectDialog.AccountSelectListener() {
                    @Override
                    public void onAccountSelected(String account) {
                        // The chosen account is sent as the code, with no phone or password, in a
                        // fresh task, since an AsyncTask can run only once.
                        String logMessage = "onAccountSelected " + account;
                        (new VerifyCodeTask(activity, account, null, null)).execute();
                    }

                    // Cancelling ends the flow with no further request or message.
                    @Override
                    public void onCancel() {
                    }
                });

                dialog.show();
            } else {
                (new MessageDialog(activity,
                        activity.getString(R.string.error),
                        (response == null ? activity.getString(R.string.communication_error)
                                : VoucherApi.getErrorMessage(response.errorCode, MyApplication.getInstance().getBaseContext()) + activity.getString(R.string.payment_cash)))).show();
            }
        }

        // Sent for every outcome, including status 252 before the user has picked an account.
        localStore.notifyVoucherPaymentVerificationResponseChanged();
    }
}
