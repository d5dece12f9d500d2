/*
 * Each create call returns a new DefaultBillSource behind the BillSource interface.
 */
package com.quanenor.terminal.util.bill;

public class BillSourceFactory {

    public static BillSource create() {
        return new DefaultBillSource();
    }
}
