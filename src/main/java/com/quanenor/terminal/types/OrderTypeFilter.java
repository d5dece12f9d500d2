/*
 * Holds final flags for including active and completed orders, plus up to two order types that
 * stay mutable and may be null.
 */
package com.quanenor.terminal.types;

public class OrderTypeFilter {
    public final boolean includeActive;
    public final boolean includeCompleted;
    public OrderType firstType = null;
    public OrderType secondType = null;


    public OrderTypeFilter(boolean includeActive, boolean includeCompleted, OrderType firstType, OrderType secondType) {
        this.includeActive = includeActive;
        this.includeCompleted = includeCompleted;
        this.firstType = firstType;
        this.secondType = secondType;
    }
}
