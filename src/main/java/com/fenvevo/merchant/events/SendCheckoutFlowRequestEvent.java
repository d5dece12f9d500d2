package com.fenvevo.merchant.events;

import android.app.Activity;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

/**
 * Asks the server for the checkout screens, from the given activity. The handler closes the
 * progress dialog and takes the screens.
 */
public class SendCheckoutFlowRequestEvent {
    private final Activity mActivity;
    private final RpcEventProgressHelper.ResponseProgressHandler mHandler;

    public SendCheckoutFlowRequestEvent(Activity activity, RpcEventProgressHelper.ResponseProgressHandler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public void cancelProgressDialog() {
        mHandler.cancelProgressDialog();
    }

    public Activity getActivity() {
        return mActivity;
    }

    public RpcEventProgressHelper.ResponseProgressHandler getHandler() {
        return mHandler;
    }
}
