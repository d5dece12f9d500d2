package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Points an rpc action at the back end a directive names: the JSON-RPC back end for TRIANGLE, the
 * transaction gateway for the TXGW apis, followed by the directive's endpoint when it has one.
 */
public class EndpointResolver {

    private EndpointResolver() {
    }

    /**
     * A directive without an api leaves the action's URL as it is.
     */
    public static void setActionUrlForDirective(rpcAction action, Directive directive) {
        final Directive.Api api = directive.getApi();
        if (api == null) {
            return;
        }
        final String baseUrl = api == Directive.Api.TRIANGLE
                ? CoreState.getApiTriangleUrl()
                : CoreState.getApiTransactionGatewayUrl();
        action.setUrl(join(baseUrl, directive.getEndpoint()));
    }

    /**
     * Joins with exactly one "/" between the two, e.g. "https://gw/" and "/api/checkout/v0" give
     * "https://gw/api/checkout/v0".
     */
    private static String join(String baseUrl, String endpoint) {
        if (endpoint == null || endpoint.isEmpty()) {
            return baseUrl;
        }
        final String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        return endpoint.startsWith("/") ? base + endpoint : base + "/" + endpoint;
    }
}
