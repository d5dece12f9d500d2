/*
 * Describes what a screen element triggers. It holds an action kind, a target screen ref, an API
 * and method, parameters, pass-through parameters and an endpoint path. Four shared constants are
 * built at class initialization by private factories, each an API_CALL aimed at a TXGW variant.
 * createForApiCall builds other API_CALL directives on demand. getParamsAsBundle copies the
 * parameters into an Android Bundle for handing to a screen.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;

public class Directive implements Serializable {
    /**
     * Of these constants, only the checkout one sets a method, CHECKOUT. The two payment constants
     * set a TXGW endpoint and no method, and the TXGW_ECOM_READER one sets neither method nor
     * endpoint.
     */
    public static final Directive SEND_TXGW_CHECKOUT = createTxGwCheckoutDirective();
    public static final Directive SEND_TXGW_P11_PAYMENT = createAdyenTxGwDirective();
    public static final Directive SEND_TXGW_STONE_PAYMENT = createStoneTxGwDirective();
    public static final Directive SEND_ECOM_TXGW_REQUEST = createEcomTxGwDirective();

    private Action action;
    private String screenRef;
    private Method method;
    private Api api;
    private Map<String, Object> params;
    private Map<String, Object> passThroughParams;
    private String endpoint;

    private static Directive createAdyenTxGwDirective() {
        Directive directive = new Directive();
        directive.setAction(Action.API_CALL);
        directive.setApi(Api.TXGW);
        directive.setEndpoint("/api/payment/miura-adyen/v0");
        return directive;
    }

    private static Directive createEcomTxGwDirective() {
        Directive directive = new Directive();
        directive.setAction(Action.API_CALL);
        directive.setApi(Api.TXGW_ECOM_READER);
        return directive;
    }

    /**
     * Delegates with a null endpoint.
     */
    public static Directive createForApiCall(Api api, Method method) {
        return createForApiCall(api, method, null);
    }

    /**
     * Always sets the action to API_CALL, and the endpoint may be null. screenRef and params stay
     * unset.
     */
    public static Directive createForApiCall(Api api, Method method, String endpoint) {
        Directive directive = new Directive();
        directive.setAction(Action.API_CALL);
        directive.setEndpoint(endpoint);
        directive.setMethod(method);
        directive.setApi(api);
        return directive;
    }

    private static Directive createStoneTxGwDirective() {
        Directive directive = new Directive();
        directive.setAction(Action.API_CALL);
        directive.setApi(Api.TXGW);
        directive.setEndpoint("/api/payment/pax-stone/v0");
        return directive;
    }

    private static Directive createTxGwCheckoutDirective() {
        Directive directive = new Directive();
        directive.setAction(Action.API_CALL);
        directive.setApi(Api.TXGW);
        directive.setMethod(Method.CHECKOUT);
        directive.setEndpoint("/api/checkout/v0");
        return directive;
    }

    public Action getAction() {
        return action;
    }

    public Api getApi() {
        return api;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Method getMethod() {
        return method;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Returns null, not an empty Bundle, when params is null; an empty map gives an empty Bundle.
     * Each value is cast to Serializable, so a non-Serializable value throws ClassCastException.
     * For example, params {"amount": 100} gives a Bundle whose "amount" key holds the Integer 100.
     */
    public Bundle getParamsAsBundle() {
        Bundle bundle = null;
        if (params != null) {
            bundle = new Bundle();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                bundle.putSerializable(entry.getKey(), (Serializable) entry.getValue());
            }
        }
        return bundle;
    }

    public Map<String, Object> getPassThroughParams() {
        return passThroughParams;
    }

    public String getScreenRef() {
        return screenRef;
    }

    protected void setAction(Action action) {
        this.action = action;
    }

    protected void setApi(Api api) {
        this.api = api;
    }

    protected void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    protected void setMethod(Method method) {
        this.method = method;
    }

    protected void setParams(Map<String, Object> params) {
        this.params = params;
    }

    protected void setScreenRef(String screenRef) {
        this.screenRef = screenRef;
    }

    /**
     * Prints only action and screenRef, leaving out api, method, params and endpoint.
     */
    @Override
    public String toString() {
        return new StringBuffer("Directive{")
                .append("action='").append(action).append('\'')
                .append(", screenRef='").append(screenRef).append('\'')
                .append('}')
                .toString();
    }

    /**
     * The kind of step a directive performs, such as an API call, opening a server or static
     * screen, or dismissing.
     */
    public enum Action {
        API_CALL, OPEN_SCREEN, OPEN_STATIC_SCREEN, DISMISS, EMV_USER_INPUT
    }

    /**
     * The backend targets an API_CALL directive can address.
     */
    public enum Api {
        TRIANGLE, TXGW, TXGW_ECOM_READER, TXGW_ADYEN_PAYMENT, TXGW_STONE_PAYMENT, TXGW_PINPLUS_READER,
        TXGW_MANUAL_ENTRY, TXGW_READER_FW
    }

    /**
     * The operations requested from the chosen API.
     */
    public enum Method {
        MERCHANT_TUTORIAL_UPDATE, GET_TRANSACTION_STATUS, CHECKOUT, CANCEL_CHECKOUT, REQUEST_RECEIPT, SELECT_APP, MANUAL_ENTRY
    }
}
