package com.fenvevo.merchant.helpers;

import android.app.Activity;
import android.app.Dialog;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.util.Utils;

/**
 * Handlers for the answer to one posted rpc action. rpcManager hands the answer (or the error
 * event) to the handler given with postAction.
 */
public class RpcEventProgressHelper {

    public interface RpcEventHandler {
        void onRpcEvent(rpcEvent event);
    }

    /**
     * Closes the progress dialog shown while the request runs, then passes a successful answer to
     * onSuccess, or shows an error and passes it to onError. A wrapped handler gets the event
     * afterwards.
     */
    public static abstract class ResponseProgressHandler<T extends rpcEvent> implements RpcEventHandler {
        private final Dialog mProgressDialog;
        private final RpcEventHandler mHandler;

        public ResponseProgressHandler() {
            this(null, null);
        }

        public ResponseProgressHandler(Dialog progressDialog) {
            this(progressDialog, null);
        }

        public ResponseProgressHandler(RpcEventHandler handler) {
            this(null, handler);
        }

        private ResponseProgressHandler(Dialog progressDialog, RpcEventHandler handler) {
            mProgressDialog = progressDialog;
            mHandler = handler;
        }

        public abstract void onSuccess(T event);

        public abstract void onError(rpcEvent event);

        public void cancelProgressDialog() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onRpcEvent(rpcEvent event) {
            cancelProgressDialog();
            if (event.isError()) {
                showErrorMessage(event);
                onError(event);
            } else {
                onSuccess((T) event);
            }
            if (mHandler != null) {
                mHandler.onRpcEvent(event);
            }
        }

        /**
         * Shows the error over the activity of the progress dialog; without one it is only logged.
         */
        public void showErrorMessage(rpcEvent event) {
            Activity activity = mProgressDialog != null ? mProgressDialog.getOwnerActivity() : null;
            if (activity != null && !activity.isFinishing()) {
                Utils.showMessage(activity, event.getPrintableErrorMessage(), null);
            } else {
                Log.e("rpc error: " + event.getPrintableErrorMessage());
            }
        }
    }
}
