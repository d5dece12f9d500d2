/*
 * Base class for model-level events that may wrap the rpc event that caused them. The wrapped
 * event decides isError and supplies the error message. getType always reports a model event, so
 * UserModel.onEvent ignores these events.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.legacyEvents.kcEvent;

import org.json.JSONObject;

public class kcModelEvent extends kcEvent {
    protected final rpcEvent mEventObject;

    public static abstract class kcModelErrorEvent extends kcModelEvent {
        public abstract int getKind();

        public kcModelErrorEvent(rpcEvent eventObject) {
            super(eventObject);
        }
    }

    /**
     * Wraps no rpc event, so isError is false and getErrorMessage returns null.
     */
    public kcModelEvent() {
        this(null);
    }

    public kcModelEvent(rpcEvent eventObject) {
        this.mEventObject = eventObject;
    }

    public final boolean isError() {
        return getEventObject() != null && getEventObject().isError();
    }

    public kcEvent.EventType getType() {
        return kcEvent.EventType.kEventType_model;
    }

    public final rpcEvent getEventObject() {
        return this.mEventObject;
    }

    /**
     * Returns null when the event is not an error. Otherwise it uses "error.data.message", falling
     * back to "error.message" and then to "".
     */
    public final String getErrorMessage() {
        String errorMessage = null;
        if (isError()) {
            JSONObject jsonObject = getEventObject().jsonObject();
            errorMessage = jsonUtil.getString(jsonObject, "error.data.message", jsonUtil.getString(jsonObject, "error.message", ""));
        }
        return errorMessage;
    }
}
