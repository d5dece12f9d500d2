package com.fenvevo.merchant.events;

import android.app.Dialog;

import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

/**
 * The user acted on a screen of a card transaction: cancelled it, selected an application (with
 * its directive), or signed (the signature in the params). The progress dialog shows until the
 * server answers.
 */
public class EmvUserActionEvent {

    public enum UserAction {
        CANCEL, SELECTION, SIGNATURE
    }

    private final UserAction mUserAction;
    private final Directive mDirective;
    private final Params mParams;
    private final Dialog mProgressDialog;

    public EmvUserActionEvent(UserAction userAction, Directive directive, Params params, Dialog progressDialog) {
        mUserAction = userAction;
        mDirective = directive;
        mParams = params;
        mProgressDialog = progressDialog;
    }

    public Directive getDirective() {
        return mDirective;
    }

    public Params getParams() {
        return mParams;
    }

    public Dialog getProgressDialog() {
        return mProgressDialog;
    }

    public UserAction getUserAction() {
        return mUserAction;
    }
}
