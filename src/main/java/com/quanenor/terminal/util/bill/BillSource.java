/*
 * Supplies customer bill data for a bill number; BillLoadTask calls fetch.
 */
package com.quanenor.terminal.util.bill;

import com.quanenor.terminal.types.CustomerBillDataType;

public interface BillSource {
    CustomerBillDataType fetch(String billNumber);
}
