package com.fenvevo.merchant.legacyEvents;

/**
 * Base of the events an EventDispatcher sends to its listeners. Each event tells where it comes
 * from: the network (rpc events), a model, or this process (reader events).
 */
public abstract class kcEvent {

    public enum EventType {
        kEventType_network, kEventType_model, kEventType_local
    }

    public abstract EventType getType();
}
