/*
 * Subscribes on the CoreState bus to six payment event types. Each handler builds a params map
 * that starts with checkout_id, adds its own fields, and calls sendRequest. sendRequest wraps the
 * map as JSON in an rpcActionEmv named by one of the METHOD_ constants and posts it through
 * rpcManager. The start and device-info requests take the checkout id from the event's checkout
 * response. Every other request takes it from the OrderModel singleton, so OrderModel must hold
 * the current transaction id before those later steps run.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionEmv;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.DeviceInfoEvent;
import com.fenvevo.merchant.events.PaymentEvent;
import com.fenvevo.merchant.events.SendAppSelectionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendReaderResponseEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.events.SendStartEmvFlowEvent;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderResponse;

import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries a card transaction between the reader and the server. Each payment event that
 * EmvCardReaderController posts becomes one EMV request, sent to the api chosen with setApi (or
 * to the endpoint of the event's own directive). The server's answer goes to the event's handler.
 * Every request names the checkout it belongs to.
 */
public class PaymentController {

    /**
     * Method names sent with the EMV requests, one for each handler below.
     */
    static final String METHOD_START_EMV = "emv_start";
    static final String METHOD_DEVICE_INFO = "emv_device_info";
    static final String METHOD_READER_RESPONSE = "emv_reader_response";
    static final String METHOD_CANCEL = "emv_cancel";
    static final String METHOD_SELECT_APP = "emv_select_app";
    static final String METHOD_SIGNATURE = "emv_signature";

    /**
     * Null until setApi; a request without a directive then goes to the default URL.
     */
    private Directive.Api mApi;

    /**
     * Registers at construction, so each instance handles posted events as soon as it exists.
     */
    public PaymentController() {
        CoreState.getBus().register(this);
    }

    public void setApi(Directive.Api api) {
        mApi = api;
    }

    /**
     * HashMap, so a later put with the key checkout_id replaces this one. The putAll in
     * sendAppSelection and the loop in sendSignature can therefore override the checkout id if
     * their params carry that key.
     */
    private static Map<String, Object> newParams(String checkoutId) {
        final Map<String, Object> params = new HashMap<>();
        params.put("checkout_id", checkoutId);
        return params;
    }

    /**
     * The checkout of the running transaction, as its checkout request answered it.
     */
    private static Map<String, Object> newParams() {
        return newParams(OrderModel.Instance().getTxGatewayTransactionId());
    }

    private static List<String> toBase64(List<ReaderResponse> readerResponses) {
        final List<String> encoded = new ArrayList<>();
        for (ReaderResponse readerResponse : readerResponses) {
            encoded.add(readerResponse.getBase64String());
        }
        return encoded;
    }

    private void sendRequest(String method, Map<String, Object> params, PaymentEvent event) {
        final rpcAction action = new rpcActionEmv(method, new JSONObject(params));
        // A directive carried by the event takes precedence over mApi. With neither, the action
        // keeps the URL it was built with.
        if (event.getDirective() != null) {
            EndpointResolver.setActionUrlForDirective(action, event.getDirective());
        } else if (mApi != null) {
            EndpointResolver.setActionUrlForDirective(action, Directive.createForApiCall(mApi, null));
        }
        rpcManager.Instance().postAction(action, true, null, event.getHandler());
    }

    @Subscribe
    public void sendStartEmvFlow(SendStartEmvFlowEvent event) {
        // Takes the id from the event's checkout response, not from OrderModel.
        final Map<String, Object> params = newParams(event.getCheckoutResponseData().getId());
        params.put("reader_response", event.getReaderResponse().getBase64String());
        final CardReaderDeviceInfo deviceInfo = event.getDeviceInfo();
        // Without device info the request still goes out, only without firmware_version and
        // serial_number.
        if (deviceInfo != null) {
            params.put("firmware_version", deviceInfo.getFirmwareVersion());
            params.put("serial_number", deviceInfo.getSerialNumber());
        }
        sendRequest(METHOD_START_EMV, params, event);
    }

    @Subscribe
    public void sendDeviceInfo(DeviceInfoEvent event) {
        final Map<String, Object> params = newParams(event.getCheckoutResponseData().getId());
        params.put("reader_response", event.getReaderResponse().getBase64String());
        sendRequest(METHOD_DEVICE_INFO, params, event);
    }

    /**
     * Sends either the reader's responses or, for a reader waiting for a card, its processing
     * result.
     */
    @Subscribe
    public void sendReaderResponse(SendReaderResponseEvent event) {
        final Map<String, Object> params = newParams();
        // Only one of the two keys is sent. A non-null list wins even when it is empty, which
        // sends reader_responses as [], and processing_result is sent only when the list is null.
        if (event.getReaderResponses() != null) {
            params.put("reader_responses", new JSONArray(toBase64(event.getReaderResponses())));
        } else {
            params.put("processing_result", event.getProcessingResult());
        }
        sendRequest(METHOD_READER_RESPONSE, params, event);
    }

    @Subscribe
    public void sendCancelPayment(SendCancelPaymentEvent event) {
        final Map<String, Object> params = newParams();
        // Sends the enum constant's name in lower case; for example, a constant named TIMEOUT is
        // sent as timeout.
        params.put("reason", event.getReason().name().toLowerCase());
        // The reader responses are optional here, and the key is left out when the list is null.
        if (event.getReaderResponses() != null) {
            params.put("reader_responses", new JSONArray(toBase64(event.getReaderResponses())));
        }
        sendRequest(METHOD_CANCEL, params, event);
    }

    /**
     * The selection travels in the params of the directive the user chose.
     */
    @Subscribe
    public void sendAppSelection(SendAppSelectionEvent event) {
        final Map<String, Object> params = newParams();
        // With no directive, or a directive without params, only checkout_id is sent. The
        // directive's params are copied after it, so a checkout_id among them replaces the running
        // one.
        if (event.getDirective() != null && event.getDirective().getParams() != null) {
            params.putAll(event.getDirective().getParams());
        }
        sendRequest(METHOD_SELECT_APP, params, event);
    }

    @Subscribe
    public void sendSignature(SendSignatureEvent event) {
        final Map<String, Object> params = newParams();
        final Params signature = event.getParams();
        if (signature != null) {
            // Each signature key is copied after checkout_id, so the same override holds for a key
            // of that name.
            for (String key : signature.getKeys()) {
                params.put(key, signature.get(key));
            }
        }
        sendRequest(METHOD_SIGNATURE, params, event);
    }
}
