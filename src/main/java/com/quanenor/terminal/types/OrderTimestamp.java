package com.quanenor.terminal.types;

/**
 * Pairs an order with a timestamp value.
 */
public class OrderTimestamp {
    public OrderType order = null;
    public long timestamp = 0;

    public OrderTimestamp(OrderType order, long timestamp) {
        this.order = order;
        this.timestamp = timestamp;
    }
}
