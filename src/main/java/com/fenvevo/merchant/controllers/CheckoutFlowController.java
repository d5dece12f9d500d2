/*
 * Listens on the shared event bus for checkout request events and turns each into an RPC action
 * posted through the rpc manager singleton. Most handlers build one action from the event's data
 * and hand it to sendRpcRequest, which points the action at the event's directive endpoint when
 * there is one and posts it with the event's handler. Order and checkout state live in the
 * OrderModel singleton, which handlers read and, for the flow and checkout requests, write before
 * sending. The flow request is gated on location availability, and setApi chooses the API that
 * checkout directives target when an event brings none.
 */
package com.fenvevo.merchant.controllers;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCancelCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckoutFlow;
import com.fenvevo.merchant.Network.rpcActions.rpcActionConfirmCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetTransactionStatus;
import com.fenvevo.merchant.Network.rpcActions.rpcActionManualEntryCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionRequestReceipt;
import com.fenvevo.merchant.Network.rpcActions.rpcActionTxGwCancelStoneCheckoutRequest;
import com.fenvevo.merchant.Network.rpcActions.rpcActionTxGwStartAdyenCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionTxGwStartEcomCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionTxGwStartStoneCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateMerchantTutorial;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.events.ConfirmCheckoutRequestEvent;
import com.fenvevo.merchant.events.DynamicCheckoutEvent;
import com.fenvevo.merchant.events.SendCancelCheckoutRequest;
import com.fenvevo.merchant.events.SendCheckoutFlowRequestEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendEcomTxGwStartRequestEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.events.SendManualEntryRequestEvent;
import com.fenvevo.merchant.events.SendMerchantTutorialUpdateEvent;
import com.fenvevo.merchant.events.SendRequestReceiptEvent;
import com.fenvevo.merchant.events.SendTxGwAdyenStartRequestEvent;
import com.fenvevo.merchant.events.SendTxGwStoneCancelCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendTxGwStoneStartRequestEvent;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.location.LocationUtils;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.Utils;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import org.json.JSONObject;

public class CheckoutFlowController {

    @Inject
    UserModel mUserModel;
    @Inject
    EventTracker mTracker;
    /**
     * API used to build a checkout directive when the event has none; it is null until setApi is
     * first called.
     */
    private Directive.Api mApi;

    public CheckoutFlowController() {
        CoreState.getBus().register(this);
        CoreState.Instance().inject(this);
    }

    /**
     * Get the customer email address from the params, if present
     */
    private String prepareEmailAddress(Params params) {
        // Stays null when params is null or lacks the key; the cast throws ClassCastException if
        // the stored value is not a String.
        String transactionEmail = null;
        if (params != null) {
            if (params.hasKey(Params.Key.CUSTOMER_EMAIL_ADDRESS)) {
                transactionEmail = (String) params.get(Params.Key.CUSTOMER_EMAIL_ADDRESS);
            }
        }
        return transactionEmail;
    }

    /**
     * Same lookup as prepareEmailAddress for the customer mobile phone key, returning null when
     * params or the key is missing.
     */
    private String preparePhoneNumber(Params params) {
        String transactionPhone = null;
        if (params != null) {
            if (params.hasKey(Params.Key.CUSTOMER_MOBILE_PHONE)) {
                transactionPhone = (String) params.get(Params.Key.CUSTOMER_MOBILE_PHONE);
            }
        }
        return transactionPhone;
    }

    /**
     * Helper method that sends a rpc request, using the endpoint of the event's directive if there is one.
     */
    private void sendRpcRequest(rpcAction request, DynamicCheckoutEvent event) {
        Directive directive = event.getDirective();
        RpcEventProgressHelper.RpcEventHandler handler = event.getHandler();
        // With no directive, the action is posted without any endpoint being set here.
        if (directive != null) {
            EndpointResolver.setActionUrlForDirective(request, directive);
        }
        rpcManager.Instance().postAction(request, true, null, handler);
    }

    @Subscribe
    public void getCheckoutScreens(SendCheckoutFlowRequestEvent event) {
        mTracker.startFullCheckoutTiming();
        if (LocationUtils.isLocationAvailable()) {
            // Cleared before the request so card and customer data from an earlier checkout are
            // not sent with this one.
            OrderModel.Instance().clearCardAndCustomerData();

            rpcAction a = new rpcActionCheckoutFlow();
            RpcEventProgressHelper.ResponseProgressHandler handler = event.getHandler();
            // Posted directly instead of through sendRpcRequest, so no directive endpoint is
            // applied to this action.
            rpcManager.Instance().postAction(a, false, null, handler);
        } else {
            mTracker.checkoutEvent("positioning_unavailable", "location_error");

            event.cancelProgressDialog();
            LocationUtils.requestLocationUpdates(); // Try to reaquire our location

            // When API information is populated the user can retry or cancel; otherwise only a
            // plain message is shown and nothing is retried.
            if (mUserModel.APIInformation().isApiInformationPopulated()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(event.getActivity());
                builder.setTitle(event.getActivity().getString(R.string.sumup_geolocation_unavailable_title));
                builder.setMessage(event.getActivity().getString(R.string.Err_NoRecentGeoLocationReceived));
                builder.setNegativeButton(R.string.sumup_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reports result code 3 with the geolocation-unavailable title back
                        // through the payments activity, then closes the activity.
                        LoadSumUpPaymentsActivity.sendAffiliateResponse(event.getActivity(),
                                3,
                                CoreState.Instance().getContext().getString(R.string.sumup_geolocation_unavailable_title),
                                false);
                        event.getActivity().finish();
                    }
                });
                builder.setPositiveButton(R.string.sumup_button_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retry reruns this whole handler with the same event, so timing restarts
                        // and the location check repeats; if location is still missing the dialog
                        // appears again.
                        getCheckoutScreens(event);
                    }
                });
                builder.show();
            } else {
                Utils.showMessage(event.getActivity(), event.getActivity().getString(R.string.Err_NoRecentGeoLocationReceived),
                        event.getActivity().getString(R.string.sumup_geolocation_unavailable_title));
            }
        }
    }

    @Subscribe
    public void getTransactionStatus(SendGetTransactionStatusRequest event) {
        // Status checks always use TRIANGLE, whatever setApi chose.
        final Directive.Api api = Directive.Api.TRIANGLE;
        String cuid = OrderModel.Instance().getClientUniqueTransactionId();

        // A directive already on the event is kept; only a missing one is replaced, and
        // sendRpcRequest then takes the endpoint from it.
        if (event.getDirective() == null) {
            event.setDirective(
                    Directive.createForApiCall(api, Directive.Method.GET_TRANSACTION_STATUS));
        }

        rpcAction request = new rpcActionGetTransactionStatus(cuid);
        sendRpcRequest(request, event);
    }

    @Subscribe
    public void sendAdyenStartRequest(SendTxGwAdyenStartRequestEvent event) {
        rpcAction a = new rpcActionTxGwStartAdyenCheckout(event.getCheckoutResponseData());
        sendRpcRequest(a, event);
    }

    @Subscribe
    public void sendCancelCheckout(SendCancelCheckoutRequest event) {

        // The transaction to cancel comes from the order model, not from the event.
        Integer txnId = Integer.valueOf(OrderModel.Instance().getTransactionId());
        rpcAction a = new rpcActionCancelCheckout(txnId);
        sendRpcRequest(a, event);
    }

    @Subscribe
    public void sendCheckoutRequest(SendCheckoutRequestEvent event) {
        OrderModel checkoutModel = OrderModel.Instance();
        Params params = event.getParams();
        String transactionPhone = preparePhoneNumber(params);

        rpcAction action = null;
        // Payment type and signature are written into the order model before the action is built,
        // so the action created below sees them.
        if (params != null) {
            if (params.hasKey(Params.Key.PAYMENT_TYPE)) {
                // The value is stored as a Double and truncated to int, so 2.0 becomes 2 and 2.7
                // would also become 2.
                checkoutModel.setPaymentType(((Double)params.get(Params.Key.PAYMENT_TYPE)).intValue());
            }

            if (params.hasKey(Params.Key.SIGNATURE)) {
                JSONObject jsonObject = (JSONObject) params.get(Params.Key.SIGNATURE);
                checkoutModel.setSignature(jsonObject);
            }
        }
        // Only a missing directive is built from mApi, which setApi makes TRIANGLE or TXGW.
        if (event.getDirective() == null) {
            event.setDirective(Directive.createForApiCall(mApi, Directive.Method.CHECKOUT));
        }
        // With device info the action gets it plus params and order; otherwise the phone number
        // read above is passed instead, so the phone is used only on that branch.
        if (event.hasDeviceInfo()) {
            action = new rpcActionCheckout(event.getDeviceInfo(), params, checkoutModel);
        }
        else {
            action = new rpcActionCheckout(params, checkoutModel, transactionPhone);
        }
        sendRpcRequest(action, event);
    }

    @Subscribe
    public void sendConfirmCheckout(ConfirmCheckoutRequestEvent event) {
        rpcAction a = new rpcActionConfirmCheckout(event.getTransactionId(), event.getStatus());
        sendRpcRequest(a, event);
    }

    @Subscribe
    public void sendEcomChipStartRequest(SendEcomTxGwStartRequestEvent event) {
        rpcAction a = new rpcActionTxGwStartEcomCheckout(event.getCheckoutResponseData(),
                event.getReaderType(), event.getCardData());
        sendRpcRequest(a, event);
    }

    @Subscribe
    public void sendManualEntryRequest(SendManualEntryRequestEvent event) {
        rpcAction a = new rpcActionManualEntryCheckout(event.getEncryptedPan(), event.getCheckoutResponseData());
        sendRpcRequest(a, event);
    }

    @Subscribe
    public void sendMerchantTutorialUpdate(SendMerchantTutorialUpdateEvent event) {
        Params params = event.getParams();
        rpcAction action = new rpcActionUpdateMerchantTutorial(params);
        sendRpcRequest(action, event);
    }

    @Subscribe
    public void sendReceiptRequest(SendRequestReceiptEvent event) {
        Params params = event.getParams();
        String transactionPhone = preparePhoneNumber(params);
        String transactionEmail = prepareEmailAddress(params);
        Directive directive = event.getDirective();
        // The helper lookups tolerate null params, but this lookup and directive.getParams do not,
        // so the event must carry both params and a directive.
        String code = (String) event.getParams().get(Params.Key.TRANSACTION_CODE);
        rpcAction a = new rpcActionRequestReceipt(directive.getParams(), code, transactionEmail, transactionPhone);
        sendRpcRequest(a, event);
    }

    @Subscribe
    public void sendStoneCancelRequest(SendTxGwStoneCancelCheckoutRequestEvent event) {
        // The cancel action takes no data from the event; only its directive and handler are used
        // when sending.
        rpcAction request = new rpcActionTxGwCancelStoneCheckoutRequest();
        sendRpcRequest(request, event);
    }

    @Subscribe
    public void sendStoneStartRequest(SendTxGwStoneStartRequestEvent event) {
        rpcAction request = new rpcActionTxGwStartStoneCheckout(event.getCheckoutResponseData());
        sendRpcRequest(request, event);
    }

    public void setApi(Directive.Api api) {
        // Anything other than TRIANGLE, null included, becomes TXGW: setApi(null) leaves mApi as
        // TXGW.
        mApi = (api == Directive.Api.TRIANGLE) ?
                Directive.Api.TRIANGLE :
                Directive.Api.TXGW;
    }
}
