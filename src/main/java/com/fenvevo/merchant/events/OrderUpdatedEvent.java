package com.fenvevo.merchant.events;

/**
 * The current order changed.
 */
public class OrderUpdatedEvent {
}
