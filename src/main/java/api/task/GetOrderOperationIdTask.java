/*
 * Looks up the operation id of an order on a background thread while a non-cancelable progress
 * dialog is shown and the screen orientation is locked. onPreExecute shows the dialog,
 * doInBackground calls VoucherApi.getOperationByOrderId with the order and operator ids, and
 * onPostExecute closes the dialog before passing the outcome to the listener.
 */
package api.task;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.dialogs.ProgressDialog;
import com.quanenor.terminal.util.ActivityHelper;

public class GetOrderOperationIdTask extends AsyncTask<Void, Void, VoucherApi.OperationResult> {

    private final long orderId;
    private final long operatorId;
    private final FragmentActivity activity;
    private final OperationIdListener listener;
    private ProgressDialog progressDialog;

    public GetOrderOperationIdTask(FragmentActivity activity, long orderId, long operatorId, OperationIdListener listener) {
        this.orderId = orderId;
        this.operatorId = operatorId;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Exceptions from dismissing are swallowed; the finally block still clears the reference and
     * releases the orientation lock in every case.
     */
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

        // A dialog left over from an earlier call is closed so that only one stays on screen.
        if (progressDialog != null)
            progressDialog.dismiss();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected VoucherApi.OperationResult doInBackground(Void... params) {
        VoucherApi apiClient = new VoucherApi();

        return apiClient.getOperationByOrderId(orderId, operatorId);
    }

    @Override
    protected void onPreExecute() {
        showDialog();
    }

    @Override
    protected void onPostExecute(VoucherApi.OperationResult response) {
        if (response != null) {
            String logMessage = "GetOrderOperationIdTask: response status = " + response.errorCode + " operationId: " + response.operationId;
        }

        dismissDialog();

        // A null response or a null listener means no callback at all, so a caller waiting on
        // onResult hears nothing when the request returns no result.
        if (response != null && listener != null) {
            listener.onResult(response.errorCode == -1, response.operationId);
        }
    }

    /**
     * success is true only for errorCode -1; operationId is passed through unchanged even on
     * failure.
     */
    public interface OperationIdListener {
        void onResult(boolean success, long operationId);
    }
}
