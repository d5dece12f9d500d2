package com.fenvevo.merchant.events;

/**
 * A checkout screen failed, so the running card transaction is given up.
 */
public class ScreenErrorEvent {
}
