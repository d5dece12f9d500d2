package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/**
 * Base for the requests of the server-driven checkout. The directive, when there is one, gives the
 * endpoint the request goes to; the handler receives the server's answer.
 */
public abstract class DynamicCheckoutEvent {
    private Directive mDirective;
    private final RpcEventProgressHelper.RpcEventHandler mHandler;

    protected DynamicCheckoutEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
        mDirective = directive;
        mHandler = handler;
    }

    public Directive getDirective() {
        return mDirective;
    }

    public RpcEventProgressHelper.RpcEventHandler getHandler() {
        return mHandler;
    }

    public void setDirective(Directive directive) {
        mDirective = directive;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "mDirective=" + mDirective +
                '}';
    }
}
