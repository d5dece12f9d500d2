/*
 * Pairs an order id with a boolean that marks whether it is selected.
 */
package com.quanenor.terminal.types;

public class OrderIdSelection {
    public boolean selected;
    public OrderIDType orderId;
}
