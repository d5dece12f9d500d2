package com.fenvevo.merchant.legacyEvents;

/**
 * Base for events raised inside the app, such as the card reader's results.
 */
public abstract class LocalEvent extends kcEvent {

    @Override
    public EventType getType() {
        return EventType.kEventType_local;
    }
}
