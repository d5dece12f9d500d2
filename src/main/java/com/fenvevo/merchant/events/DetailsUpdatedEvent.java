package com.fenvevo.merchant.events;

/**
 * The merchant's details were updated from the server.
 */
public class DetailsUpdatedEvent {
}
